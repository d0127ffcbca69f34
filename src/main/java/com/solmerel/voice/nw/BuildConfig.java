package com.solmerel.voice.nw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.SEA.AutoTunerForSingingVoiceChangerApp.Sound.Effects";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comSEAAutoTunerforSingingVoiceChangerApp";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
}
