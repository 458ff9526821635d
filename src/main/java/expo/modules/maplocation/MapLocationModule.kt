/*
 * Exposes an async JavaScript function that returns the device's current latitude and longitude as
 * a map, or null. The module checks location permissions, then passes three suspend lambdas to
 * firstCurrentLocation: a fused-provider request, a system GPS request and a system network
 * request. Each helper wraps a callback API in suspendCancellableCoroutine, so cancelling the
 * coroutine also cancels the underlying request.
 */
package expo.modules.maplocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class MapLocationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MapLocation")

    AsyncFunction("getCurrentPositionAsync") Coroutine { ->
      val context = appContext.reactContext ?: return@Coroutine null
      val hasFine = context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      // Coarse permission alone is enough to continue; hasFine is kept so the GPS lambda returns
      // null when only coarse access was granted.
      if (!hasFine && !context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return@Coroutine null

      val locationManager = context.getSystemService(LocationManager::class.java)
      val coordinate = firstCurrentLocation(
        { context.getGoogleLocation() },
        { if (hasFine) context.getSystemLocation(locationManager, LocationManager.GPS_PROVIDER) else null },
        { context.getSystemLocation(locationManager, LocationManager.NETWORK_PROVIDER) },
      )
      // A null coordinate resolves to null rather than an empty map.
      coordinate?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
    }
  }
}

internal fun Context.hasPermission(permission: String): Boolean =
  ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

@SuppressLint("MissingPermission")
internal suspend fun Context.getGoogleLocation(): MapCoordinate? = suspendCancellableCoroutine { continuation ->
  val source = CancellationTokenSource()
  continuation.invokeOnCancellation { source.cancel() }
  val request = CurrentLocationRequest.Builder()
    .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
    .setDurationMillis(GOOGLE_LOCATION_TIMEOUT_MS)
    .setMaxUpdateAgeMillis(0L)
    .build()

  LocationServices.getFusedLocationProviderClient(this)
    .getCurrentLocation(request, source.token)
    .addOnCompleteListener(ContextCompat.getMainExecutor(this)) { task ->
      continuation.resume(task.takeIf { it.isSuccessful }?.result?.toCoordinate())
    }
}

@SuppressLint("MissingPermission")
internal suspend fun Context.getSystemLocation(
  locationManager: LocationManager?,
  provider: String,
): MapCoordinate? {
  // A null manager or a disabled provider returns null at once, without suspending.
  if (locationManager?.isProviderEnabled(provider) != true) return null

  return suspendCancellableCoroutine { continuation ->
    val signal = CancellationSignal()
    continuation.invokeOnCancellation { signal.cancel() }
    // The callback may deliver a null location, which becomes a null coordinate.
    LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, ContextCompat.getMainExecutor(this)) { location ->
      continuation.resume(location?.toCoordinate())
    }
  }
}

private fun Location.toCoordinate() = MapCoordinate(latitude = latitude, longitude = longitude)
