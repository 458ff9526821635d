/*
 * Registers a native module that gives JavaScript two capability checks and two views. Each Prop
 * handler copies the incoming value onto the matching view field. The first view applies its
 * fields together after each batch of prop updates. The second view receives its selection color
 * already converted to an Android color int.
 */
package expo.modules.replyselectabletext

import android.graphics.Color
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ReplySelectableTextModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ReplySelectableText")

    // Both capability checks return true without any runtime test.
    Function("isSupported") { true }
    Function("supportsInlineSelection") { true }

    View(ReplySelectableTextView::class) {
      UseCSSProps()

      Events(
        "onAskMemo",
        "onDismiss"
      )

      Prop("text") { view: ReplySelectableTextView, value: String ->
        view.replyText = value
      }

      Prop("fontSize") { view: ReplySelectableTextView, value: Float ->
        view.replyFontSize = value
      }

      Prop("lineHeight") { view: ReplySelectableTextView, value: Float ->
        view.replyLineHeight = value
      }

      // Colors for this view are passed on as raw strings, leaving their conversion to the view.
      Prop("textColor") { view: ReplySelectableTextView, value: String ->
        view.replyTextColor = value
      }

      Prop("selectionColor") { view: ReplySelectableTextView, value: String ->
        view.replySelectionColor = value
      }

      Prop("askTitle") { view: ReplySelectableTextView, value: String ->
        view.askTitle = value
      }

      Prop("selectAllTitle") { view: ReplySelectableTextView, value: String ->
        view.selectAllTitle = value
      }

      // A null activation point from JavaScript is forwarded unchanged to the view.
      Prop("activateAt") { view: ReplySelectableTextView, activationPoint: ActivationPoint? ->
        view.setActivationPoint(activationPoint)
      }

      // Runs after a batch of prop changes, so applyProps sees every field set in that batch
      // together.
      OnViewDidUpdateProps { view ->
        view.applyProps()
      }
    }

    View(InlineReplySelectionView::class) {
      UseCSSProps()

      Name("InlineReplySelectionView")

      Events("onAskMemo")

      Prop("selectionGroup") { view: InlineReplySelectionView, value: String ->
        view.selectionGroup = value
      }

      Prop("copyTitle") { view: InlineReplySelectionView, value: String ->
        view.copyTitle = value
      }

      Prop("askTitle") { view: InlineReplySelectionView, value: String ->
        view.askTitle = value
      }

      Prop("selectAllTitle") { view: InlineReplySelectionView, value: String ->
        view.selectAllTitle = value
      }

      // Color.parseColor turns "#FF0000" into 0xFFFF0000 and throws IllegalArgumentException for
      // an unrecognized string.
      Prop("selectionColor") { view: InlineReplySelectionView, value: String ->
        view.selectionColor = Color.parseColor(value)
      }
    }
  }
}
