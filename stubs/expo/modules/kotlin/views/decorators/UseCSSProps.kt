// Stand-in for Expo modules core's UseCSSProps: the CSS props (borders, shadows) are drawn by
// React Native's own view layer, which is not here, so this decorator adds no props.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() = Unit
