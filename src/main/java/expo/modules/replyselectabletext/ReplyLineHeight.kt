package expo.modules.replyselectabletext

import android.graphics.Paint
import android.text.style.LineHeightSpan

/** Gives every line of the span the same height in pixels, keeping the font's ascent/descent ratio. */
internal class ReplyLineHeight(private val height: Int) : LineHeightSpan {
  override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
    val fontHeight = fm.descent - fm.ascent
    if (fontHeight <= 0 || height <= 0) return
    fm.descent = Math.round(fm.descent * height.toFloat() / fontHeight)
    fm.ascent = fm.descent - height
  }
}
