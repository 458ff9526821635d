/*
 * Checks the app shell that AppSession starts: the application class, the activity the splash
 * screen registers, the React component name and the module count. It also checks the Glide disk
 * cache size set at application start, and how back presses behave at two API levels. The back
 * test changes the static Build.VERSION.SDK_INT, so each value is set before the back press it
 * applies to.
 */
package com.syvero.claw.global

import android.os.Build
import com.syvero.claw.example.AppSession
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startHostsMainWithEveryModuleBehindTheSplashScreen() {
    // A fresh session starts the application and activity, so every assertion below reads state
    // left by that startup alone.
    val app = AppSession()
    assertTrue(app.application is MainApplication)
    assertSame(app.activity, SplashScreenManager.registeredActivity)
    assertEquals("main", app.delegate.mainComponentName)
    // Thirteen is the number of modules the Expo app context holds after startup; adding or
    // removing a module changes this count.
    assertEquals(13, app.appContext.modules.size)
  }

  @Test
  fun applicationStartTunesGlideDiskCacheTo1536MiB() {
    // 1536 × 1024 × 1024 = 1,610,612,736, so the expected reply is "disk cache 1610612736 bytes".
    assertEquals("disk cache ${1536L * 1024 * 1024} bytes", AppSession().run("glide-cache"))
  }

  @Test
  fun backOnApi30MovesTheTaskBackAndOn35Finishes() {
    val app = AppSession()
    // The SDK level is read when back is handled, so it must be set before run("back"); at 30 the
    // task is moved back and the activity stays alive.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      app.run("back")
      assertFalse(app.activity.isFinishing)
    } finally {
      // The finally block puts SDK_INT at 35 even if the first check fails, and the second back
      // press below relies on that value.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    app.run("back")
    assertTrue(app.activity.isFinishing)
  }
}
