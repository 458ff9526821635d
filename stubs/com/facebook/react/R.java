// Stand-in for React Native's R: the tag key under which a view keeps its nativeID
// (pinned in src/main/res/values/public.xml).
package com.facebook.react;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int view_tag_native_id = 0x7f0a0200;
  }
}
