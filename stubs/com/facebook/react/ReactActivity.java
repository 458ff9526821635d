// Stand-in for React Native's ReactActivity: creates its delegate and forwards the activity's
// lifecycle and back press to it.
package com.facebook.react;

import android.os.Bundle;
import androidx.activity.ComponentActivity;

/**
 * Extends ComponentActivity, unlike React Native's ReactActivity, which extends AppCompatActivity
 * and also passes new intents and activity results to its delegate.
 */
public abstract class ReactActivity extends ComponentActivity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public final ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  /** What back does when JavaScript does not handle it. */
  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
