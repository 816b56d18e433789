package com.telvirix.bestwifiboxgdzs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
