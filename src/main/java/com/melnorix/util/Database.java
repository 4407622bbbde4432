package com.melnorix.util;

/**
 * The databases of the suite that the launcher brings up to date.
 */
public enum Database {
  ASSETDBMASTER, ASSETEMPTYDEMO;

  /**
   * Lower case, e.g. ASSETDBMASTER gives "assetdbmaster".
   */
  public String getName() {
    return name().toLowerCase();
  }
}
