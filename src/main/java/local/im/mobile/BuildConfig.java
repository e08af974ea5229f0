package local.im.mobile;

final class BuildConfig {
    static final String ORIGIN = "https://app.example";
    static final int HOST_REVISION = 24;
    static final String ASSET_VERSION = "8f6d18eb56eab8";
}
