/*
 * Two compile-time int constants, copied into each class that uses them when that class compiles.
 */
package app.res;

public final class LayoutIds {
  public static final int layoutA = 0x7f0b0002;
  
  public static final int layoutB = 0x7f0b0017;
}
