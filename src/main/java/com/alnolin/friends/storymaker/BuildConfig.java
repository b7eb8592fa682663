package com.alnolin.friends.storymaker;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
