/*
 * Holds one compile-time int constant, which javac copies into every class that uses it.
 */
package app.res;

public final class IntegerIds {
  public static final int integerA = 0x7f100000;
}
