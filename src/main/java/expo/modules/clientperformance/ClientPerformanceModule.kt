/*
 * Exposes an async snapshot call that returns one map of process metrics: a platform tag, a
 * monotonic timestamp, process PSS, used Java heap and process CPU time. Each metric that throws
 * or reads out of range is left out of the map, and a reason code is added to unavailableReasons
 * instead, so callers must check for keys rather than expect every field.
 */
package expo.modules.clientperformance

import android.os.Debug
import android.os.Process
import android.os.SystemClock
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ClientPerformanceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ClientPerformance")

    AsyncFunction("snapshot") {
      val unavailable = mutableListOf<String>()
      val map = mutableMapOf<String, Any>()

      map["platform"] = "android"
      // elapsedRealtime counts milliseconds since boot, including deep sleep, so differences
      // between snapshots are unaffected by wall-clock changes.
      map["monotonicTimeMs"] = SystemClock.elapsedRealtime().toDouble()

      try {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in kilobytes, so 51200 kB becomes 52428800 bytes; a zero total is treated as
        // unreadable.
        val processPssBytes = memoryInfo.totalPss * 1024L
        if (processPssBytes > 0L) {
          map["processPssBytes"] = processPssBytes.toDouble()
        } else {
          unavailable.add("process_pss_unavailable")
        }
      } catch (_: Throwable) {
        unavailable.add("process_pss_unavailable")
      }

      try {
        val runtime = Runtime.getRuntime()
        // Used heap is the currently allocated heap minus its free part, not the maximum heap.
        val javaHeapUsedBytes = runtime.totalMemory() - runtime.freeMemory()
        if (javaHeapUsedBytes >= 0L) {
          map["javaHeapUsedBytes"] = javaHeapUsedBytes.toDouble()
        } else {
          unavailable.add("java_heap_unavailable")
        }
      } catch (_: Throwable) {
        unavailable.add("java_heap_unavailable")
      }

      val cpuTimeMs = Process.getElapsedCpuTime()
      if (cpuTimeMs >= 0L) {
        map["processCpuTimeMs"] = cpuTimeMs.toDouble()
      } else {
        unavailable.add("process_cpu_unavailable")
      }

      // The reasons list is always present, and it is empty when every metric was read.
      map["unavailableReasons"] = unavailable
      map
    }
  }
}
