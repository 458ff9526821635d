// Stand-in for the Peergine tunnel SDK's pgJniTunnel (a native P2P library and its servers, not
// to be had here). It keeps what the calls set up (config, login, tunnels) and answers from it;
// events reach the stored callback on the SDK's own thread, as the native library's do.
package com.peergine.tunnel.android;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class pgJniTunnel {
  public interface OnCallback {
    void event(int iEventID, String sEventParam);
  }

  public static class OutVersion {
    public String sVersion = "";
  }

  public static class OutClientAddr {
    public String sClientAddr = "";
  }

  public static class OutStatus {
    public int iStatus = -1;
    public String sStatus = "";
  }

  private static final int EVENT_LOGIN = 2;
  private static final int EVENT_CONNECT_ADD = 8;
  private static final int EVENT_CONNECT_DELETE = 9;
  private static final int ERR_BAD_PARAM = 2;
  private static final int ERR_NOT_STARTED = 6;
  private static final int ERR_NOT_EXIST = 13;

  private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "pgJniTunnel-events");
    thread.setDaemon(true);
    return thread;
  });
  private static OnCallback callback;
  private static String cfgParam;
  private static String devId;
  private static boolean loggedIn;
  private static final Map<String, String[]> tunnels = new LinkedHashMap<>();

  public static synchronized void CallbackSet(OnCallback onCallback) {
    callback = onCallback;
  }

  public static synchronized int SetCfgParam(String sCfgParam) {
    if (sCfgParam == null || !sCfgParam.contains("(SvrAddr){")) return ERR_BAD_PARAM;
    cfgParam = sCfgParam;
    return 0;
  }

  public static synchronized int Start(String sCfgFile, String sSysInfo) {
    int at = sSysInfo == null ? -1 : sSysInfo.indexOf("(DevID){");
    if (cfgParam == null || at < 0) return ERR_BAD_PARAM;
    devId = sSysInfo.substring(at + 8, sSysInfo.indexOf('}', at));
    return login();
  }

  public static synchronized void Stop() {
    devId = null;
    loggedIn = false;
    tunnels.clear();
  }

  public static int VersionGet(OutVersion out) {
    out.sVersion = "stand-in " + pgJniTunnel.class.getPackage().getName();
    return 0;
  }

  public static synchronized int Control(int iCtrl, String sParam) {
    return devId == null ? ERR_NOT_STARTED : login();
  }

  public static synchronized int ConnectAdd(
      String sSess, String sPeerID, int iType, int iEncrypt, String sListenAddr, String sClientAddr, OutClientAddr out) {
    if (devId == null) return ERR_NOT_STARTED;
    if (sPeerID.isEmpty() || !sClientAddr.contains(":")) return ERR_BAD_PARAM;
    // The tunnel exists only as this map entry: no peer is contacted and nothing listens on
    // sClientAddr; StatusGet and ChannelSet just read the entry back.
    tunnels.put(sClientAddr, new String[] {sPeerID, sListenAddr});
    out.sClientAddr = sClientAddr;
    post(EVENT_CONNECT_ADD, "{\"peer\":\"" + sPeerID + "\",\"clientAddr\":\"" + sClientAddr + "\"}");
    return 0;
  }

  public static synchronized int ConnectLocalDelete(String sSess, String sClientAddr) {
    String[] tunnel = tunnels.remove(sClientAddr);
    if (tunnel == null) return ERR_NOT_EXIST;
    post(EVENT_CONNECT_DELETE, "{\"peer\":\"" + tunnel[0] + "\",\"clientAddr\":\"" + sClientAddr + "\"}");
    return 0;
  }

  /** iStatus 0 while logged in; sStatus holds each tunnel's peer with its local address. */
  public static synchronized int StatusGet(int iType, OutStatus out) {
    if (devId == null) return ERR_NOT_STARTED;
    out.iStatus = loggedIn ? 0 : 1;
    JSONObject status = new JSONObject();
    try {
      for (Map.Entry<String, String[]> tunnel : tunnels.entrySet()) {
        String[] local = tunnel.getKey().split(":");
        status.put(tunnel.getValue()[0], new JSONObject().put("ip", local[0]).put("port", Integer.parseInt(local[1])));
      }
    } catch (JSONException | NumberFormatException e) {
      return ERR_BAD_PARAM;
    }
    out.sStatus = status.toString();
    return 0;
  }

  public static synchronized int ChannelSet(String sPeerID, int iMode, String sParam) {
    if (devId == null) return ERR_NOT_STARTED;
    for (String[] tunnel : tunnels.values()) {
      if (tunnel[0].equals(sPeerID)) return 0;
    }
    return ERR_NOT_EXIST;
  }

  /**
   * Reports success and posts a login event with errcode 0 at once, with no server reached, where
   * the native library logs in through its servers.
   */
  private static int login() {
    loggedIn = true;
    post(EVENT_LOGIN, "{\"errcode\":0,\"devId\":\"" + devId + "\"}");
    return 0;
  }

  private static void post(int id, String param) {
    OnCallback target = callback;
    if (target != null) events.execute(() -> target.event(id, param));
  }
}
