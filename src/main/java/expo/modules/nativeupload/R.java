package expo.modules.nativeupload;

public final class R {
    private R() {}
}
