package net.torrario.avg.sinclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
