package expo.modules.onboardingrealtimeaudio;

public final class R {
    private R() {}
}
