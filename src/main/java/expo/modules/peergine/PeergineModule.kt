/*
 * Exposes a native tunnel SDK (pgJniTunnel) to JavaScript as an Expo module. start registers the
 * event callback, applies a config string from buildCfgParam and starts the SDK. The SDK then
 * reports through eventCallback, which updates status and loginGeneration and forwards most events
 * to JS. Tunnel add/remove and peer lookup run on one single-threaded scope, and lifecycle, status
 * and login calls run on another, so calls within a scope run one at a time in order. The started,
 * status and loginGeneration fields are shared by the callback and both scopes, and most calls
 * only act after start has succeeded.
 */
package expo.modules.peergine

import android.util.Log

import com.peergine.tunnel.android.pgJniTunnel

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.ContinuationInterceptor

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

import org.json.JSONObject

class PeergineModule : Module() {
  companion object {
    /**
     * Logcat tag used by log().
     */
    private const val TAG = "Peergine"
    // SDK Event IDs
    private const val EVENT_EXIT = 0
    /**
     * Ids compared against iEventID in eventCallback; any id not listed here, such as 12, reaches
     * the else branch and is only logged.
     */
    private const val EVENT_ERROR = 1
    private const val EVENT_LOGIN = 2
    private const val EVENT_LOGOUT = 3
    private const val EVENT_KICKOUT = 4
    private const val EVENT_PEER_UP = 5
    private const val EVENT_PEER_DOWN = 6
    private const val EVENT_PEER_OFFLINE = 7
    private const val EVENT_CONNECT_ADD = 8
    private const val EVENT_CONNECT_DELETE = 9
    private const val EVENT_CONNECT_UP = 10
    private const val EVENT_CONNECT_DOWN = 11
    private const val EVENT_PEER_INFO = 13
    private const val EVENT_RELAY_ERROR = 23
  }

  // ── Thread safety ──
  @Volatile private var started = false
  /**
   * Written by start, stop and eventCallback, and read only by getStatus, which may downgrade it.
   */
  @Volatile private var status: String = "idle" // idle, connecting, connected, error
  /**
   * Incremented only when a login event carries errcode 0; nothing resets it, including stop, so
   * values keep rising across restarts.
   */
  private val loginGeneration = AtomicInteger(0)
  /**
   * Held while a successful login bumps the generation, and while the begin/claim calls read the
   * generation and call Control, so a login cannot slip between that read and that Control call.
   */
  private val loginAttemptLock = Any()

  // ── Separate coroutine scopes ──
  // Data channel: handles addTunnel, removeTunnel, getPeerInfo
  // Control channel: handles SDK lifecycle, status, and channel control
  private val dataScope = CoroutineScope(
    Executors.newSingleThreadExecutor { Thread(it, "peergine-data") }.asCoroutineDispatcher()
      + SupervisorJob() + CoroutineName("peergine-data")
  )
  /**
   * Has its own single thread, separate from dataScope's, so a slow ConnectAdd or
   * ConnectLocalDelete does not hold up status or login calls.
   */
  private val controlScope = CoroutineScope(
    Executors.newSingleThreadExecutor { Thread(it, "peergine-control") }.asCoroutineDispatcher()
      + SupervisorJob() + CoroutineName("peergine-control")
  )

