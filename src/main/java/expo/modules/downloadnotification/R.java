package expo.modules.downloadnotification;

public final class R {
    private R() {}
}
