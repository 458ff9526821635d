package com.syvero.claw.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** The device state that the system, not JavaScript, sets: permissions, networks, location. */
object Device {
  fun grant(app: Application, permissions: List<String>) =
    shadowOf(app).grantPermissions(*permissions.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())

  /** Adds a network: "wifi" (with an SSID and an IPv4 address), "cellular" or "vpn". */
  fun network(app: Application, kind: String, ssid: String? = null, ipv4: String? = null) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    // Robolectric's own default networks (ids below 100) make way for the ones set here.
    connectivity.allNetworks.filter { shadowOf(it).netId < 100 }.forEach { shadowOf(connectivity).removeNetwork(it) }
    val network = ShadowNetwork.newInstance(connectivity.allNetworks.size + 100)
    val type = when (kind) {
      "wifi" -> ConnectivityManager.TYPE_WIFI
      "vpn" -> ConnectivityManager.TYPE_VPN
      else -> ConnectivityManager.TYPE_MOBILE
    }
    shadowOf(connectivity).addNetwork(
      network,
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(
      when (kind) {
        "wifi" -> NetworkCapabilities.TRANSPORT_WIFI
        "vpn" -> NetworkCapabilities.TRANSPORT_VPN
        else -> NetworkCapabilities.TRANSPORT_CELLULAR
      }
    )
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    if (ipv4 != null) {
      val link = LinkProperties()
      ReflectionHelpers.callInstanceMethod<Any>(
        link, "addLinkAddress", ReflectionHelpers.ClassParameter.from(LinkAddress::class.java, LinkAddress(InetAddress.getByName(ipv4), 24))
      )
      shadowOf(connectivity).setLinkProperties(network, link)
    }
    if (ssid != null) {
      val info = ShadowWifiInfo.newInstance()
      shadowOf(info).setSSID(ssid)
      shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }
  }

  /** An image this app saves in the device's MediaStore (Pictures/<album>/<name>); it is added now. */
  fun saveMedia(app: Application, album: String, name: String): Uri =
    app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$album/")
      // The device's MediaStore records the saving app itself; Robolectric's leaves it out.
      put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, app.packageName)
      put(MediaStore.MediaColumns.SIZE, 100)
    })!!

  /** The notifications now posted, one line each: channel, title, text, progress, its own views' texts, what a tap opens. */
  fun notifications(app: Application): String =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.joinToString("\n") { n ->
      val extras = n.extras
      val progress = extras.getInt(Notification.EXTRA_PROGRESS_MAX).takeIf { it > 0 }?.let { " (${extras.getInt(Notification.EXTRA_PROGRESS)}/$it)" }
      val views = n.contentView?.apply(app, FrameLayout(app))?.let { " views ${texts(it)}" }
      val tap = n.contentIntent?.let { shadowOf(it).savedIntent }?.let { it.data ?: it.component?.className }
      "[${n.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}${progress.orEmpty()}${views.orEmpty()}; tap opens $tap"
    }.ifEmpty { "no notifications" }

  private fun texts(view: View): List<CharSequence> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOfNotNull((view as? TextView)?.text)
  }

  fun location(app: Application, latitude: Double, longitude: Double) {
    val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(manager).setLocationEnabled(true)
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
      shadowOf(manager).setProviderEnabled(provider, true)
      shadowOf(manager).simulateLocation(Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
      })
    }
  }
}
