package com.meizu.platform;

public final class R {
  public static final class string {
    public static final int app_name=0x7f07021a;
  }
}
