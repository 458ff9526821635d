// Stand-in for Expo modules core's activity-result API: contracts registered by a module and
// launched through the current activity's real ActivityResultRegistry.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

fun interface AppContextActivityResultFallbackCallback<I : Serializable, O> {
  fun onActivityResult(input: I, result: O)
}

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val activity: () -> ComponentActivity,
  private val contract: AppContextActivityResultContract<I, O>,
  private val fallback: AppContextActivityResultFallbackCallback<I, O>,
) {
  suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
    val host = activity()
    val key = "expo.activityresult.${keys.incrementAndGet()}"
    val adapter = object : ActivityResultContract<I, O>() {
      override fun createIntent(context: Context, input: I) = contract.createIntent(context, input)

      override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(input, resultCode, intent)
    }
    host.runOnUiThread {
      lateinit var registration: androidx.activity.result.ActivityResultLauncher<I>
      // Each launch registers under a fresh key and unregisters on its first result, so a result
      // that reaches a recreated activity is lost; Expo modules core instead passes that result to
      // the fallback callback.
      registration = host.activityResultRegistry.register(key, adapter) { result ->
        registration.unregister()
        if (continuation.isActive) continuation.resume(result) else fallback.onActivityResult(input, result)
      }
      registration.launch(input)
    }
  }

  private companion object {
    val keys = AtomicInteger()
  }
}

class AppContextActivityResultCaller(private val activity: () -> ComponentActivity) {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallbackCallback: AppContextActivityResultFallbackCallback<I, O>,
  ) = AppContextActivityResultLauncher(activity, contract, fallbackCallback)
}
