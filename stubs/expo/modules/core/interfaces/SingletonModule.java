// Stand-in for Expo modules core's SingletonModule: a named process-wide module.
package expo.modules.core.interfaces;

public interface SingletonModule {
  String getName();
}
