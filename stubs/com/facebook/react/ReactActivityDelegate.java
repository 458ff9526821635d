// Stand-in for React Native's ReactActivityDelegate: hosts the main component in the activity's
// root view (there is no JavaScript here, so the root stays an empty frame for native views).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected Activity getPlainActivity() {
    return mActivity;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      mActivity.setContentView(new FrameLayout(mActivity));
    }
  }

  public void onResume() {}

  public void onPause() {}

  public void onDestroy() {}

  /** True when JavaScript handled the back press; no JavaScript runs here. */
  public boolean onBackPressed() {
    return false;
  }
}
