/*
 * Draws and edits a text selection that spans several ReplyParagraph views, working in screen
 * coordinates so one overlay can cover them all. The selection is a pair of global character
 * offsets, start inclusive and end exclusive, and each paragraph maps its slice of that range to
 * carets, highlight paths and text. open adds the view, registers scroll and layout listeners and
 * starts a floating ActionMode that offers copy, ask and select all. Finishing that mode removes
 * the view and calls onClosed. Drawing, touches, menu clicks and layout changes first check that
 * every paragraph is still current and close the overlay if not.
 */
package expo.modules.replyselectabletext

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ScrollView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The lookups below pick paragraphs with last/first over offset ranges, so they expect paragraphs
 * ordered by offset and word given as an inclusive range of global offsets.
 */
internal class ReplySelectionOverlay(
  context: Context,
  private val paragraphs: List<ReplyParagraph>,
  word: IntRange,
  private val color: Int,
  private val copyTitle: String,
  private val askTitle: String,
  private val selectAllTitle: String,
  private val onAsk: (String) -> Unit,
  private val onClosed: () -> Unit,
) : View(context),
  ViewTreeObserver.OnScrollChangedListener,
  ViewTreeObserver.OnGlobalLayoutListener {

  private val initialWord = word
  /**
   * Offset where the floating menu is anchored, following whichever edge of the selection moved
   * last.
   */
  private var menuAnchor = word.first
  private var start = word.first
  /**
   * Exclusive end: a word range of 3..7 gives start 3 and end 8.
   */
  private var end = word.last + 1
  private var mode: ActionMode? = null
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()
  /**
   * Handle radius of 7dp, also used as the touch slop and the auto-scroll step.
   */
  private val radius = resources.displayMetrics.density * 7
  private val windowOrigin = IntArray(2)

  /**
   * The nearest ScrollView ancestor of the first paragraph's view; when there is none, handles are
   * clamped to the overlay itself and dragging never auto-scrolls.
   */
  private val scrollView: ScrollView? =
    endpoint(first = true)
      .view
      .let { generateSequence(it.parent as? View) { parent -> parent.parent as? View } }
      .firstOrNull { it is ScrollView } as ScrollView?

  private fun endpoint(first: Boolean) = if (first) {
    // Both lookups throw when no paragraph matches. At a shared boundary they differ: with
    // paragraphs [0,10) and [10,20), start 10 resolves to the second paragraph but end 10 to the
    // first.
    paragraphs.last { it.start <= start }
  } else {
    paragraphs.first { it.end >= end }
  }

  private fun caret(first: Boolean): Rect {
    val owner = endpoint(first)
    return owner.caret(if (first) start else end, first.not())
  }

  /**
   * Places the handle one radius below the caret, shifted outward (left for start, right for end)
   * and clamped inside the visible root.
   */
  private fun handle(first: Boolean): PointF? {
    val caret = caret(first)
    val endpointBounds = endpoint(first).view.visibleOnScreen()
    // Widening by a pixel on each side lets a zero-width caret still intersect its paragraph's
    // bounds.
    caret.inset(-1, 0)
    if (!Rect.intersects(caret, endpointBounds)) return null
    val root = (scrollView ?: this).visibleOnScreen()
    // A root narrower than a handle's diameter would give coerceIn an empty range, which throws,
    // so the handle is hidden instead.
    if (root.width() < radius * 2 || root.height() < radius * 2) return null
    return PointF(
      (caret.centerX() + if (first) -radius else radius).coerceIn(root.left + radius, root.right - radius),
      (caret.bottom + radius).coerceIn(root.top + radius, root.bottom - radius),
    )
  }

  fun open(container: FrameLayout): Boolean {
    container.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    viewTreeObserver.addOnScrollChangedListener(this)
    viewTreeObserver.addOnGlobalLayoutListener(this)
    mode = startActionMode(actions, ActionMode.TYPE_FLOATING)
    // A refused action mode leaves nothing to dismiss the overlay, so it is removed at once and
    // onClosed runs.
    if (mode == null) remove()
    return mode != null
  }

  fun close() {
    // With a live mode, finishing it reaches onDestroyActionMode, which calls remove; otherwise
    // remove runs directly.
    mode?.finish() ?: remove()
  }

  private fun remove() {
    // The parent check makes remove idempotent, so onClosed fires only once.
    if (parent == null) return
    viewTreeObserver.removeOnScrollChangedListener(this)
    viewTreeObserver.removeOnGlobalLayoutListener(this)
    (parent as ViewGroup).removeView(this)
    onClosed()
  }

  private val actions = object : ActionMode.Callback2() {
    private val askId = View.generateViewId()

    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true.also {
      menu.add(0, android.R.id.copy, 0, copyTitle)
      menu.add(0, askId, 1, askTitle)
      menu.add(0, android.R.id.selectAll, 2, selectAllTitle)
    }

    // The menu is never changed after creation.
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    // The rect is built in screen coordinates and then shifted by this view's screen origin before
    // it is returned.
    override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
      if (!current()) {
        outRect.setEmpty()
        return
      }
      val anchor = paragraphs.first { it.end >= menuAnchor }
      anchor.caret(menuAnchor, menuAnchor == end).let(outRect::set)
      // When the anchor caret is scrolled out of view, fall back to the middle of a visible selected paragraph.
      if (!outRect.intersect(anchor.view.visibleOnScreen())) {
        // Takes the first paragraph that overlaps the selection and has a visible area, and
        // anchors at the caret nearest its visible centre, clamped into the selection.
        paragraphs.firstOrNull { selected -> selected.end > start && selected.start < end && !selected.view.visibleOnScreen().isEmpty() }?.let { selected ->
          val visible = selected.view.visibleOnScreen()
          val offset = selected.offsetAt(visible.exactCenterX(), visible.exactCenterY()).coerceIn(start, end)
          outRect.set(selected.caret(offset, false))
        } ?: run {
          outRect.setEmpty()
          return
        }
      }
      getLocationOnScreen(windowOrigin)
      outRect.offset(-windowOrigin[0], -windowOrigin[1])
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
      if (!current()) {
        close()
        return true
      }
      // Select all widens the selection from offset 0 to the last paragraph's end and leaves the
      // menu open.
      if (item.itemId == android.R.id.selectAll) {
        start = 0
        end = paragraphs.last().end
        onScrollChanged()
        return true
      }
      // Each paragraph contributes its overlap with the selection. With paragraphs [0,10) and
      // [10,25) and a selection of 6..14, this yields text[6,10) of the first and text[0,4) of the
      // second, joined by a blank line.
      val text =
        paragraphs
          .mapNotNull {
            val localStart = max(start, it.start)
            val localEnd = minOf(end, it.end)
            if (localEnd > localStart) it.text.substring(localStart - it.start, localEnd - it.start) else null
          }.joinToString("\n\n")
      when (item.itemId) {
        askId -> onAsk(text)
        android.R.id.copy ->
          context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", text))

        else -> return false
      }
      close()
      return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
      // The mode is cleared before remove so that a later close does not try to finish it again.
      this@ReplySelectionOverlay.mode = null
      remove()
    }
  }

  private fun current() = paragraphs.all { it.isCurrent }

  override fun onScrollChanged() {
    invalidate()
    mode?.invalidateContentRect()
  }

  override fun onGlobalLayout() {
    current().let { if (it) onScrollChanged() else close() }
  }

  /**
   * Returns null when the point lies outside every paragraph's visible area, so callers ignore
   * such points.
   */
  private fun atScreenPoint(x: Float, y: Float): Int? = paragraphs.firstOrNull { it.view.visibleOnScreen().contains(x.toInt(), y.toInt()) }?.offsetAt(x, y)

  /**
   * The selection becomes the union of the initial word and the point: with word 10..14, a point
   * at offset 30 gives 10..30, and offset 4 gives 4..15.
   */
  fun extendHold(x: Float, y: Float) {
    if (!current()) return close()
    atScreenPoint(x, y)?.let {
      start = min(initialWord.first, it)
      end = max(initialWord.last + 1, it)
      menuAnchor = it
      onScrollChanged()
    }
  }

  override fun onDraw(canvas: Canvas) {
    if (!current()) {
      // Closing is posted because removing the view would change the hierarchy in the middle of a
      // draw pass.
      post { close() }
      return
    }
    getLocationOnScreen(windowOrigin)
    // After this translation the canvas uses screen coordinates, matching the carets and visible
    // rects.
    canvas.translate(-windowOrigin[0].toFloat(), -windowOrigin[1].toFloat())
    // Keeps the colour's RGB and replaces its alpha with 0x55, so the highlight is translucent.
    paint.color = (color and 0x00FFFFFF) or 0x55000000
    paragraphs.forEach {
      val localStart = max(start, it.start)
      val localEnd = min(end, it.end)
      if (localStart >= localEnd) return@forEach
      val clip = it.view.visibleOnScreen()
      if (clip.isEmpty()) return@forEach
      val state = canvas.save()
      canvas.clipRect(clip)
      val origin = it.origin()
      // getSelectionPath returns layout-local coordinates, so the canvas is moved to the
      // paragraph's screen origin and clipped to its visible part.
      canvas.translate(origin[0].toFloat(), origin[1].toFloat())
      path.reset()
      it.view.layout.getSelectionPath(localStart - it.start, localEnd - it.start, path)
      canvas.drawPath(path, paint)
      canvas.restoreToCount(state)
    }
    paint.color = color
    listOf(true, false).forEach { first ->
      handle(first)?.let {
        val caret = caret(first)
        canvas.drawLine(caret.centerX().toFloat(), caret.top.toFloat(), caret.centerX().toFloat(), caret.bottom.toFloat(), paint)
        canvas.drawCircle(it.x, it.y, radius, paint)
      }
    }
  }

  private var dragging = false
  private var movingStart = false
  private val grabOffset = PointF()

  /**
   * Chebyshev distance to a handle; a hidden handle reports Float.MAX_VALUE so it is never chosen.
   */
  private fun touchDistance(x: Float, y: Float, first: Boolean): Float =
    handle(first)?.let { max(abs(x - it.x), abs(y - it.y)) } ?: Float.MAX_VALUE

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!current()) {
      close()
      return false
    }
    val x = event.rawX
    val y = event.rawY
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        val startDistance = touchDistance(x, y, true)
        val endDistance = touchDistance(x, y, false)
        // A touch away from both handles dismisses the selection.
        if (min(startDistance, endDistance) > radius * 3) {
          // Returning false lets the tap reach the views beneath the overlay.
          post { close() }
          return false
        }
        dragging = true
        // On a tie the end handle is the one that moves.
        movingStart = startDistance < endDistance
        caret(movingStart).let {
          // Storing the finger's offset from the caret centre keeps the caret from jumping to the
          // finger when a drag begins.
          grabOffset.set(x - it.centerX(), y - it.centerY())
        }
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        if (!dragging) return dragging
        val fingerX = x - grabOffset.x
        val fingerY = y - grabOffset.y
        val viewport = (scrollView ?: this).visibleOnScreen()
        // Auto-scroll while dragging near the top or bottom edge if more text lies beyond it.
        if (viewport.contains(x.toInt(), y.toInt())) {
          // Scrolls one radius per move event while the finger is within three radii of an edge
          // and the text extends beyond that edge.
          val marginSlop = radius * 3
          val textTop = paragraphs.first().origin()[1]
          val textBottom = paragraphs.last().caret(paragraphs.last().end, true).bottom
          val delta =
            when {
              y < viewport.top + marginSlop && textTop < viewport.top -> -radius

              y > viewport.bottom - marginSlop && textBottom > viewport.bottom -> radius

              else -> 0f
            }
          if (delta != 0f) {
            scrollView?.scrollBy(0, delta.toInt())
          }
        }
        atScreenPoint(fingerX, fingerY)?.let {
          // Each handle stays strictly on its own side of the other: with end 20, dragging start
          // to offset 25 leaves start unchanged.
          if (movingStart && it < end) start = it
          if (!movingStart && it > start) end = it
          menuAnchor = if (movingStart) start else end
          onScrollChanged()
        }
        return true
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Ending the drag keeps the selection; only an ACTION_DOWN away from both handles
        // dismisses it.
        dragging = false
        return true
      }

      else -> return dragging
    }
  }
}
