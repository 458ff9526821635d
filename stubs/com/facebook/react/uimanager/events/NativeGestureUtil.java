// Stand-in for React Native's NativeGestureUtil: tells the JS responder that a native view took or
// released the gesture. There is no JS responder here; the views' parents stop intercepting.
package com.facebook.react.uimanager.events;

import android.view.MotionEvent;
import android.view.View;

public class NativeGestureUtil {
  public static void notifyNativeGestureStarted(View view, MotionEvent event) {
    if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
  }

  public static void notifyNativeGestureEnded(View view, MotionEvent event) {
    if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(false);
  }
}
