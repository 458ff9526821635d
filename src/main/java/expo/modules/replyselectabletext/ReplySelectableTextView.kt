/*
 * Shows reply text in a selectable TextView inside an Expo view and adds an ask item to the
 * selection menu; the ask item sends the selected substring through onAskMemo. Setting an
 * activation point arms a one-shot programmatic selection. applyProps, attach, focus gain and
 * layout each call scheduleActivation, which posts a single runnable once the view is attached,
 * focused and laid out. That runnable maps the point onto the text and fakes a touch with a
 * long-press there. Invalid points, an unhandled long-press, or the action mode closing while
 * attached emit onDismiss.
 */
package expo.modules.replyselectabletext

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.text.Spannable
import android.util.TypedValue
import android.view.ActionMode
import android.view.InputDevice
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.text.SpannableString
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Both menu items use this order value, and selectAll uses it plus one so it sorts right after the
 * ask item.
 */
private const val SELECTION_MENU_ORDER = 327680

class ReplySelectableTextView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  private val onAskMemo by EventDispatcher<Map<String, Any>>()
  private val onDismiss by EventDispatcher<Map<String, Any>>()
  private val textView = TextView(context)
  private val askMenuId = View.generateViewId()
  /**
   * Set by setActivationPoint and cleared only when the posted runnable consumes it, so the
   * activation fires once per point.
   */
  private var pendingActivation = false
  /**
   * True while a runnable is queued, so repeated triggers from layout or focus do not post
   * duplicates.
   */
  private var activationPosted = false
  private var activationPoint: ActivationPoint? = null

  var replyText: String = ""

  var replyFontSize: Float = 16f

  var replyLineHeight: Float = 24f

  var replyTextColor: String = "#000000"

  var replySelectionColor: String = "#0080FF"
  var askTitle: String = ""

  var selectAllTitle: String = ""
  private var renderedText: String? = null
  /**
   * NaN never equals any value, so the first applyProps always renders the text.
   */
  private var renderedLineHeight = Float.NaN

  init {
    textView.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
    )
    textView.setPadding(0, 0, 0, 0)
    textView.isHapticFeedbackEnabled = false
    textView.setTextIsSelectable(true)
    textView.customSelectionActionModeCallback = object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        updateMenu(menu)
        return true
      }

      override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        updateMenu(menu)
        return true
      }

      override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != askMenuId)
          return false
        // Both ends are clamped to the text length, so a -1 "no selection" value cannot reach
        // subSequence.
        val selectionStart = textView.selectionStart.coerceAtLeast(0).coerceAtMost(textView.text.length)
        val selectionEnd = textView.selectionEnd.coerceAtLeast(0).coerceAtMost(textView.text.length)
        if (selectionStart != selectionEnd) {
          // A selection dragged backwards has start after end, so the two are ordered before
          // slicing.
          val start = minOf(selectionStart, selectionEnd)
          val end = maxOf(selectionStart, selectionEnd)
          onAskMemo(mapOf("text" to textView.text.subSequence(start, end).toString()))
          mode.finish()
        }
        // Returns true even for an empty selection: the click is consumed, but the menu stays
        // open.
        return true
      }

      override fun onDestroyActionMode(mode: ActionMode) {
        // A mode torn down after detachment sends no dismiss event.
        if (textView.isAttachedToWindow)
          onDismiss(emptyMap())
      }
    }
    addView(textView)
  }

  private fun updateMenu(menu: Menu) {
    (menu.findItem(askMenuId) ?: menu.add(0, askMenuId, SELECTION_MENU_ORDER, askTitle))
      .setTitle(askTitle)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    // The system select-all item is removed and re-added with the given title and order. Running
    // on every prepare does not duplicate it.
    menu.removeItem(android.R.id.selectAll)
    menu.add(0, android.R.id.selectAll, SELECTION_MENU_ORDER + 1, selectAllTitle)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  fun setActivationPoint(point: ActivationPoint?) {
    activationPoint = point
    pendingActivation = point != null
  }

  fun applyProps() {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, replyFontSize)
    runCatching { Color.parseColor(replyTextColor) }.onSuccess { textView.setTextColor(it) }
    runCatching { Color.parseColor(replySelectionColor) }.onSuccess {
      // Keeps the RGB of the selection color and forces alpha to 0x55, so #0080FF becomes
      // 0x550080FF.
      textView.setHighlightColor((it and 0x00FFFFFF) or 0x55000000)
    }

    // The spannable is rebuilt only when the text or line height changes. Font size and colors are
    // reapplied on every call.
    if (renderedText != replyText || renderedLineHeight != replyLineHeight) {
      textView.setText(
        SpannableString(replyText).also { text ->
          if (text.isNotEmpty()) {
            // The line height converts from dp to px and is rounded up: 20 dp at density 2.625
            // gives 52.5, which becomes 53 px.
            val lineHeight = kotlin.math.ceil((replyLineHeight * resources.displayMetrics.density).toDouble()).toInt()
            text.setSpan(ReplyLineHeight(lineHeight), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          }
        },
        TextView.BufferType.SPANNABLE,
      )
      renderedText = replyText
      renderedLineHeight = replyLineHeight
    }

    scheduleActivation()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    scheduleActivation()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus)
      scheduleActivation()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    scheduleActivation()
  }

  private fun scheduleActivation() {
    // Waits until a layout with nonzero size exists, because line geometry is needed to place the
    // touch.
    if (!pendingActivation || activationPosted || !isAttachedToWindow ||
      !hasWindowFocus() || textView.width <= 0 || textView.height <= 0 || textView.layout == null
    ) {
      return
    }
    activationPosted = true
    post {
      // The flag is reset before any early return, so a later trigger can post again while
      // activation is still pending.
      activationPosted = false
      val point = activationPoint ?: return@post
      if (!pendingActivation || !isAttachedToWindow || !hasWindowFocus()) {
        return@post
      }
      pendingActivation = false
      val layout = textView.layout
      // The range must satisfy 0 <= start < end <= text length, and the coordinates must be
      // finite. Otherwise the request is dismissed.
      if (layout == null || !point.x.isFinite() || !point.y.isFinite() ||
        point.start !in 0 until point.end ||
        point.end > textView.text.length
      ) {
        onDismiss(emptyMap())
        return@post
      }

      val density = resources.displayMetrics.density
      val rawX = point.x.toFloat() * density
      val x = rawX.coerceIn(0f, (textView.width - 1).toFloat())
      val startLine = layout.getLineForOffset(point.start)
      val startTop = layout.getLineTop(startLine) + textView.totalPaddingTop
      val endLine = layout.getLineForOffset(point.end - 1)
      val endBottom = layout.getLineBottom(endLine) + textView.totalPaddingTop
      val rawY = startTop.toFloat() + point.y.toFloat() * density
      // y is an offset from the top of the start line and is clamped to the lines the range spans.
      // With startTop 100, density 2 and y 10, rawY is 120.
      val y = rawY.coerceIn(startTop.toFloat(), (endBottom - 1).toFloat())
      val eventTime = SystemClock.uptimeMillis()

      // Simulate a touch at the requested point and long-press to start a selection there.
      val down = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0)
      val up = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, x, y, 0)
      down.source = InputDevice.SOURCE_TOUCHSCREEN
      up.source = InputDevice.SOURCE_TOUCHSCREEN
      textView.dispatchTouchEvent(down)
      // The down event gives the TextView a touch position before the long-press, and the up event
      // follows to end the gesture.
      val invoked = textView.performLongClick()
      textView.dispatchTouchEvent(up)
      down.recycle()
      up.recycle()
      // If the long-press was not handled, no selection appeared, so dismissal is reported.
      if (!invoked) {
        onDismiss(emptyMap())
      }
    }
  }
}
