/*
 * String constants for two permission names, grouped in a nested permission class.
 */
package com.garvalio.tower;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String tower = "getui.permission.GetuiService.com.hhwy.tower";
    public static final java.lang.String MIPUSH_RECEIVE = "com.garvalio.tower.permission.MIPUSH_RECEIVE";
  }
}
