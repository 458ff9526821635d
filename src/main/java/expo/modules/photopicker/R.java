package expo.modules.photopicker;

public final class R {
    private R() {}
}
