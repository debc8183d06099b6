package com.cynefen.justone.xianjunforandroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
