package com.qualemex.app.wsgs;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
