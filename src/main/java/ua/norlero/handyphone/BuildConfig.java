package ua.norlero.handyphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
