package expo.modules.maplocation;

public final class R {
    private R() {}
}
