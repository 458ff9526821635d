/*
 * A long press on tagged text views opens a selection overlay that spans those views, and chosen
 * text is reported through the onAskMemo event. dispatchTouchEvent feeds each touch sequence to a
 * GestureDetector. Its long-press handler walks the content tree and builds paragraphs for text
 * views inside this view or inside views sharing its non-empty selectionGroup. It then opens a
 * ReplySelectionOverlay on the word under the finger. While that hold lasts, this view withholds
 * the gesture from its children and forwards moves to the overlay until up or cancel.
 */
package expo.modules.replyselectabletext

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.R
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.facebook.react.views.text.ReactTextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

@SuppressLint("ViewConstructor")
class InlineReplySelectionView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  var selectionGroup = ""
    set(value) {
      // A different group can change which views the open selection should span, so the open
      // selection is closed.
      if (field != value) {
        selection?.close()
      }
      field = value
    }
  var selectionColor = 0
  var copyTitle = ""
  var askTitle = ""
  var selectAllTitle = ""

  private val onAskMemo by EventDispatcher<Map<String, Any?>>()
  private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent) = true

    override fun onLongPress(event: MotionEvent) {
      val content = rootView.findViewById<FrameLayout>(android.R.id.content) ?: return
      val paragraphs = mutableListOf<ReplyParagraph>()
      collect(paragraphs, this@InlineReplySelectionView, content, null)
      val paragraph = paragraphs.firstOrNull { it.hit(event.rawX, event.rawY) } ?: return
      val range = paragraph.wordAt(event.rawX, event.rawY)

      selection?.close()
      val next = ReplySelectionOverlay(
        context,
        paragraphs,
        range,
        selectionColor,
        copyTitle,
        askTitle,
        selectAllTitle,
        { onAskMemo(mapOf("text" to it)) },
      ) { selection = null }
      // If the overlay fails to open, the previous overlay has already been closed and no hold
      // begins.
      if (!next.open(content)) {
        return
      }

      // holding makes dispatchTouchEvent withhold later events from the children and send moves to
      // the overlay.
      selection = next
      holding = true
      NativeGestureUtil.notifyNativeGestureStarted(this@InlineReplySelectionView, event)
      performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      // Cancel the touch sequence of the children now that the selection owns the gesture.
      val cancel = MotionEvent.obtain(event)
      cancel.action = MotionEvent.ACTION_CANCEL
      super@InlineReplySelectionView.dispatchTouchEvent(cancel)
      cancel.recycle()
    }

    private fun collect(
      paragraphs: MutableList<ReplyParagraph>,
      anchor: InlineReplySelectionView,
      view: View,
      boundary: InlineReplySelectionView?,
    ) {
      if (view.visibility != View.VISIBLE) {
        return
      }
      // A text view counts only inside a selection view (boundary set), with the expected native
      // id, non-empty text and a layout.
      if (view is ReactTextView &&
        boundary != null &&
        view.getTag(R.id.view_tag_native_id) == "chat-reply-selectable-text" &&
        view.text.isNotEmpty() &&
        view.layout != null
      ) {
        // Offsets run across paragraphs with a gap of two: texts of length 3 and 2 get 0 until 3
        // and 5 until 7.
        paragraphs.add(ReplyParagraph(view, paragraphs.lastOrNull()?.let { it.end + 2 } ?: 0))
        return
      }
      if (view !is ViewGroup) {
        return
      }
      val scope = if (view is InlineReplySelectionView) {
        // Another selection view is skipped unless this one has a non-empty group that it shares;
        // the walk starts with no boundary, so text outside any selection view is ignored.
        if (view != anchor && (anchor.selectionGroup.isEmpty() || view.selectionGroup != anchor.selectionGroup)) {
          return
        }
        view
      } else {
        boundary
      }
      for (index in 0 until view.childCount) {
        collect(paragraphs, anchor, view.getChildAt(index), scope)
      }
    }
  })
  /**
   * tracking is set from a down until an up or cancel, so the detector sees whole sequences.
   */
  private var tracking = false
  private var holding = false
  private var selection: ReplySelectionOverlay? = null

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(
      MeasureSpec.getSize(widthMeasureSpec),
      MeasureSpec.getSize(heightMeasureSpec),
    )
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      tracking = true
    }
    if (tracking) {
      detector.onTouchEvent(event)
    }
    if (holding && event.actionMasked == MotionEvent.ACTION_MOVE) {
      selection?.extendHold(event.rawX, event.rawY)
    }
    val handled = if (holding) true else super.dispatchTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_CANCEL || event.actionMasked == MotionEvent.ACTION_UP) {
      if (holding) {
        NativeGestureUtil.notifyNativeGestureEnded(this, event)
      }
      holding = false
      tracking = false
    }
    // Returning true while tracking keeps the rest of the sequence coming to this view even if no
    // child handled the down.
    return tracking || handled
  }

  override fun onDetachedFromWindow() {
    // A synthetic cancel drops any pending long press in the detector.
    val cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
    detector.onTouchEvent(cancel)
    if (holding) {
      NativeGestureUtil.notifyNativeGestureEnded(this, cancel)
    }
    cancel.recycle()
    holding = false
    tracking = false
    selection?.close()
    super.onDetachedFromWindow()
  }
}

/**
 * getGlobalVisibleRect is relative to the root view; adding the root's screen location gives
 * screen coordinates comparable with rawX and rawY, or an empty rect when nothing is visible.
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
