package jp.Zenvidor.ExtraVolumeSimple;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
