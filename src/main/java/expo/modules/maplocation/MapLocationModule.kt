package expo.modules.maplocation

import android.Manifest
import android.location.LocationManager
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MapLocationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MapLocation")

    AsyncFunction("getCurrentPositionAsync") Coroutine { ->
      val context = appContext.reactContext ?: return@Coroutine null
      val hasFine = context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      // Either fine or coarse permission is enough. With neither, the call resolves to null.
      if (!hasFine && !context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return@Coroutine null

      val locationManager = context.getSystemService(LocationManager::class.java)
      val coordinate = firstCurrentLocation(
        { context.getGoogleLocation() },
        { if (hasFine) context.getSystemLocation(locationManager, LocationManager.GPS_PROVIDER) else null },
        { context.getSystemLocation(locationManager, LocationManager.NETWORK_PROVIDER) },
      )
      coordinate?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
    }
  }
}
