// Stand-in for React Native's WebSocketModule: connect builds its OkHttp client through the custom
// client builder and opens the socket with the caller's headers.
package com.facebook.react.modules.websocket;

import com.facebook.react.modules.network.CustomClientBuilder;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class WebSocketModule {
  private static CustomClientBuilder customClientBuilder = null;

  public static void setCustomClientBuilder(CustomClientBuilder builder) {
    customClientBuilder = builder;
  }

  public static WebSocket connect(String url, Map<String, String> headers, WebSocketListener listener) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MINUTES);
    if (customClientBuilder != null) {
      customClientBuilder.apply(builder);
    }
    Request.Builder request = new Request.Builder().url(url);
    headers.forEach(request::addHeader);
    return builder.build().newWebSocket(request.build(), listener);
  }
}
