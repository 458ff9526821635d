package expo.modules.peergine;

public final class R {
    private R() {}
}