  // ── Event callback ──
  private val eventCallback = pgJniTunnel.OnCallback { iEventID, sEventParam ->
    log("Event: id=$iEventID, param=$sEventParam")
    // The callback is not dispatched onto either scope; it writes the shared fields directly from
    // whatever thread the SDK uses.
    when (iEventID) {
      EVENT_EXIT -> {
        sendEvent("onExit", mapOf("param" to sEventParam))
        log("SDK exit: $sEventParam")
      }
      EVENT_ERROR -> {
        // The code sent is the event id itself (1), not an SDK error number.
        sendEvent("onError", mapOf("code" to EVENT_ERROR, "message" to sEventParam))
        log("Error event: $sEventParam")
      }
      EVENT_LOGIN -> {
        try {
          // A missing errcode defaults to -1 and counts as failure; a param that is not JSON is
          // only logged and leaves status unchanged.
          val json = JSONObject(sEventParam)
          val errcode = json.optInt("errcode", -1)
          if (errcode == 0) {
            // Status and generation change together under the lock; for example, with generation
            // 3, incrementAndGet returns 4 and onConnected carries generation 4.
            val generation = synchronized(loginAttemptLock) {
              status = "connected"
              loginGeneration.incrementAndGet()
            }
            sendEvent("onConnected", mapOf("generation" to generation))
            log("Login success, generation=$generation")
          } else {
            // The SDK errcode becomes the onError code, so errcode 5 yields code 5.
            status = "error"
            sendEvent("onError", mapOf("code" to errcode, "message" to "Login failed: errcode=$errcode"))
            log("Login failed: errcode=$errcode")
          }
        } catch (e: Exception) {
          log("Login event parse error: ${e.message}")
        }
      }
      EVENT_LOGOUT -> {
        status = "idle"
        sendEvent("onDisconnected", mapOf("reason" to "logout"))
        log("Logged out")
      }
      EVENT_KICKOUT -> {
        // Kickout ends in "error" rather than "idle", unlike logout, and both send onDisconnected
        // with a reason.
        status = "error"
        sendEvent("onDisconnected", mapOf("reason" to "kickout: $sEventParam"))
        log("Kicked out: $sEventParam")
      }
      EVENT_PEER_UP -> {
        sendEvent("onPeerUp", mapOf("param" to sEventParam))
        log("Peer up: $sEventParam")
      }
      EVENT_PEER_DOWN -> {
        sendEvent("onPeerDown", mapOf("param" to sEventParam))
        log("Peer down: $sEventParam")
      }
      EVENT_PEER_OFFLINE -> {
        // Peer offline is reported as onError with code 7, not as its own event.
        sendEvent("onError", mapOf("code" to EVENT_PEER_OFFLINE, "message" to "Peer offline: $sEventParam"))
        log("Peer offline: $sEventParam")
      }
      EVENT_CONNECT_ADD -> {
        sendEvent("onConnectAdd", mapOf("param" to sEventParam))
        log("Connect add: $sEventParam")
      }
      EVENT_CONNECT_DELETE -> {
        sendEvent("onConnectDelete", mapOf("param" to sEventParam))
        log("Connect delete: $sEventParam")
      }
      EVENT_CONNECT_UP -> {
        sendEvent("onConnectUp", mapOf("param" to sEventParam))
        log("Connect up: $sEventParam")
      }
      EVENT_CONNECT_DOWN -> {
        // Connect down and peer info are only logged and send no JS event.
        log("Connect down: $sEventParam")
      }
      EVENT_PEER_INFO -> {
        log("Peer info: $sEventParam")
      }
      EVENT_RELAY_ERROR -> {
        sendEvent("onRelayError", mapOf("param" to sEventParam))
        log("Relay error: $sEventParam")
      }
      else -> {
        log("Unknown event: id=$iEventID, param=$sEventParam")
      }
    }
  }

  /**
   * Builds the SDK's nested (Key){value} config, inserting relay as the Relay0 address and server
   * as the node server address verbatim; all other values are fixed.
   */
  private fun buildCfgParam(server: String, relay: String): String {
    return "(RelayList){" +
      "  (Relay0){" +
      "    (Type){0}" +
      "    (Addr){$relay}" +
      "  }" +
      "}" +
      "(ModeClient){" +
      "  (Base){" +
      "    (MaxSess){128}" +
      "    (MaxHttp){0}" +
      "    (MaxTunnel){128}" +
      "    (ConnectTimeout){30}" +
      "    (SessBufSize){256}" +
      "    (P2PTryTime){1}" +
      "  }" +
      "  (Node){" +
      "    (SvrAddr){$server}" +
      "    (CltAddr){0:0:0:127.0.0.1:0:0}" +
      "    (SvrName){pgTunnelSvr0}" +
      "    (ClientOnly){1}" +
      "  }" +
      "  (AccountCode){" +
      "    (Prefix){_DEV_}" +
      "    (Domain){exampleco}" +
      "    (Comment){tunnel client for Android}" +
      "  }" +
      "  (Log){" +
      "    (Level0){1}" +
      "    (Level1){1}" +
      "    (Level2){1}" +
      "    (Level3){1}" +
      "  }" +
      "  (Utilize){" +
      "    (ForwardSpeed){0}" +
      "    (DirectTunnelEnable){1}" +
      "  }" +
      "}"
  }

