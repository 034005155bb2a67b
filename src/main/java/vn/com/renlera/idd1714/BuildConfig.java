package vn.com.renlera.idd1714;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
