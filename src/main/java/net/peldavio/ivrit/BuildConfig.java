package net.peldavio.ivrit;

/** Build constants; this is a debug build. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = true;
}
