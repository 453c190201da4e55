/*
 * Declares one public integer constant, _all, set to zero, and nothing else.
 */
package com.zendavel.qvr;

public class BR {
  public static final int _all = 0;
}
