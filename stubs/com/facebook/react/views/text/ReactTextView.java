// Stand-in for React Native's ReactTextView: a TextView that keeps its nativeID as a tag.
package com.facebook.react.views.text;

import android.content.Context;
import android.widget.TextView;
import com.facebook.react.R;

public class ReactTextView extends TextView {
  public ReactTextView(Context context) {
    super(context);
  }

  public void setNativeId(String nativeId) {
    setTag(R.id.view_tag_native_id, nativeId);
  }
}