  override fun definition() = ModuleDefinition {
    Name("Peergine")

    // onTunnelReady and onTunnelClosed come from addTunnel and removeTunnel, onLog from log(), and
    // the rest from eventCallback or stop.
    Events(
      "onConnected", "onDisconnected", "onTunnelReady", "onTunnelClosed",
      "onPeerUp", "onPeerDown", "onConnectAdd",
      "onConnectUp", "onRelayError", "onExit",
      "onConnectDelete", "onError", "onLog"
    )

    // Initialize pgJniTunnel SDK
    AsyncFunction("initialize") {
      // Only logs; the SDK is configured and started in start.
      log("SDK ready (pgJniTunnel)")
    }.runOnQueue(controlScope)

    // Start tunnel connection
    AsyncFunction("start") { config: Map<String, Any?> ->
      if (started) {
        // started is set only after Start returns 0, so a failed start leaves it false and start
        // can be called again.
        throw Exception("Already started, call stop() first")
      }

      // A value of the wrong type counts as missing: server and relay fall back to defaults, while
      // nodeId rejects the call.
      val server = config["server"] as? String ?: "p2ptun.peergine.com:7885"
      val nodeId = config["nodeId"] as? String ?: throw Exception("nodeId is required")
      val relay = config["relay"] as? String ?: "rlytun.peergine.com:443"

      status = "connecting"
      log("Starting tunnel: server=$server, nodeId=$nodeId, relay=$relay")

      // The callback is registered before Start, so the login event that follows Start is
      // delivered to it.
      pgJniTunnel.CallbackSet(eventCallback)

      val cfgParam = buildCfgParam(server, relay)
      log("CfgParam: $cfgParam")
      // A non-zero return sets status to "error" and rejects the JS promise, with started still
      // false.
      val cfgRet = pgJniTunnel.SetCfgParam(cfgParam)
      if (cfgRet != 0) {
        status = "error"
        throw Exception("SetCfgParam failed: $cfgRet")
      }

      // The node id is passed to the SDK as DevID
      val sysInfo = "(DevID){${nodeId}}(MacAddr){}(CpuMHz){0}(MemSize){0}(BrwVer){}(OSVer){}(OSSpk){}(OSType){Android}"
      log("SysInfo: $sysInfo")
      // The empty first argument is passed as is; sysInfo carries nodeId as DevID.
      val startRet = pgJniTunnel.Start("", sysInfo)
      if (startRet != 0) {
        status = "error"
        throw Exception("Start failed: $startRet")
      }

      // Status stays "connecting" here; only the later login event moves it to "connected" or
      // "error".
      started = true
      log("Tunnel started, waiting for login event...")

      // Log SDK version for diagnostics
      val ver = pgJniTunnel.OutVersion()
      // VersionGet fills ver in place; a failure only skips the log line.
      val verRet = pgJniTunnel.VersionGet(ver)
      if (verRet == 0) {
        log("SDK version: ${ver.sVersion}")
      }
    }.runOnQueue(controlScope)

    // Stop tunnel
    AsyncFunction("stop") {
      log("Stopping tunnel")
      // Flags are reset and onDisconnected is sent whether or not start had succeeded;
      // loginGeneration is kept.
      started = false
      status = "idle"
      pgJniTunnel.Stop()
      sendEvent("onDisconnected", mapOf("reason" to "manual"))
    }.runOnQueue(controlScope)

    // Add tunnel (forward port)
    AsyncFunction("addTunnel") { config: Map<String, Any?> ->
      if (!started) {
        throw Exception("Tunnel not started")
      }

      val peerId = config["peerId"] as? String ?: throw Exception("peerId is required")
      // JS numbers arrive as Double and are truncated to Int, e.g. 8080.0 becomes 8080; a missing
      // or non-number port rejects the call, while type and encrypt default to 0.
      val localPort = (config["localPort"] as? Double)?.toInt()
        ?: throw Exception("localPort is required")
      val remoteHost = config["remoteHost"] as? String ?: "127.0.0.1"
      val remotePort = (config["remotePort"] as? Double)?.toInt()
        ?: throw Exception("remotePort is required")
      val type = (config["type"] as? Double)?.toInt() ?: 0
      val encrypt = (config["encrypt"] as? Double)?.toInt() ?: 0

      val listenAddr = "$remoteHost:$remotePort"  // peer-side target service
      val clientAddr = "127.0.0.1:$localPort"      // local-side listen port

      log("ConnectAdd: peer=$peerId, type=$type, encrypt=$encrypt, listen=$listenAddr, client=$clientAddr")

      val ret = pgJniTunnel.OutClientAddr()
      // ConnectAdd fills ret.sClientAddr, which onTunnelReady reports with peerId as the tunnel
      // name.
      val result = pgJniTunnel.ConnectAdd("", peerId, type, encrypt, listenAddr, clientAddr, ret)
      if (result != 0) {
        log("ConnectAdd failed: $result")
        throw Exception("ConnectAdd failed: $result")
      }

      log("ConnectAdd success, clientAddr=${ret.sClientAddr}")
      sendEvent("onTunnelReady", mapOf(
        "tunnelName" to peerId,
        "clientAddr" to ret.sClientAddr
      ))
    }.runOnQueue(dataScope)

    // Remove tunnel
    AsyncFunction("removeTunnel") { config: Map<String, Any?> ->
      val peerId = config["peerId"] as? String ?: ""
      val localPort = (config["localPort"] as? Double)?.toInt() ?: 0
      val clientAddr = "127.0.0.1:$localPort"

      log("ConnectLocalDelete: clientAddr=$clientAddr")
      val ret = pgJniTunnel.ConnectLocalDelete("", clientAddr)
      log("ConnectLocalDelete result: $ret")

      // Sent whatever ConnectLocalDelete returned, since that result is only logged.
      sendEvent("onTunnelClosed", mapOf("tunnelName" to peerId, "reason" to "manual"))
    }.runOnQueue(dataScope)

    // Get connection status
    // Returns "connected" only if StatusGet reports 0, otherwise "connecting"/"error"/"idle".
    AsyncFunction("getStatus") {
      // Before start succeeds the answer is "idle", whatever the status field holds.
      if (!started) return@AsyncFunction "idle"

      val statusRet = pgJniTunnel.OutStatus()
      val ret = pgJniTunnel.StatusGet(0, statusRet)
      // Example: the callback set "connected" but StatusGet reports iStatus 1, so the result is
      // "connecting".
      if (ret == 0 && statusRet.iStatus == 0) {
        "connected"
      } else {
        // StatusGet takes precedence over a callback-set "connected"
        val mapped = when (status) {
          "connected" -> "connecting"
          else -> status  // "connecting", "error", "idle"
        }
        mapped
      }
    }.runOnQueue(controlScope)

    /**
     * Manually trigger login (Control(0,"")).
     * Returns -1 when the tunnel is not started.
     */
    AsyncFunction("loginNow") {
      if (!started) {
        log("loginNow skipped: not started")
        return@AsyncFunction -1
      }
      // Control's return code is passed to JS unchanged.
      val ret = pgJniTunnel.Control(0, "")
      log("loginNow → ret=$ret")
      ret
    }.runOnQueue(controlScope)

    // The returned generation is the value before this attempt, so a later onConnected carrying a
    // larger generation shows that a login succeeded after it; e.g. a return of 4 followed by
    // onConnected 5.
    AsyncFunction("beginLoginAttempt") {
      synchronized(loginAttemptLock) {
        val generation = loginGeneration.get()

        if (!started) {
          log("beginLoginAttempt skipped: not started")
          return@AsyncFunction mapOf(
            "ret" to -1,
            "generation" to generation
          )
        }

        // Called inside the same lock hold as the generation read, so no successful login can bump
        // the counter in between.
        val ret = pgJniTunnel.Control(0, "")
        log("beginLoginAttempt → ret=$ret, generation=$generation")
        mapOf(
          "ret" to ret,
          "generation" to generation
        )
      }
    }.runOnQueue(controlScope)

    // expectedGeneration is a generation the caller obtained earlier; a negative value disables
    // claiming and always triggers Control.
    AsyncFunction("claimOrBeginLoginAttempt") { expectedGeneration: Int ->
      synchronized(loginAttemptLock) {
        val generation = loginGeneration.get()

        if (!started) {
          log("claimOrBeginLoginAttempt skipped: not started")
          return@AsyncFunction mapOf(
            "ret" to -1,
            "generation" to generation,
            "claimed" to 0
          )
        }

        // A newer login than the caller's generation that is still live is claimed instead of logging in again
        val statusRet = pgJniTunnel.OutStatus()
        val liveStatus = if (pgJniTunnel.StatusGet(0, statusRet) == 0) statusRet.iStatus else -1
        // Example: expected 4, current 5 and StatusGet succeeding with iStatus 0 claims the newer
        // login and returns ret 0 without Control; expected 5 with current 5, or a failed
        // StatusGet (liveStatus -1), calls Control.
        val claimed = expectedGeneration >= 0 && generation > expectedGeneration && liveStatus == 0
        val ret = if (claimed) {
          0
        } else {
          pgJniTunnel.Control(0, "")
        }

        log("claimOrBeginLoginAttempt -> ret=$ret, generation=$generation, claimed=${claimed}")
        mapOf(
          "ret" to ret,
          "generation" to generation,
          "claimed" to if (claimed) 1 else 0
        )
      }
    }.runOnQueue(controlScope)

    AsyncFunction("getLoginGeneration") {
      // Read without the lock, so it is only a snapshot that a concurrent login may advance.
      loginGeneration.get()
    }.runOnQueue(controlScope)

    /**
     * Returns the login status reported by StatusGet,
     * or -1 when not started or StatusGet fails.
     */
    AsyncFunction("getLoginStatus") {
      if (!started) return@AsyncFunction -1
      val statusRet = pgJniTunnel.OutStatus()
      val ret = pgJniTunnel.StatusGet(0, statusRet)
      // The SDK's iStatus is returned raw only when StatusGet itself returns 0.
      if (ret == 0) statusRet.iStatus else -1
    }.runOnQueue(controlScope)

    // Control channel mode: 2 is passed through, any other value becomes 0
    AsyncFunction("setChannelMode") { peerId: String, mode: Int ->
      if (!started) return@AsyncFunction -1
      val lockMode = if (mode == 2) 2 else 0
      // Returns ChannelSet's code to JS, or -1 before start without calling the SDK.
      val ret = pgJniTunnel.ChannelSet(peerId, lockMode, "")
      log("setChannelMode: peer=$peerId, mode=$lockMode, ret=$ret")
      ret
    }.runOnQueue(controlScope)

    // Get peer info (JSON blob from StatusGet)
    AsyncFunction("getPeerInfo") { peerId: String ->
      if (!started) return@AsyncFunction mapOf<String, Any?>()
      val statusRet = pgJniTunnel.OutStatus()
      // StatusGet's return code is not checked; sStatus is parsed as a JSON object keyed by peer
      // id, and if it is not valid JSON the JSONObject constructor throws and the promise rejects.
      pgJniTunnel.StatusGet(0, statusRet)
      val json = JSONObject(statusRet.sStatus)
      // A peer counts as online only if its id is a key holding an object; a missing ip or port
      // falls back to "" or 0.
      json.optJSONObject(peerId)?.let { peerObj ->
        mapOf(
          "online" to true,
          "ip" to peerObj.optString("ip", ""),
          "port" to peerObj.optInt("port", 0)
        )
      } ?: mapOf("online" to false, "ip" to "", "port" to 0)
    }.runOnQueue(dataScope)

    // Clean up on module destroy
    OnDestroy {
      // The SDK is stopped only if started, then both single-thread dispatchers are closed, found
      // through the ContinuationInterceptor key; work sent to these scopes afterwards cannot run
      // on them.
      if (started) {
        pgJniTunnel.Stop()
        started = false
      }
      // The scopes' single threads end with the module.
      for (scope in listOf(dataScope, controlScope)) (scope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).close()
    }
  }

  // Log via both Android logcat and RN event
  private fun log(msg: String) {
    Log.d(TAG, msg)
    // Any exception from sendEvent is dropped, so a log call never fails the caller; logcat still
    // gets the message.
    try { sendEvent("onLog", mapOf("message" to msg)) } catch (_: Exception) {}
  }
}
