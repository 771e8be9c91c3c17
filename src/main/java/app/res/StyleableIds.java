/*
 * Holds int arrays of ids and int index constants, all public, static and final, plus a public
 * no-argument constructor and no methods. Within every array the values ascend, and they fall into
 * two ranges: a lower one below 16845000 and an upper one above 2130968000, so any lower-range
 * values come first. The index constants are plain ints that the compiler links to no array, so
 * nothing here checks that an index fits the array it is used with; the comments below give array
 * lengths for that check. The int constants are compile-time constants copied into the classes
 * that use them, while the arrays are created when the class is initialised.
 */
package app.res;

public final class StyleableIds {
  /**
   * Eight entries, so indexes 0 to 7 are valid; reading index 8 or more, for example attrE3 = 9,
   * throws ArrayIndexOutOfBoundsException. The final modifier fixes only the reference, so writing
   * an element changes it for every class that reads this field, and the same holds for each array
   * below.
   */
  public static final int[] attrIdsA = new int[] { 
      16842964, 16843919, 16844096, 2130968960, 2130968982, 2130969231, 2130969232, 2130969534 };
  
  /**
   * attrA through attrG rise by one from 5 to 11; attrI then starts again at 0 and attrJ through
   * attrZ rise by one to 17, so a constant's value cannot be read off its letter alone.
   */
  public static final int attrA = 5;
  
  public static final int attrA0 = 2;
  
  public static final int attrA2 = 7;
  
  public static final int attrA3 = 5;
  
  /**
   * The 4-suffixed letters rise by one from here to attrZ4 = 39 and continue as attrLcA5 = 40
   * through attrLcM5 = 52; values of 42 and above are in range only for attrIdsL4, the one array
   * here with more than 42 entries.
   */
  public static final int attrA4 = 14;
  
  public static final int attrB = 6;
  
  public static final int attrB0 = 3;
  
  public static final int attrB1 = 0;
  
  public static final int attrB2 = 8;
  
  public static final int attrB3 = 6;
  
  public static final int attrB4 = 15;
  
  public static final int attrC = 7;
  
  public static final int attrC0 = 4;
  
  public static final int attrC2 = 9;
  
  public static final int attrC3 = 7;
  
  public static final int attrC4 = 16;
  
  public static final int attrD = 8;
  
  public static final int attrD0 = 5;
  
  public static final int attrD1 = 0;
  
  public static final int attrD3 = 8;
  
  public static final int attrD4 = 17;
  
  public static final int attrE = 9;
  
  public static final int attrE0 = 6;
  
  public static final int attrE1 = 1;
  
  public static final int attrE2 = 0;
  
  public static final int attrE3 = 9;
  
  public static final int attrE4 = 18;
  
  /**
   * Valid indexes are only 0 and 1, so any index constant of 2 or more is out of range for it.
   */
  public static final int[] attrIdsE1 = new int[] { 2130969164, 2130969165 };
  
  public static final int attrF = 10;
  
  public static final int attrF2 = 1;
  
  public static final int attrF3 = 10;
  
  public static final int attrF4 = 19;
  
  /**
   * attrIdsF0 has two entries and attrIdsF1 and attrIdsF2 three each, so their valid indexes stop
   * at 1 and 2.
   */
  public static final int[] attrIdsF0 = new int[] { 2130968809, 2130968812 };
  
  public static final int[] attrIdsF1 = new int[] { 16843017, 16843264, 2130969072 };
  
  /**
   * Its last two values, 2130969468 and 2130969488, also appear in attrIdsX0, but these are
   * separate arrays, so a change to one is not seen in the other.
   */
  public static final int[] attrIdsF2 = new int[] { 2130968774, 2130969468, 2130969488 };
  
  public static final int attrG = 11;
  
  /**
   * Holds the same two values as attrIdsD2, yet each new int[] makes its own array, so the two
   * fields are different objects and == between them is false.
   */
  public static final int[] attrIdsG2 = new int[] { 2130968705, 2130969717 };
  
  public static final int attrG0 = 0;
  
  public static final int attrG1 = 0;
  
  public static final int attrG3 = 11;
  
  public static final int attrG4 = 20;
  
