package expo.modules.landiscovery;

public final class R {
    private R() {}
}
