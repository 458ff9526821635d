package com.syvero.claw.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The app's start outside a device: runs [LauncherSession] in Robolectric's sandbox, where it
 * starts MainApplication and MainActivity and plays the JavaScript caller. Commands come from the
 * arguments (one command, or several joined by " ; "), or from standard input, one per line.
 */
object Launcher {
  const val ARGS_PROPERTY = "claw.launcher.args"

  @JvmStatic
  fun main(args: Array<String>) {
    // System properties are shared with the sandbox, whose class loader reloads these classes.
    System.setProperty(ARGS_PROPERTY, args.joinToString(" "))
    val result = JUnitCore().run(LauncherSession::class.java)
    result.failures.forEach { System.err.println("launcher failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}
