package com.syvero.claw.example

import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.views.text.ReactTextView
import expo.modules.kotlin.views.ExpoView
import org.robolectric.util.ReflectionHelpers

/** What the user sees and touches: views mounted in MainActivity's root, touches, the selection menu. */
class Screen(private val app: AppSession) {
  var mounted: ExpoView? = null
  private val root get() = app.activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as ViewGroup

  /** Mounts a module's view with its props; texts become ReactTextViews (nativeID "chat-reply-selectable-text") inside it. */
  fun mount(name: String, props: Map<String, Any?>, texts: List<String> = emptyList()): ExpoView {
    val view = app.appContext.createView(name, app.activity) as ExpoView
    mounted = view
    view.orientation = android.widget.LinearLayout.VERTICAL
    for (text in texts) {
      view.addView(ReactTextView(app.activity).apply { this.text = text; setNativeId("chat-reply-selectable-text") })
    }
    root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    app.appContext.updateProps(view, props)
    app.passTime(50)
    // React, not the view, lays out the text views inside it: stacked, each as tall as its text.
    var top = 0
    for (child in (0 until view.childCount).map(view::getChildAt)) {
      child.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
      child.layout(0, top, view.width, top + child.measuredHeight)
      top += child.measuredHeight
    }
    app.passTime(50)
    return view
  }

  private fun touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    app.activity.window.decorView.dispatchTouchEvent(event)
    event.recycle()
  }

  fun tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
    app.settle()
  }

  fun longPress(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    app.passTime(ViewConfiguration.getLongPressTimeout() + 100L)
    touch(MotionEvent.ACTION_UP, x, y)
    app.settle()
  }

  /** The floating selection menu that is open, if any. */
  val menu: ActionMode?
    get() = ReflectionHelpers.getField<ActionMode?>(app.activity.window.decorView, "mFloatingActionMode")

  /** Chooses the menu item with [title], as a user taps it. */
  fun choose(title: String): String {
    val menu = menu?.menu ?: return "no selection menu"
    val item = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title == title } ?: return "no item $title"
    menu.performIdentifierAction(item.itemId, 0)
    app.settle()
    return "chose $title"
  }

  fun describe(view: View = root, depth: Int = 0): String =
    "  ".repeat(depth) + view.javaClass.simpleName + (if (view is android.widget.TextView) " \"${view.text}\" at (${view.left}, ${view.top}) ${view.width}x${view.height}" else "") +
      (if (view is ViewGroup) (0 until view.childCount).joinToString("") { "\n" + describe(view.getChildAt(it), depth + 1) } else "")
}
