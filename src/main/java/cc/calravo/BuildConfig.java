package cc.calravo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
