package expo.modules.replyselectabletext;

public final class R {
    private R() {}
}
