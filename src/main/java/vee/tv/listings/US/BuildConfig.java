package vee.tv.listings.US;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
