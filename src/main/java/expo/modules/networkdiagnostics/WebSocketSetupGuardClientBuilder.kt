/*
 * Adds the TransientWebSocketSetupInterceptor singleton as an OkHttp application interceptor to
 * each client builder passed in.
 */
package expo.modules.networkdiagnostics

import com.facebook.react.modules.network.CustomClientBuilder
import okhttp3.OkHttpClient

object WebSocketSetupGuardClientBuilder : CustomClientBuilder {
	override fun apply(builder: OkHttpClient.Builder) {
		builder.addInterceptor(TransientWebSocketSetupInterceptor.INSTANCE)
	}
}
