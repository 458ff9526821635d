// Stand-in for Expo modules core's Promise (expo-modules-core is not served as a Maven artifact).
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
