package com.syvero.claw.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test (surefire's patterns skip it): the body of [Launcher], run in the sandbox. */
@RunWith(RobolectricTestRunner::class)
class LauncherSession {
  @Test
  fun run() {
    val raw = System.getProperty(Launcher.ARGS_PROPERTY).orEmpty()
    val commands = if (raw.isNotBlank()) raw.split(" ; ").asSequence() else generateSequence(::readLine)
    val app = AppSession()
    app.onEvent = { println("event $it") }
    println("started ${app.activity.javaClass.simpleName} hosting \"${app.delegate.mainComponentName}\"")
    for (command in commands.map(String::trim).filter(String::isNotEmpty)) {
      println("> $command")
      println(app.run(command))
    }
    app.close()
  }
}