  /**
   * 42 entries, indexes 0 to 41; along with attrIdsK1 and attrIdsL4 it is one of only three arrays
   * here long enough for index constants from 28 to 36, such as attrLcT1.
   */
  public static final int[] attrIdsH = new int[] { 
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968776, 
      2130968777, 2130968780, 2130968781, 2130968783, 2130968784, 2130968785, 2130968787, 2130968788, 
      2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968798, 2130968799, 2130968800, 
      2130968802, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 
      2130968973, 2130969087, 2130969099, 2130969103, 2130969450, 2130969470, 2130969473, 2130969480, 
      2130969646, 2130969650 };
  
  /**
   * Its first value, 2130968662, is the single entry of attrIdsA1.
   */
  public static final int[] attrIdsH1 = new int[] { 2130968662, 2130968663 };
  
  public static final int attrH0 = 1;
  
  public static final int attrH1 = 1;
  
  public static final int attrH2 = 0;
  
  public static final int attrH3 = 12;
  
  public static final int attrH4 = 21;
  
  /**
   * Its middle value, at index 1, is the single entry of attrIdsW2.
   */
  public static final int[] attrIdsI0 = new int[] { 2130968810, 2130969280, 2130969469 };
  
  public static final int attrI = 0;
  
  public static final int attrI1 = 2;
  
  public static final int attrI2 = 1;
  
  public static final int attrI3 = 13;
  
  public static final int attrI4 = 22;
  
  public static final int[] attrIdsJ = new int[] { 2130969228, 2130969229 };
  
  /**
   * Single entry, so 0 is the only valid index.
   */
  public static final int[] attrIdsJ1 = new int[] { 16843296 };
  
  /**
   * Ten entries, indexes 0 to 9; the first comes from the lower range and the other nine from the
   * upper range, which ascending order puts after it.
   */
  public static final int[] attrIdsJ2 = new int[] { 
      16843277, 2130968920, 2130968921, 2130968922, 2130968923, 2130969370, 2130969440, 2130969745, 
      2130969746, 2130969747 };
  
  /**
   * These two values also sit next to each other, in the same order, inside attrIdsH, attrIdsK1,
   * attrIdsL1, attrIdsL4 and attrIdsU.
   */
  public static final int[] attrIdsJ2b = new int[] { 2130969470, 2130969473 };
  
  public static final int attrJ = 1;
  
  public static final int[] attrIdsJ4 = new int[] { 2130969647 };
  
  public static final int attrJ0 = 0;
  
  public static final int attrJ3 = 14;
  
  public static final int attrJ4 = 23;
  
  /**
   * 37 entries, indexes 0 to 36; attrLcZ1 = 36 is the highest index it accepts, and attrLcT1 = 28
   * also fits.
   */
  public static final int[] attrIdsK1 = new int[] { 
      16842766, 2130968653, 2130968654, 2130968675, 2130968960, 2130968973, 2130968998, 2130968999, 
      2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 
      2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 
      2130969016, 2130969017, 2130969018, 2130969019, 2130969087, 2130969097, 2130969290, 2130969420, 
      2130969450, 2130969470, 2130969473, 2130969480, 2130969716 };
  
  /**
   * 21 entries, indexes 0 to 20, so attrLcE2 = 20 fits but any larger index does not.
   */
  public static final int[] attrIdsL1 = new int[] { 
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968653, 2130968654, 
      2130968896, 2130968960, 2130969098, 2130969100, 2130969101, 2130969102, 2130969104, 2130969105, 
      2130969450, 2130969470, 2130969473, 2130969536, 2130969538 };
  
  /**
   * Eight entries, indexes 0 to 7, the same length as attrIdsA.
   */
  public static final int[] attrIdsL3 = new int[] { 
      16843039, 2130968610, 2130968629, 2130968650, 2130968653, 2130968654, 2130968960, 2130969286 };
  
