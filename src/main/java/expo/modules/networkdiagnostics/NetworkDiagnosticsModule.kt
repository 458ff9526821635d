/*
 * Exposes an Expo module that reports Android network state to JavaScript: whether any network
 * carries a VPN transport, the current Wi-Fi SSID and BSSID when permissions and location allow,
 * and a transport hint with the Wi-Fi IPv4 address. Each async function gets a Context from the
 * React context, falling back to the current activity, and then queries ConnectivityManager. A
 * missing context or service returns an "unknown" map or null instead of throwing. A separate
 * synchronous function registers a custom OkHttp client builder for React Native WebSocket
 * connections.
 */
package expo.modules.networkdiagnostics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.facebook.react.modules.websocket.WebSocketModule
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.Inet4Address

class NetworkDiagnosticsModule : Module() {
	override fun definition() = ModuleDefinition {
		Name("NetworkDiagnostics")

		// Returns true to JavaScript after the builder is registered; each call registers the same
		// singleton object.
		Function("installTransientWebSocketSetupGuard") {
			// Install an OkHttp interceptor on the client used by RN WebSocketModule.
			WebSocketModule.setCustomClientBuilder(WebSocketSetupGuardClientBuilder)
			true
		}

		AsyncFunction("getVpnStatus") {
			val ctx =
				appContext.reactContext ?: appContext.currentActivity ?: return@AsyncFunction mapOf(
					"state" to "unknown",
					"confidence" to "low",
					"platform" to "android",
				)
			val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
				?: return@AsyncFunction mapOf(
					"state" to "unknown",
					"confidence" to "low",
					"platform" to "android",
				)
			// Every network is scanned, not only the active one, so a VPN on any network counts,
			// and the first match returns "active".
			val networks = cm.allNetworks
			for (network in networks) {
				val capabilities = cm.getNetworkCapabilities(network) ?: continue
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
					return@AsyncFunction mapOf(
						"state" to "active",
						"confidence" to "high",
						"platform" to "android",
					)
				}
			}
			// Reached when no network with readable capabilities reports a VPN transport,
			// including when there are no networks at all.
			mapOf(
				"state" to "inactive",
				"confidence" to "high",
				"platform" to "android",
			)
		}

		AsyncFunction("getCurrentWifi") {
			val ctx =
				appContext.reactContext ?: appContext.currentActivity
					?: return@AsyncFunction null
			// Null from the helper means Wi-Fi details are unavailable for any reason, not
			// necessarily that Wi-Fi is off.
			return@AsyncFunction readCurrentWifi(ctx)
		}

		AsyncFunction("getTransportHint") {
			val ctx =
				appContext.reactContext ?: appContext.currentActivity ?: return@AsyncFunction mapOf(
					"transport" to "unknown",
					"wifiActive" to false,
					"cellularActive" to false,
					"platform" to "android",
				)
			val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
				?: return@AsyncFunction mapOf(
					"transport" to "unknown",
					"wifiActive" to false,
					"cellularActive" to false,
					"platform" to "android",
				)

			val allNetworks = cm.allNetworks
			// VPN networks are dropped, even if they also report Wi-Fi or cellular, so the hint
			// reflects only non-VPN networks.
			val usableNetworks = allNetworks.mapNotNull { network ->
				val capabilities = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
					return@mapNotNull null
				}
				network to capabilities
			}

			val wifiNetwork = usableNetworks.firstOrNull { (_, capabilities) ->
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
			}?.first
			val wifiActive = wifiNetwork != null
			val cellularActive = usableNetworks.any { (_, capabilities) ->
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
			}
			val wifiIpv4 = wifiNetwork
				?.let { cm.getLinkProperties(it) }
				?.linkAddresses
				?.firstOrNull { linkAddress ->
					val inetAddress = linkAddress.address
					inetAddress is Inet4Address && !inetAddress.isLinkLocalAddress
				}
				?.address
				?.hostAddress

			// When both Wi-Fi and cellular are up, Wi-Fi is reported.
			val transport = when {
				wifiActive -> "wifi"
				cellularActive -> "cellular"
				else -> "unknown"
			}

			mapOf(
				"transport" to transport,
				"wifiActive" to wifiActive,
				"cellularActive" to cellularActive,
				"wifiIpv4" to wifiIpv4,
				"platform" to "android",
			)
		}
	}

	// Wi-Fi/BSSID reads require location services plus fine location,
	// Wi-Fi state, and network state permissions. Failures return null.
	private fun readCurrentWifi(context: Context): Map<String, String>? {
		// Any exception, such as a SecurityException from the platform, ends in null.
		return try {
			val locationPermission =
				context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			val wifiStatePermission =
				context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
			val networkStatePermission =
				context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
			if (locationPermission != PackageManager.PERMISSION_GRANTED ||
				wifiStatePermission != PackageManager.PERMISSION_GRANTED ||
				networkStatePermission != PackageManager.PERMISSION_GRANTED
			) {
				return null
			}

			val locationManager =
				context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
					?: return null
			// Below API 28, isLocationEnabled is unavailable, so either the GPS or the network
			// provider being on counts as enabled.
			val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				locationManager.isLocationEnabled
			} else {
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			}
			if (!locationEnabled) {
				return null
			}

			val connectivityManager =
				context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
					?: return null
			// Only a Wi-Fi network that is not also a VPN qualifies.
			val wifiActive = connectivityManager.allNetworks.any { network ->
				val capabilities = connectivityManager.getNetworkCapabilities(network)
					?: return@any false
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
					!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
			}
			if (!wifiActive) {
				return null
			}

			val wifiManager =
				context.applicationContext.getSystemService(Context.WIFI_SERVICE)
					as? WifiManager ?: return null
			@Suppress("DEPRECATION")
			val info = wifiManager.connectionInfo ?: return null
			val ssid = info.ssid
			// Android reports "<unknown ssid>" when the SSID is withheld from the caller, so it is
			// treated as no result.
			if (ssid.isNullOrEmpty() || ssid == "<unknown ssid>") {
				return null
			}
			@Suppress("DEPRECATION")
			val bssid = info.bssid
			// The bssid key is left out when null, so the map has one or two entries.
			mutableMapOf("ssid" to ssid).apply {
				if (bssid != null) put("bssid", bssid)
			}
		} catch (_: Exception) {
			null
		}
	}

}
