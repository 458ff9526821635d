@file:JvmName("InlineReplySelectionViewKt")

package expo.modules.replyselectabletext

import android.graphics.Rect
import android.view.View

/**
 * Returns the visible part of the view in screen coordinates. getGlobalVisibleRect is relative to
 * the root view, so the root's screen position is added. A fully hidden view gives an empty rect.
 */
internal fun View.visibleOnScreen(): Rect {
  val result = Rect()
  if (getGlobalVisibleRect(result)) {
    val offset = IntArray(2)
    rootView.getLocationOnScreen(offset)
    result.offset(offset[0], offset[1])
  } else {
    result.setEmpty()
  }
  return result
}
