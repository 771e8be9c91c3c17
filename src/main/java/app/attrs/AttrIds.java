/*
 * Holds five constant int arrays of attribute ids with no behaviour of their own; only the array
 * references are final, so the elements can still be reassigned by any code that reaches them.
 */
package app.attrs;

/**
 * Attribute resource ids, grouped into sets.
 */
final public class AttrIds {
    public static final int[] attrSetA = {
            2130968674,
            2130968930,
            2130969256
    };

    public static final int[] attrSetB = {
            2130968645,
            2130969028,
            2130969030,
            2130969404,
            2130969537,
            2130969539,
            2130969543,
            2130969544,
            2130969545,
            2130969672,
            2130969681,
            2130969682
    };

    public static final int[] attrSetC = {
            2130968887,
            2130969120
    };

    public static final int[] attrSetD = {
            2130968673,
            2130968939,
            2130969381
    };

    /**
     * Holds a single id, kept as an array so it can be passed wherever an id array is expected.
     */
    public static final int[] attrSetE = {
            2130969118
    };
}