  /**
   * 63 entries, indexes 0 to 62; the largest index constant in the class, attrLcU5 = 62, equals
   * its last index, and values 42 to 62 fit no other array here.
   */
  public static final int[] attrIdsL4 = new int[] { 
      16842766, 16842906, 16843088, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 
      2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968902, 2130968903, 
      2130968904, 2130968905, 2130968906, 2130968907, 2130968965, 2130968966, 2130968967, 2130968968, 
      2130968969, 2130968970, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 
      2130968980, 2130968983, 2130969082, 2130969083, 2130969084, 2130969085, 2130969090, 2130969091, 
      2130969092, 2130969093, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969408, 
      2130969409, 2130969410, 2130969416, 2130969417, 2130969418, 2130969470, 2130969473, 2130969522, 
      2130969523, 2130969524, 2130969525, 2130969526, 2130969549, 2130969550, 2130969551 };
  
  /**
   * Seven entries, indexes 0 to 6.
   */
  public static final int[] attrIdsM = new int[] { 2130968644, 2130968655, 2130968657, 2130969096, 2130969288, 2130969371, 2130969719 };
  
  /**
   * 17 entries, indexes 0 to 16.
   */
  public static final int[] attrIdsM0 = new int[] { 
      2130968824, 2130968825, 2130968886, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 
      2130968989, 2130968990, 2130969291, 2130969455, 2130969457, 2130969535, 2130969671, 2130969673, 
      2130969686 };
  
  /**
   * Differs from attrIdsQ2 only in its first value; the last two entries are the same in both.
   */
  public static final int[] attrIdsM2 = new int[] { 16843958, 16844159, 2130969234 };
  
  public static final int attrK = 2;
  
  public static final int attrK0 = 1;
  
  public static final int attrK1 = 0;
  
  public static final int attrK2 = 0;
  
  public static final int attrK3 = 15;
  
  public static final int attrK4 = 24;
  
  public static final int attrL = 3;
  
  public static final int attrL0 = 2;
  
  public static final int attrL2 = 1;
  
  public static final int attrL3 = 16;
  
  public static final int attrL4 = 25;
  
  public static final int attrM = 4;
  
  public static final int attrM1 = 0;
  
  public static final int attrM3 = 17;
  
  public static final int attrM4 = 26;
  
  public static final int attrN = 5;
  
  public static final int attrN0 = 0;
  
  public static final int attrN1 = 1;
  
  public static final int attrN2 = 0;
  
  public static final int attrN3 = 18;
  
  public static final int attrN4 = 27;
  
  public static final int attrO = 6;
  
  public static final int attrO0 = 1;
  
  public static final int attrO1 = 2;
  
  public static final int attrO2 = 1;
  
  public static final int attrO3 = 19;
  
  public static final int attrO4 = 28;
  
  public static final int attrP = 7;
  
  public static final int attrP0 = 2;
  
  public static final int attrP1 = 3;
  
  public static final int attrP2 = 2;
  
  public static final int attrP3 = 20;
  
  public static final int attrP4 = 29;
  
  public static final int attrQ = 8;
  
  /**
   * Its first value matches the first entry of attrIdsH and of attrIdsV5.
   */
  public static final int[] attrIdsQ2 = new int[] { 16842804, 16844159, 2130969234 };
  
  public static final int attrQ0 = 3;
  
  public static final int attrQ1 = 4;
  
  public static final int attrQ3 = 21;
  
  public static final int attrQ4 = 30;
  
  public static final int attrR = 9;
  
  public static final int attrR0 = 4;
  
  public static final int attrR1 = 5;
  
  public static final int attrR2 = 0;
  
  public static final int attrR3 = 22;
  
  public static final int attrR4 = 31;
  
  public static final int attrS = 10;
  
  public static final int attrS0 = 5;
  
  public static final int attrS1 = 6;
  
  public static final int attrS2 = 1;
  
  public static final int attrS3 = 23;
  
