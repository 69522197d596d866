/*
 * Numbers the data-binding variables _all, bleModel and dataConst as ids 0, 1 and 2.
 */
package com.melribex.bringota;

public class BR {
  public static final int _all = 0;

  public static final int bleModel = 1;

  public static final int dataConst = 2;
}
