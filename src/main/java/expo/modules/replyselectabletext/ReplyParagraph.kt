/*
 * Wraps one laid-out TextView as a paragraph whose characters occupy start until end in a shared
 * offset space, and converts between screen points and those offsets. Coordinates are raw screen
 * pixels. origin() supplies the on-screen position of the text layout, which hit, offsetAt, wordAt
 * and caret subtract or add.
 */
package expo.modules.replyselectabletext

import android.graphics.Rect
import android.icu.text.BreakIterator
import android.text.SpannedString
import android.widget.TextView

internal class ReplyParagraph(val view: TextView, val start: Int) {
  private val source = view.text
  private val origin = IntArray(2)
  val text = source.toString()
  val end = start + text.length

  val isCurrent: Boolean
    get() {
      if (!view.isAttachedToWindow || !view.isShown || view.layout == null) {
        return false
      }
      // The same String or SpannedString instance means the text is unchanged; otherwise the
      // contents are compared.
      if (source === view.text && (source is String || source is SpannedString)) {
        return true
      }
      return text.contentEquals(view.text)
    }

  /**
   * Writes into one shared array, so callers must read the result before the next call.
   */
  fun origin(): IntArray {
    view.getLocationOnScreen(origin)
    origin[0] += view.totalPaddingLeft - view.scrollX
    origin[1] += view.totalPaddingTop - view.scrollY
    return origin
  }

  fun hit(x: Float, y: Float): Boolean {
    if (!view.visibleOnScreen().contains(x.toInt(), y.toInt())) {
      return false
    }
    val layout = view.layout ?: return false
    val origin = origin()
    val localY = y - origin[1]
    if (localY < 0f || localY >= layout.height) {
      return false
    }
    val line = layout.getLineForVertical(localY.toInt())
    return x - origin[0] in layout.getLineLeft(line)..layout.getLineRight(line)
  }

  fun offsetAt(x: Float, y: Float): Int {
    val origin = origin()
    val layout = view.layout
    val line = layout.getLineForVertical(y.toInt() - origin[1])
    return start + layout.getOffsetForHorizontal(line, x - origin[0]).coerceIn(0, text.length)
  }

  fun wordAt(x: Float, y: Float): IntRange {
    val layout = view.layout
    val origin = origin()
    val offset = offsetAt(x, y) - start
    val line = layout.getLineForVertical(y.toInt() - origin[1])
    // A tap left of a boundary in left-to-right text means the character before it: with the
    // boundary at x 30 and a tap at x 28, offset 3 becomes character 2.
    val belongsToPrevious = offset == text.length ||
      (
        offset > layout.getLineStart(line) &&
          ((x - origin[0] < layout.getPrimaryHorizontal(offset)) != layout.isRtlCharAt(offset))
        )
    val character = (if (belongsToPrevious) offset - 1 else offset).coerceIn(0, text.lastIndex)
    val breaker = BreakIterator.getWordInstance(view.textLocale).apply { setText(this@ReplyParagraph.text) }
    // The word runs from the break before character + 1 until the break after character, shifted
    // by start.
    return start + breaker.preceding(character + 1) until start + breaker.following(character)
  }

  fun caret(offset: Int, trailing: Boolean): Rect {
    val index = (offset - start).coerceIn(0, text.length)
    val layout = view.layout
    var line = layout.getLineForOffset(index)
    // A trailing caret at a line's first character is drawn at the end of the previous line: its
    // left edge for right-to-left paragraphs, else its right edge.
    val previousLine = trailing &&
      index > 0 &&
      line > 0 &&
      layout.getLineStart(line) == index
    if (previousLine) {
      line--
    }
    val origin = origin()
    val localX = if (!previousLine) {
      layout.getPrimaryHorizontal(index)
    } else if (layout.getParagraphDirection(line) < 0) {
      layout.getLineLeft(line)
    } else {
      layout.getLineRight(line)
    }
    val x = origin[0] + localX.toInt()
    // The caret rect is one pixel wide and spans the line from top to bottom.
    return Rect(x, origin[1] + layout.getLineTop(line), x + 1, origin[1] + layout.getLineBottom(line))
  }
}