  /**
   * Ten entries, indexes 0 to 9: four from the lower range, then six from the upper.
   */
  public static final int[] attrIdsS2 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969125, 2130969134, 2130969135, 2130969142, 2130969143, 2130969147 };
  
  public static final int attrS4 = 32;
  
  public static final int attrT = 11;
  
  public static final int attrT0 = 6;
  
  public static final int attrT1 = 7;
  
  public static final int attrT2 = 2;
  
  public static final int attrT3 = 24;
  
  public static final int attrT4 = 33;
  
  public static final int attrU = 12;
  
  public static final int[] attrIdsU2 = new int[] { 2130969365 };
  
  /**
   * 26 entries, indexes 0 to 25, all from the upper range.
   */
  public static final int[] attrIdsU3 = new int[] { 
      2130969568, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 
      2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 
      2130969584, 2130969585, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969592, 
      2130969593, 2130969594 };
  
  public static final int attrU0 = 7;
  
  public static final int attrU1 = 8;
  
  public static final int attrU3 = 25;
  
  public static final int attrU4 = 34;
  
  public static final int attrV = 13;
  
  public static final int attrV0 = 8;
  
  public static final int attrV1 = 9;
  
  public static final int attrV2 = 0;
  
  public static final int attrV4 = 35;
  
  public static final int attrW = 14;
  
  public static final int[] attrIdsW2 = new int[] { 2130969280 };
  
  public static final int attrW0 = 9;
  
  public static final int attrW1 = 10;
  
  public static final int attrW3 = 0;
  
  public static final int attrW4 = 36;
  
  public static final int attrX = 15;
  
  public static final int attrX0 = 10;
  
  public static final int attrX1 = 11;
  
  public static final int attrX2 = 0;
  
  public static final int attrX3 = 1;
  
  /**
   * Seven entries, indexes 0 to 6, all from the upper range.
   */
  public static final int[] attrIdsX0 = new int[] { 2130968775, 2130968794, 2130968795, 2130968796, 2130969468, 2130969487, 2130969488 };
  
  public static final int attrX4 = 37;
  
  public static final int attrY = 16;
  
  public static final int[] attrIdsY2 = new int[] { 2130968669 };
  
  public static final int attrY0 = 11;
  
  public static final int attrY1 = 12;
  
  public static final int attrY3 = 2;
  
  public static final int attrY4 = 38;
  
  public static final int attrZ = 17;
  
  public static final int[] attrIdsA1 = new int[] { 2130968662 };
  
  public static final int attrZ0 = 12;
  
  public static final int attrZ1 = 13;
  
  public static final int attrZ2 = 0;
  
  public static final int attrZ3 = 3;
  
  /**
   * Ten entries, indexes 0 to 9.
   */
  public static final int[] attrIdsA3 = new int[] { 
      2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968897, 2130968898, 2130968899, 
      2130968900, 2130968901 };
  
  public static final int attrZ4 = 39;
  
  public static final int[] attrIdsC1 = new int[] { 2130969141, 2130969236 };
  
  /**
   * attrLcA0 to attrLcT0 rise by one from 18 to 37, then attrLcU0 to attrLcW0 take 39 to 41, and
   * attrLcY0 and attrLcZ0 start again at 0 and 1.
   */
  public static final int attrLcA0 = 18;
  
  public static final int attrLcA1 = 13;
  
  public static final int attrLcA2 = 14;
  
  public static final int attrLcA4 = 4;
  
  public static final int attrLcA5 = 40;
  
  /**
   * Equal in content to attrIdsG2, so Arrays.equals on the two returns true even though they are
   * different objects.
   */
  public static final int[] attrIdsD2 = new int[] { 2130968705, 2130969717 };
  
  public static final int attrLcB = 0;
  
  public static final int attrLcB0 = 19;
  
  public static final int attrLcB1 = 14;
  
  public static final int attrLcB2 = 15;
  
  public static final int attrLcB3 = 0;
  
  public static final int attrLcB4 = 5;
  
  public static final int attrLcB5 = 41;
  
  public static final int attrLcC = 1;
  
  public static final int attrLcC0 = 20;
  
  public static final int attrLcC1 = 15;
  
  public static final int attrLcC2 = 16;
  
  public static final int attrLcC3 = 1;
  
  public static final int attrLcC4 = 6;
  
  public static final int attrLcC5 = 42;
  
  public static final int attrLcD = 2;
  
  public static final int attrLcD0 = 21;
  
  public static final int attrLcD1 = 16;
  
  /**
   * Jumps from attrLcC2 = 16 to 19; an index of 19 needs at least 20 entries, which only attrIdsH,
   * attrIdsK1, attrIdsL1, attrIdsL4 and attrIdsU3 have.
   */
  public static final int attrLcD2 = 19;
  
  public static final int attrLcD3 = 2;
  
  public static final int attrLcD4 = 7;
  
  public static final int attrLcD5 = 43;
  
  public static final int attrLcE = 3;
  
  public static final int attrLcE0 = 22;
  
  public static final int attrLcE2 = 20;
  
  public static final int attrLcE3 = 3;
  
  public static final int attrLcE4 = 8;
  
  public static final int attrLcE5 = 44;
  
  public static final int attrLcF = 4;
  
  public static final int attrLcF0 = 23;
  
  public static final int attrLcF1 = 0;
  
  public static final int attrLcF3 = 4;
  
  public static final int attrLcF4 = 9;
  
  public static final int attrLcF5 = 45;
  
  public static final int attrLcG = 5;
  
  public static final int attrLcG0 = 24;
  
  public static final int attrLcG1 = 1;
  
  public static final int attrLcG2 = 0;
  
  public static final int attrLcG3 = 5;
  
  public static final int attrLcG4 = 10;
  
  public static final int attrLcG5 = 46;
  
  public static final int attrLcH = 6;
  
  public static final int attrLcH0 = 25;
  
  public static final int attrLcH2 = 1;
  
  public static final int attrLcH3 = 6;
  
  public static final int attrLcH4 = 12;
  
  public static final int attrLcH5 = 47;
  
  public static final int attrLcI = 7;
  
  public static final int attrLcI0 = 26;
  
  public static final int attrLcI1 = 0;
  
  public static final int attrLcI2 = 2;
  
  public static final int attrLcI3 = 7;
  
  /**
   * An index of 14 needs at least 15 entries: here attrIdsH, attrIdsK1, attrIdsL1, attrIdsL4,
   * attrIdsM0, attrIdsU3 and attrIdsV3.
   */
  public static final int attrLcI4 = 14;
  
  public static final int attrLcI5 = 48;
  
  public static final int attrLcJ0 = 27;
  
  public static final int attrLcJ1 = 1;
  
  public static final int attrLcJ3 = 8;
  
  public static final int attrLcJ5 = 49;
  
  public static final int attrLcK = 0;
  
  public static final int attrLcK0 = 28;
  
  public static final int attrLcK2 = 1;
  
  public static final int attrLcK3 = 9;
  
  public static final int attrLcK4 = 0;
  
  public static final int attrLcK5 = 50;
  
  public static final int attrLcL = 1;
  
  public static final int attrLcL0 = 29;
  
  public static final int attrLcL1 = 0;
  
  public static final int attrLcL2 = 2;
  
  public static final int attrLcL5 = 51;
  
  public static final int attrLcM0 = 30;
  
  public static final int attrLcM1 = 1;
  
  public static final int attrLcM2 = 3;
  
  public static final int attrLcM3 = 0;
  
  public static final int attrLcM4 = 0;
  
  public static final int attrLcM5 = 52;
  
  public static final int attrLcN = 0;
  
  public static final int attrLcN0 = 31;
  
  public static final int attrLcN1 = 2;
  
  public static final int attrLcN2 = 4;
  
  public static final int attrLcN3 = 1;
  
  public static final int attrLcN4 = 1;
  
  /**
   * After attrLcM5 = 52, this 5-suffixed series resumes at 55 and rises by one to attrLcU5 = 62;
   * indexes this high fit only attrIdsL4.
   */
  public static final int attrLcN5 = 55;
  
  public static final int attrLcO = 1;
  
  public static final int attrLcO0 = 32;
  
  public static final int attrLcO1 = 3;
  
  public static final int attrLcO2 = 6;
  
  public static final int attrLcO3 = 2;
  
  public static final int attrLcO4 = 2;
  
  public static final int attrLcO5 = 56;
  
  public static final int attrLcP = 2;
  
  public static final int attrLcP0 = 33;
  
  public static final int attrLcP1 = 4;
  
  public static final int attrLcP2 = 7;
  
  public static final int attrLcP3 = 3;
  
  public static final int attrLcP4 = 3;
  
  public static final int attrLcP5 = 57;
  
  public static final int attrLcQ = 3;
  
  public static final int attrLcQ0 = 34;
  
  public static final int attrLcQ1 = 5;
  
  public static final int attrLcQ2 = 8;
  
  public static final int attrLcQ3 = 4;
  
  public static final int attrLcQ4 = 4;
  
  public static final int attrLcQ5 = 58;
  
  public static final int attrLcR = 4;
  
  public static final int attrLcR0 = 35;
  
  public static final int attrLcR1 = 6;
  
  public static final int attrLcR2 = 9;
  
  public static final int attrLcR3 = 5;
  
  public static final int attrLcR4 = 5;
  
  public static final int attrLcR5 = 59;
  
  public static final int attrLcS = 5;
  
  public static final int attrLcS0 = 36;
  
  public static final int attrLcS1 = 7;
  
  public static final int attrLcS3 = 6;
  
  public static final int attrLcS4 = 6;
  
  public static final int attrLcS5 = 60;
  
  public static final int attrLcT = 6;
  
  public static final int attrLcT0 = 37;
  
  /**
   * Jumps from attrLcS1 = 7 to 28; as an index it fits only attrIdsH, attrIdsK1 and attrIdsL4, the
   * arrays with more than 28 entries.
   */
  public static final int attrLcT1 = 28;
  
  public static final int attrLcT2 = 0;
  
  public static final int attrLcT3 = 7;
  
  public static final int attrLcT4 = 7;
  
  public static final int attrLcT5 = 61;
  
  public static final int attrLcU0 = 39;
  
  public static final int attrLcU1 = 29;
  
  public static final int attrLcU2 = 1;
  
  public static final int attrLcU4 = 8;
  
  public static final int attrLcU5 = 62;
  
  public static final int attrLcV = 0;
  
  public static final int attrLcV0 = 40;
  
  public static final int attrLcV1 = 30;
  
  public static final int attrLcV2 = 2;
  
  public static final int attrLcV3 = 0;
  
  public static final int attrLcV4 = 9;
  
  public static final int attrLcW = 1;
  
  public static final int attrLcW0 = 41;
  
  public static final int attrLcW1 = 31;
  
  public static final int attrLcW2 = 3;
  
  public static final int attrLcW3 = 1;
  
  public static final int attrLcW4 = 10;
  
  /**
   * The 5-suffixed values start again here at 0, with attrLcX5 and attrLcY5 at 1 and 2.
   */
  public static final int attrLcW5 = 0;
  
  public static final int attrLcX = 2;
  
  public static final int attrLcX1 = 32;
  
  public static final int attrLcX2 = 4;
  
  public static final int attrLcX3 = 2;
  
  public static final int attrLcX4 = 11;
  
  public static final int attrLcX5 = 1;
  
  public static final int attrLcY = 3;
  
  public static final int attrLcY0 = 0;
  
  public static final int attrLcY1 = 35;
  
  public static final int attrLcY2 = 5;
  
  public static final int attrLcY3 = 3;
  
  public static final int attrLcY4 = 12;
  
  public static final int attrLcY5 = 2;
  
  public static final int attrLcZ = 4;
  
  public static final int attrLcZ0 = 1;
  
  public static final int attrLcZ1 = 36;
  
  public static final int attrLcZ2 = 6;
  
  public static final int attrLcZ3 = 4;
  
  public static final int attrLcZ4 = 13;
  
  /**
   * 16 entries, indexes 0 to 15: twelve from the lower range, then four from the upper.
   */
  public static final int[] attrIdsV3 = new int[] { 
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 
      16843107, 16843108, 16843692, 16844165, 2130969055, 2130969064, 2130969621, 2130969649 };
  
  /**
   * 13 entries, indexes 0 to 12: one lower-range value, then twelve upper-range ones.
   */
  public static final int[] attrIdsU = new int[] { 
      16843840, 2130968653, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968670, 
      2130968671, 2130968672, 2130969076, 2130969470, 2130969473 };
  
  /**
   * Declared without an initializer, so as a blank static final it must be assigned exactly once,
   * which the static block below does; without that assignment the class would not compile.
   */
  public static final int[] attrIdsV5;
  
  static {
    // Static initialisers run in textual order, so this runs after every field initializer above,
    // and attrIdsV5 is the last field filled when the class is initialised.
    attrIdsV5 = new int[] { 16842804, 2130968971, 2130968972 };
  }
  
  /**
   * Public, so instances can be made, but they carry no state: every member is static and is
   * reached through the class.
   */
  public StyleableIds() {}
}
