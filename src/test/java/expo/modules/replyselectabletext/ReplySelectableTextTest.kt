/*
 * Tests the ReplySelectableTextView and InlineReplySelectionView views mounted on a Screen. An
 * activateAt range selects text and opens a menu whose Ask choice sends the selection as an
 * onAskMemo event. A range outside the text dismisses the view instead. In the inline view, a long
 * press selects a word, Copy puts it on the clipboard, All selects across paragraphs, and a tap
 * elsewhere closes the menu.
 */
package expo.modules.replyselectabletext

import android.content.ClipboardManager
import android.graphics.Color
import android.widget.TextView
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplySelectableTextTest {
  private val app = AppSession()
  private val screen = Screen(app)
  /**
   * The text is 40 characters long; activation ranges are checked against that length.
   */
  private val props = mapOf(
    "text" to "First sentence here. Second one follows.", "fontSize" to 18.0, "lineHeight" to 24.0,
    "textColor" to "#112233", "selectionColor" to "#0080FF", "askTitle" to "Ask", "selectAllTitle" to "All",
  )

  @Test
  fun activationSelectsAndAskSendsTheSelection() {
    assertEquals(listOf(true, true), listOf(app.call("ReplySelectableText", "isSupported"), app.call("ReplySelectableText", "supportsInlineSelection")))
    val view = screen.mount("ReplySelectableTextView", props + ("activateAt" to mapOf("x" to 10.0, "y" to 5.0, "start" to 0.0, "end" to 5.0)))
    // Activation is not applied at mount, so 100 ms of simulated time passes before the TextView
    // is read.
    app.passTime(100)
    val text = view.getChildAt(0) as TextView
    assertEquals(Color.parseColor("#112233"), text.currentTextColor)
    // The highlight keeps the RGB of selectionColor #0080FF with alpha 0x55.
    assertEquals(0x550080FF, text.highlightColor)
    assertEquals(listOf("First sentence here. Second one follows.", 0, 5), listOf(text.text.toString(), text.selectionStart, text.selectionEnd))
    assertEquals("chose Ask", screen.choose("Ask"))
    // Choosing Ask sends the selected range 0–5, "First", as the memo text.
    assertEquals("ReplySelectableTextView.onAskMemo {\"text\":\"First\"}", app.events.first())
  }

  @Test
  fun activationOutsideTheTextDismisses() {
    // A range of 50–60 lies past the 40-character text, so the view dismisses instead of
    // selecting.
    screen.mount("ReplySelectableTextView", props + ("activateAt" to mapOf("x" to 10.0, "y" to 5.0, "start" to 50.0, "end" to 60.0)))
    app.passTime(100)
    assertEquals(listOf("ReplySelectableTextView.onDismiss {}"), app.events)
    // Dismissal also leaves no menu showing.
    assertNull(screen.menu)
  }

  @Test
  fun longPressSelectsAWordAcrossParagraphs() {
    val view = screen.mount(
      "InlineReplySelectionView",
      mapOf("selectionGroup" to "chat", "copyTitle" to "Copy", "askTitle" to "Ask", "selectAllTitle" to "All", "selectionColor" to "#3366FF"),
      listOf("Hello brave world", "Second paragraph"),
    )
    val first = view.getChildAt(0) as TextView
    // A long press near the left edge of the first paragraph selects its first word, "Hello".
    screen.longPress(1f, first.height / 2f)
    assertEquals("chose Copy", screen.choose("Copy"))
    assertEquals("Hello", app.application.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    // Choosing Copy also closes the menu.
    assertNull(screen.menu)

    screen.longPress(1f, first.height / 2f)
    screen.choose("All")
    screen.choose("Ask")
    // Select All spans both paragraphs, which are joined with a blank line in the memo text.
    assertEquals("InlineReplySelectionView.onAskMemo {\"text\":\"Hello brave world\\n\\nSecond paragraph\"}", app.events.single())

    screen.longPress(1f, first.height / 2f)
    // A tap near the bottom of the view, away from the selection, closes the menu.
    screen.tap(5f, view.height - 5f)
    assertNull(screen.menu)
  }
}
