/*
 * Holds fixed integer tables as static members of one class: int arrays named ATTR_SET_n, and int
 * constants named ATTR_SET_n_INDEX_k whose value is always k. A reader takes an array and uses a
 * constant with the same set number to read one entry. A constant from one set means nothing
 * against another set's array, because the same value often sits at different positions in
 * different sets. No method is declared. The arrays are built once, when the class is initialised,
 * and every reader gets the same instances. Every array with two or more entries lists its values
 * in strictly rising order, with no value repeated inside it.
 */
package app.ui.attrs;

@SuppressWarnings("unused")
public abstract class ThemeAttributeIds {

    // Each ATTR_SET_n_INDEX_k is the position of an attribute inside the array ATTR_SET_n below.
    public static final int ATTR_SET_20_INDEX_0 = 0;
    /**
     * Each index constant is a compile-time constant, so javac copies its value into every class
     * that reads it, and changing one means recompiling those readers. The arrays below are built
     * at class initialisation, so a change to them reaches readers without that step. For this
     * group, ATTR_SET_20 has 22 entries and constants 0 to 21 cover all of them, so
     * ATTR_SET_20[ATTR_SET_20_INDEX_15] reads 2130969176.
     */
    public static final int ATTR_SET_20_INDEX_1 = 1;
    public static final int ATTR_SET_20_INDEX_2 = 2;
    public static final int ATTR_SET_20_INDEX_3 = 3;
    public static final int ATTR_SET_20_INDEX_4 = 4;
    public static final int ATTR_SET_20_INDEX_5 = 5;
    public static final int ATTR_SET_20_INDEX_6 = 6;
    public static final int ATTR_SET_20_INDEX_7 = 7;
    public static final int ATTR_SET_20_INDEX_8 = 8;
    public static final int ATTR_SET_20_INDEX_9 = 9;
    public static final int ATTR_SET_20_INDEX_10 = 10;
    public static final int ATTR_SET_20_INDEX_11 = 11;
    public static final int ATTR_SET_20_INDEX_12 = 12;
    public static final int ATTR_SET_20_INDEX_13 = 13;
    public static final int ATTR_SET_20_INDEX_14 = 14;
    public static final int ATTR_SET_20_INDEX_15 = 15;
    public static final int ATTR_SET_20_INDEX_16 = 16;
    public static final int ATTR_SET_20_INDEX_17 = 17;
    public static final int ATTR_SET_20_INDEX_18 = 18;
    public static final int ATTR_SET_20_INDEX_19 = 19;
    /**
     * The highest valid index for ATTR_SET_20, since 22 entries give positions 0 to 21; it reads
     * 2130969884. Inserting a value into ATTR_SET_20 shifts every later entry up by one, so each
     * constant at or past the insertion point would then read its lower neighbour's old slot
     * unless it is raised in step.
     */
    public static final int ATTR_SET_20_INDEX_20 = 20;
    public static final int ATTR_SET_20_INDEX_21 = 21;
    /**
     * ATTR_SET_24 has 24 entries, but constants exist only for positions 0 to 21 and for 23.
     * Position 22 holds 2130969601 and has no name here, so a reader that needs it must use the
     * literal 22. ATTR_SET_24_INDEX_3 reads 2130968663, a value that ATTR_SET_49, ATTR_SET_74 and
     * ATTR_SET_120 hold at positions 1, 6 and 4.
     */
    public static final int ATTR_SET_24_INDEX_0 = 0;
    public static final int ATTR_SET_24_INDEX_1 = 1;
    public static final int ATTR_SET_24_INDEX_2 = 2;
    public static final int ATTR_SET_24_INDEX_3 = 3;
    public static final int ATTR_SET_24_INDEX_4 = 4;
    public static final int ATTR_SET_24_INDEX_5 = 5;
    public static final int ATTR_SET_24_INDEX_6 = 6;
    public static final int ATTR_SET_24_INDEX_7 = 7;
    public static final int ATTR_SET_24_INDEX_8 = 8;
    public static final int ATTR_SET_24_INDEX_9 = 9;
    public static final int ATTR_SET_24_INDEX_10 = 10;
    public static final int ATTR_SET_24_INDEX_11 = 11;
    public static final int ATTR_SET_24_INDEX_12 = 12;
    public static final int ATTR_SET_24_INDEX_13 = 13;
    public static final int ATTR_SET_24_INDEX_14 = 14;
    public static final int ATTR_SET_24_INDEX_15 = 15;
    public static final int ATTR_SET_24_INDEX_16 = 16;
    public static final int ATTR_SET_24_INDEX_17 = 17;
    public static final int ATTR_SET_24_INDEX_18 = 18;
    public static final int ATTR_SET_24_INDEX_19 = 19;
    public static final int ATTR_SET_24_INDEX_20 = 20;
    public static final int ATTR_SET_24_INDEX_21 = 21;
    /**
     * Jumps from 21 to 23 and marks the last valid position of ATTR_SET_24, which reads
     * 2130969605.
     */
    public static final int ATTR_SET_24_INDEX_23 = 23;
    /**
     * ATTR_SET_29 has 42 entries, positions 0 to 41. Constants cover 0 to 37 and 39 to 41;
     * position 38, which holds 2130969601, has none. The first seven entries are the values below
     * 2130968765, so ATTR_SET_29_INDEX_6 reads 16843237 and ATTR_SET_29_INDEX_7 reads 2130968765.
     */
    public static final int ATTR_SET_29_INDEX_0 = 0;
    public static final int ATTR_SET_29_INDEX_1 = 1;
    public static final int ATTR_SET_29_INDEX_2 = 2;
    public static final int ATTR_SET_29_INDEX_3 = 3;
    public static final int ATTR_SET_29_INDEX_4 = 4;
    public static final int ATTR_SET_29_INDEX_5 = 5;
    public static final int ATTR_SET_29_INDEX_6 = 6;
    public static final int ATTR_SET_29_INDEX_7 = 7;
    public static final int ATTR_SET_29_INDEX_8 = 8;
    public static final int ATTR_SET_29_INDEX_9 = 9;
    public static final int ATTR_SET_29_INDEX_10 = 10;
    public static final int ATTR_SET_29_INDEX_11 = 11;
    public static final int ATTR_SET_29_INDEX_12 = 12;
    public static final int ATTR_SET_29_INDEX_13 = 13;
    public static final int ATTR_SET_29_INDEX_14 = 14;
    public static final int ATTR_SET_29_INDEX_15 = 15;
    public static final int ATTR_SET_29_INDEX_16 = 16;
    public static final int ATTR_SET_29_INDEX_17 = 17;
    public static final int ATTR_SET_29_INDEX_18 = 18;
    public static final int ATTR_SET_29_INDEX_19 = 19;
    public static final int ATTR_SET_29_INDEX_20 = 20;
    public static final int ATTR_SET_29_INDEX_21 = 21;
    public static final int ATTR_SET_29_INDEX_22 = 22;
    public static final int ATTR_SET_29_INDEX_23 = 23;
    public static final int ATTR_SET_29_INDEX_24 = 24;
    public static final int ATTR_SET_29_INDEX_25 = 25;
    public static final int ATTR_SET_29_INDEX_26 = 26;
    public static final int ATTR_SET_29_INDEX_27 = 27;
    public static final int ATTR_SET_29_INDEX_28 = 28;
    public static final int ATTR_SET_29_INDEX_29 = 29;
    public static final int ATTR_SET_29_INDEX_30 = 30;
    public static final int ATTR_SET_29_INDEX_31 = 31;
    public static final int ATTR_SET_29_INDEX_32 = 32;
    public static final int ATTR_SET_29_INDEX_33 = 33;
    public static final int ATTR_SET_29_INDEX_34 = 34;
    public static final int ATTR_SET_29_INDEX_35 = 35;
    public static final int ATTR_SET_29_INDEX_36 = 36;
    public static final int ATTR_SET_29_INDEX_37 = 37;
    /**
     * Comes after INDEX_37, which reads 2130969593, and skips 38, so this reads 2130969610.
     * INDEX_41, two lines down, reads 2130969792, the last entry.
     */
    public static final int ATTR_SET_29_INDEX_39 = 39;
    public static final int ATTR_SET_29_INDEX_40 = 40;
    public static final int ATTR_SET_29_INDEX_41 = 41;
    /**
     * ATTR_SET_30 has seven entries, and constants 0 to 6 name each, from 2130968764 at INDEX_0 to
     * 2130969633 at INDEX_6. ATTR_SET_75 also holds 2130969590 and 2130969633, but at positions 2
     * and 3 rather than the 4 and 6 they have here.
     */
    public static final int ATTR_SET_30_INDEX_0 = 0;
    public static final int ATTR_SET_30_INDEX_1 = 1;
    public static final int ATTR_SET_30_INDEX_2 = 2;
    public static final int ATTR_SET_30_INDEX_3 = 3;
    public static final int ATTR_SET_30_INDEX_4 = 4;
    public static final int ATTR_SET_30_INDEX_5 = 5;
    public static final int ATTR_SET_30_INDEX_6 = 6;
    /**
     * ATTR_SET_32 has two entries, 2130968805 and 2130968808, so INDEX_0 and INDEX_1 are its whole
     * range; reading index 2 would throw ArrayIndexOutOfBoundsException.
     */
    public static final int ATTR_SET_32_INDEX_0 = 0;
    public static final int ATTR_SET_32_INDEX_1 = 1;
    /**
     * ATTR_SET_33 has three entries, all named. INDEX_1 reads 2130969383, which is also the only
     * value ATTR_SET_107 holds, there at position 0.
     */
    public static final int ATTR_SET_33_INDEX_0 = 0;
    public static final int ATTR_SET_33_INDEX_1 = 1;
    public static final int ATTR_SET_33_INDEX_2 = 2;
    /**
     * ATTR_SET_48 holds 2130968686 and 2130968687, and ATTR_SET_50 holds only the first of them.
     * So ATTR_SET_48_INDEX_0 and ATTR_SET_50_INDEX_0 are both 0, and each reads 2130968686 from
     * its own array.
     */
    public static final int ATTR_SET_48_INDEX_0 = 0;
    public static final int ATTR_SET_48_INDEX_1 = 1;
    /**
     * ATTR_SET_49 has 17 entries. Constants cover 0 to 12 and then 15 and 16; positions 13 and 14
     * hold 2130969593 and 2130969601 and have no names here. ATTR_SET_49_INDEX_4 reads 2130969035,
     * while ATTR_SET_74 keeps that value at position 9, so the two groups' constants cannot stand
     * in for each other.
     */
    public static final int ATTR_SET_49_INDEX_0 = 0;
    public static final int ATTR_SET_49_INDEX_1 = 1;
    public static final int ATTR_SET_49_INDEX_2 = 2;
    public static final int ATTR_SET_49_INDEX_3 = 3;
    public static final int ATTR_SET_49_INDEX_4 = 4;
    public static final int ATTR_SET_49_INDEX_5 = 5;
    public static final int ATTR_SET_49_INDEX_6 = 6;
    public static final int ATTR_SET_49_INDEX_7 = 7;
    public static final int ATTR_SET_49_INDEX_8 = 8;
    public static final int ATTR_SET_49_INDEX_9 = 9;
    public static final int ATTR_SET_49_INDEX_10 = 10;
    public static final int ATTR_SET_49_INDEX_11 = 11;
    public static final int ATTR_SET_49_INDEX_12 = 12;
    /**
     * Resumes after the unnamed 13 and 14: INDEX_15 reads 2130969610 and INDEX_16 reads
     * 2130969877, the last entry of ATTR_SET_49.
     */
    public static final int ATTR_SET_49_INDEX_15 = 15;
    public static final int ATTR_SET_49_INDEX_16 = 16;
    public static final int ATTR_SET_50_INDEX_0 = 0;
    /**
     * ATTR_SET_51 (two entries) and ATTR_SET_54 (three entries) are each covered end to end by
     * their constants. ATTR_SET_54_INDEX_2 reads 2130969146, which is that array's last valid
     * position.
     */
    public static final int ATTR_SET_51_INDEX_0 = 0;
    public static final int ATTR_SET_51_INDEX_1 = 1;
    public static final int ATTR_SET_54_INDEX_0 = 0;
    public static final int ATTR_SET_54_INDEX_1 = 1;
    public static final int ATTR_SET_54_INDEX_2 = 2;
    /**
     * ATTR_SET_73 has six entries, and constants 0 to 5 name each. INDEX_0 and INDEX_1 read the
     * two values below 2130969627, which are 16843296 and 16843916; INDEX_5 reads 2130969630.
     */
    public static final int ATTR_SET_73_INDEX_0 = 0;
    public static final int ATTR_SET_73_INDEX_1 = 1;
    public static final int ATTR_SET_73_INDEX_2 = 2;
    public static final int ATTR_SET_73_INDEX_3 = 3;
    public static final int ATTR_SET_73_INDEX_4 = 4;
    public static final int ATTR_SET_73_INDEX_5 = 5;
    /**
     * ATTR_SET_74 has 22 entries. Constants cover 0 to 16 and 19 to 21; positions 17 and 18 hold
     * 2130969593 and 2130969601 and have no names. ATTR_SET_74_INDEX_9 reads 2130969035 and
     * ATTR_SET_74_INDEX_6 reads 2130968663.
     */
    public static final int ATTR_SET_74_INDEX_0 = 0;
    public static final int ATTR_SET_74_INDEX_1 = 1;
    public static final int ATTR_SET_74_INDEX_2 = 2;
    public static final int ATTR_SET_74_INDEX_3 = 3;
    public static final int ATTR_SET_74_INDEX_4 = 4;
    public static final int ATTR_SET_74_INDEX_5 = 5;
    public static final int ATTR_SET_74_INDEX_6 = 6;
    public static final int ATTR_SET_74_INDEX_7 = 7;
    public static final int ATTR_SET_74_INDEX_8 = 8;
    public static final int ATTR_SET_74_INDEX_9 = 9;
    public static final int ATTR_SET_74_INDEX_10 = 10;
    public static final int ATTR_SET_74_INDEX_11 = 11;
    public static final int ATTR_SET_74_INDEX_12 = 12;
    public static final int ATTR_SET_74_INDEX_13 = 13;
    public static final int ATTR_SET_74_INDEX_14 = 14;
    public static final int ATTR_SET_74_INDEX_15 = 15;
    public static final int ATTR_SET_74_INDEX_16 = 16;
    /**
     * Resumes after the unnamed 17 and 18: INDEX_19 reads 2130969677, INDEX_20 reads 2130969678
     * and INDEX_21 reads 2130969839, the last entry of ATTR_SET_74.
     */
    public static final int ATTR_SET_74_INDEX_19 = 19;
    public static final int ATTR_SET_74_INDEX_20 = 20;
    public static final int ATTR_SET_74_INDEX_21 = 21;
    /**
     * ATTR_SET_75 has four entries, all named. INDEX_0 reads 16842766, which ATTR_SET_49 also
     * keeps at its position 0, while INDEX_1 reads 2130968763.
     */
    public static final int ATTR_SET_75_INDEX_0 = 0;
    public static final int ATTR_SET_75_INDEX_1 = 1;
    public static final int ATTR_SET_75_INDEX_2 = 2;
    public static final int ATTR_SET_75_INDEX_3 = 3;
    /**
     * ATTR_SET_76 has ten entries, but its constants start at 1 and skip 5. Position 0 (16843277)
     * and position 5 (2130969482) have no names. ATTR_SET_76_INDEX_9 reads 2130969911, the last
     * entry.
     */
    public static final int ATTR_SET_76_INDEX_1 = 1;
    public static final int ATTR_SET_76_INDEX_2 = 2;
    public static final int ATTR_SET_76_INDEX_3 = 3;
    public static final int ATTR_SET_76_INDEX_4 = 4;
    public static final int ATTR_SET_76_INDEX_6 = 6;
    public static final int ATTR_SET_76_INDEX_7 = 7;
    public static final int ATTR_SET_76_INDEX_8 = 8;
    public static final int ATTR_SET_76_INDEX_9 = 9;
    /**
     * ATTR_SET_77 has ten entries, and constants 0 to 9 name each. INDEX_0 to INDEX_3 read
     * 16843191 to 16843194, which ATTR_SET_74 holds one place later, at positions 1 to 4.
     */
    public static final int ATTR_SET_77_INDEX_0 = 0;
    public static final int ATTR_SET_77_INDEX_1 = 1;
    public static final int ATTR_SET_77_INDEX_2 = 2;
    public static final int ATTR_SET_77_INDEX_3 = 3;
    public static final int ATTR_SET_77_INDEX_4 = 4;
    public static final int ATTR_SET_77_INDEX_5 = 5;
    public static final int ATTR_SET_77_INDEX_6 = 6;
    public static final int ATTR_SET_77_INDEX_7 = 7;
    public static final int ATTR_SET_77_INDEX_8 = 8;
    public static final int ATTR_SET_77_INDEX_9 = 9;
    /**
     * ATTR_SET_79 has 11 entries; constants cover 0 to 4 and 6 to 10. Position 5 holds 2130968737,
     * the value ATTR_SET_82 keeps at its position 0. INDEX_10 reads 2130969879, which ATTR_SET_82
     * keeps at position 1.
     */
    public static final int ATTR_SET_79_INDEX_0 = 0;
    public static final int ATTR_SET_79_INDEX_1 = 1;
    public static final int ATTR_SET_79_INDEX_2 = 2;
    public static final int ATTR_SET_79_INDEX_3 = 3;
    public static final int ATTR_SET_79_INDEX_4 = 4;
    public static final int ATTR_SET_79_INDEX_6 = 6;
    public static final int ATTR_SET_79_INDEX_7 = 7;
    public static final int ATTR_SET_79_INDEX_8 = 8;
    public static final int ATTR_SET_79_INDEX_9 = 9;
    public static final int ATTR_SET_79_INDEX_10 = 10;
    /**
     * ATTR_SET_82 and ATTR_SET_83 each have two entries, and both positions are named. ATTR_SET_83
     * holds 2130969593 and 2130969601, values that ATTR_SET_49, ATTR_SET_74 and ATTR_SET_132 keep
     * at positions with no constant.
     */
    public static final int ATTR_SET_82_INDEX_0 = 0;
    public static final int ATTR_SET_82_INDEX_1 = 1;
    public static final int ATTR_SET_83_INDEX_0 = 0;
    public static final int ATTR_SET_83_INDEX_1 = 1;
    /**
     * ATTR_SET_85 and ATTR_SET_86 both have three entries and differ only at position 0, with
     * 16843958 in one and 16842804 in the other. INDEX_1 and INDEX_2 read 16844159 and 2130969329
     * in either array.
     */
    public static final int ATTR_SET_85_INDEX_0 = 0;
    public static final int ATTR_SET_85_INDEX_1 = 1;
    public static final int ATTR_SET_85_INDEX_2 = 2;
    public static final int ATTR_SET_86_INDEX_0 = 0;
    public static final int ATTR_SET_86_INDEX_1 = 1;
    public static final int ATTR_SET_86_INDEX_2 = 2;
    /**
     * ATTR_SET_88 has five entries, all named. INDEX_2 reads 2130969476, which ATTR_SET_22 and
     * ATTR_SET_113 also hold, at other positions.
     */
    public static final int ATTR_SET_88_INDEX_0 = 0;
    public static final int ATTR_SET_88_INDEX_1 = 1;
    public static final int ATTR_SET_88_INDEX_2 = 2;
    public static final int ATTR_SET_88_INDEX_3 = 3;
    public static final int ATTR_SET_88_INDEX_4 = 4;
    /**
     * ATTR_SET_107 and ATTR_SET_112 each have a single entry, so INDEX_0 is the only valid
     * position; reading index 1 from either throws ArrayIndexOutOfBoundsException.
     */
    public static final int ATTR_SET_107_INDEX_0 = 0;
    public static final int ATTR_SET_112_INDEX_0 = 0;
    /**
     * ATTR_SET_115 has ten entries, all named. Its values run from 2130968920 to 2130968930 with
     * 2130968925 absent. Up to INDEX_4 an entry equals its index plus 2130968920, and from INDEX_5
     * on it equals its index plus 2130968921; for example, INDEX_5 reads 2130968926.
     */
    public static final int ATTR_SET_115_INDEX_0 = 0;
    public static final int ATTR_SET_115_INDEX_1 = 1;
    public static final int ATTR_SET_115_INDEX_2 = 2;
    public static final int ATTR_SET_115_INDEX_3 = 3;
    public static final int ATTR_SET_115_INDEX_4 = 4;
    public static final int ATTR_SET_115_INDEX_5 = 5;
    public static final int ATTR_SET_115_INDEX_6 = 6;
    public static final int ATTR_SET_115_INDEX_7 = 7;
    public static final int ATTR_SET_115_INDEX_8 = 8;
    public static final int ATTR_SET_115_INDEX_9 = 9;
    /**
     * ATTR_SET_117 has eight entries but constants only for positions 2 to 6. Positions 0, 1 and
     * 7, which hold 16843039, 16843040 and 2130969601, have none. INDEX_2 reads 16843840 and
     * INDEX_6 reads 2130969593.
     */
    public static final int ATTR_SET_117_INDEX_2 = 2;
    public static final int ATTR_SET_117_INDEX_3 = 3;
    public static final int ATTR_SET_117_INDEX_4 = 4;
    public static final int ATTR_SET_117_INDEX_5 = 5;
    public static final int ATTR_SET_117_INDEX_6 = 6;
    /**
     * ATTR_SET_120 has ten entries, all named. INDEX_4 reads 2130968663 and INDEX_6 reads
     * 2130969035; other sets hold these same values at different positions.
     */
    public static final int ATTR_SET_120_INDEX_0 = 0;
    public static final int ATTR_SET_120_INDEX_1 = 1;
    public static final int ATTR_SET_120_INDEX_2 = 2;
    public static final int ATTR_SET_120_INDEX_3 = 3;
    public static final int ATTR_SET_120_INDEX_4 = 4;
    public static final int ATTR_SET_120_INDEX_5 = 5;
    public static final int ATTR_SET_120_INDEX_6 = 6;
    public static final int ATTR_SET_120_INDEX_7 = 7;
    public static final int ATTR_SET_120_INDEX_8 = 8;
    public static final int ATTR_SET_120_INDEX_9 = 9;
    /**
     * ATTR_SET_129 has 27 entries, and constants 0 to 26 name each. Its values rise from
     * 2130969699, but 2130969721 and 2130969724 are absent. So INDEX_21 reads 2130969720, INDEX_22
     * reads 2130969722, and INDEX_26 reads 2130969727 rather than 2130969725.
     */
    public static final int ATTR_SET_129_INDEX_0 = 0;
    public static final int ATTR_SET_129_INDEX_1 = 1;
    public static final int ATTR_SET_129_INDEX_2 = 2;
    public static final int ATTR_SET_129_INDEX_3 = 3;
    public static final int ATTR_SET_129_INDEX_4 = 4;
    public static final int ATTR_SET_129_INDEX_5 = 5;
    public static final int ATTR_SET_129_INDEX_6 = 6;
    public static final int ATTR_SET_129_INDEX_7 = 7;
    public static final int ATTR_SET_129_INDEX_8 = 8;
    public static final int ATTR_SET_129_INDEX_9 = 9;
    public static final int ATTR_SET_129_INDEX_10 = 10;
    public static final int ATTR_SET_129_INDEX_11 = 11;
    public static final int ATTR_SET_129_INDEX_12 = 12;
    public static final int ATTR_SET_129_INDEX_13 = 13;
    public static final int ATTR_SET_129_INDEX_14 = 14;
    public static final int ATTR_SET_129_INDEX_15 = 15;
    public static final int ATTR_SET_129_INDEX_16 = 16;
    public static final int ATTR_SET_129_INDEX_17 = 17;
    public static final int ATTR_SET_129_INDEX_18 = 18;
    public static final int ATTR_SET_129_INDEX_19 = 19;
    public static final int ATTR_SET_129_INDEX_20 = 20;
    public static final int ATTR_SET_129_INDEX_21 = 21;
    public static final int ATTR_SET_129_INDEX_22 = 22;
    public static final int ATTR_SET_129_INDEX_23 = 23;
    public static final int ATTR_SET_129_INDEX_24 = 24;
    public static final int ATTR_SET_129_INDEX_25 = 25;
    public static final int ATTR_SET_129_INDEX_26 = 26;
    /**
     * ATTR_SET_130 has 16 entries; constants cover 0 to 10, then 12 and 14. Positions 11, 13 and
     * 15, which hold 16844165, 2130969142 and 2130969787, have no names. INDEX_12 reads 2130969133
     * and INDEX_14 reads 2130969732.
     */
    public static final int ATTR_SET_130_INDEX_0 = 0;
    public static final int ATTR_SET_130_INDEX_1 = 1;
    public static final int ATTR_SET_130_INDEX_2 = 2;
    public static final int ATTR_SET_130_INDEX_3 = 3;
    public static final int ATTR_SET_130_INDEX_4 = 4;
    public static final int ATTR_SET_130_INDEX_5 = 5;
    public static final int ATTR_SET_130_INDEX_6 = 6;
    public static final int ATTR_SET_130_INDEX_7 = 7;
    public static final int ATTR_SET_130_INDEX_8 = 8;
    public static final int ATTR_SET_130_INDEX_9 = 9;
    public static final int ATTR_SET_130_INDEX_10 = 10;
    public static final int ATTR_SET_130_INDEX_12 = 12;
    public static final int ATTR_SET_130_INDEX_14 = 14;
    /**
     * ATTR_SET_131 has one entry, 2130969782, so INDEX_0 is its whole range.
     */
    public static final int ATTR_SET_131_INDEX_0 = 0;
    /**
     * ATTR_SET_132 is the largest indexed set, with 72 entries at positions 0 to 71. Constants
     * cover 0 to 59 and 62 to 71; positions 60 and 61 hold 2130969593 and 2130969601 and have no
     * names. The first seven positions hold the values below 2130968709, so INDEX_7 reads
     * 2130968709.
     */
    public static final int ATTR_SET_132_INDEX_0 = 0;
    public static final int ATTR_SET_132_INDEX_1 = 1;
    public static final int ATTR_SET_132_INDEX_2 = 2;
    public static final int ATTR_SET_132_INDEX_3 = 3;
    public static final int ATTR_SET_132_INDEX_4 = 4;
    public static final int ATTR_SET_132_INDEX_5 = 5;
    public static final int ATTR_SET_132_INDEX_6 = 6;
    public static final int ATTR_SET_132_INDEX_7 = 7;
    public static final int ATTR_SET_132_INDEX_8 = 8;
    public static final int ATTR_SET_132_INDEX_9 = 9;
    public static final int ATTR_SET_132_INDEX_10 = 10;
    public static final int ATTR_SET_132_INDEX_11 = 11;
    public static final int ATTR_SET_132_INDEX_12 = 12;
    public static final int ATTR_SET_132_INDEX_13 = 13;
    public static final int ATTR_SET_132_INDEX_14 = 14;
    public static final int ATTR_SET_132_INDEX_15 = 15;
    public static final int ATTR_SET_132_INDEX_16 = 16;
    public static final int ATTR_SET_132_INDEX_17 = 17;
    public static final int ATTR_SET_132_INDEX_18 = 18;
    public static final int ATTR_SET_132_INDEX_19 = 19;
    public static final int ATTR_SET_132_INDEX_20 = 20;
    public static final int ATTR_SET_132_INDEX_21 = 21;
    public static final int ATTR_SET_132_INDEX_22 = 22;
    public static final int ATTR_SET_132_INDEX_23 = 23;
    public static final int ATTR_SET_132_INDEX_24 = 24;
    public static final int ATTR_SET_132_INDEX_25 = 25;
    public static final int ATTR_SET_132_INDEX_26 = 26;
    public static final int ATTR_SET_132_INDEX_27 = 27;
    public static final int ATTR_SET_132_INDEX_28 = 28;
    public static final int ATTR_SET_132_INDEX_29 = 29;
    public static final int ATTR_SET_132_INDEX_30 = 30;
    public static final int ATTR_SET_132_INDEX_31 = 31;
    public static final int ATTR_SET_132_INDEX_32 = 32;
    public static final int ATTR_SET_132_INDEX_33 = 33;
    public static final int ATTR_SET_132_INDEX_34 = 34;
    public static final int ATTR_SET_132_INDEX_35 = 35;
    public static final int ATTR_SET_132_INDEX_36 = 36;
    public static final int ATTR_SET_132_INDEX_37 = 37;
    public static final int ATTR_SET_132_INDEX_38 = 38;
    public static final int ATTR_SET_132_INDEX_39 = 39;
    public static final int ATTR_SET_132_INDEX_40 = 40;
    public static final int ATTR_SET_132_INDEX_41 = 41;
    public static final int ATTR_SET_132_INDEX_42 = 42;
    public static final int ATTR_SET_132_INDEX_43 = 43;
    public static final int ATTR_SET_132_INDEX_44 = 44;
    public static final int ATTR_SET_132_INDEX_45 = 45;
    public static final int ATTR_SET_132_INDEX_46 = 46;
    public static final int ATTR_SET_132_INDEX_47 = 47;
    public static final int ATTR_SET_132_INDEX_48 = 48;
    public static final int ATTR_SET_132_INDEX_49 = 49;
    public static final int ATTR_SET_132_INDEX_50 = 50;
    public static final int ATTR_SET_132_INDEX_51 = 51;
    public static final int ATTR_SET_132_INDEX_52 = 52;
    public static final int ATTR_SET_132_INDEX_53 = 53;
    public static final int ATTR_SET_132_INDEX_54 = 54;
    public static final int ATTR_SET_132_INDEX_55 = 55;
    public static final int ATTR_SET_132_INDEX_56 = 56;
    public static final int ATTR_SET_132_INDEX_57 = 57;
    public static final int ATTR_SET_132_INDEX_58 = 58;
    public static final int ATTR_SET_132_INDEX_59 = 59;
    /**
     * Resumes after the unnamed 60 and 61: INDEX_62 reads 2130969656, and INDEX_71, the last,
     * reads 2130969692.
     */
    public static final int ATTR_SET_132_INDEX_62 = 62;
    public static final int ATTR_SET_132_INDEX_63 = 63;
    public static final int ATTR_SET_132_INDEX_64 = 64;
    public static final int ATTR_SET_132_INDEX_65 = 65;
    public static final int ATTR_SET_132_INDEX_66 = 66;
    public static final int ATTR_SET_132_INDEX_67 = 67;
    public static final int ATTR_SET_132_INDEX_68 = 68;
    public static final int ATTR_SET_132_INDEX_69 = 69;
    public static final int ATTR_SET_132_INDEX_70 = 70;
    public static final int ATTR_SET_132_INDEX_71 = 71;
    /**
     * ATTR_SET_133 has three entries, all named. INDEX_0 reads 16842804, a value that ATTR_SET_17,
     * 18, 29, 86, 113, 114 and 135 also place first.
     */
    public static final int ATTR_SET_133_INDEX_0 = 0;
    public static final int ATTR_SET_133_INDEX_1 = 1;
    public static final int ATTR_SET_133_INDEX_2 = 2;

    /**
     * Like every array below, this one is created once during class initialisation. final binds
     * only the field, not the elements, so every reader gets the same instance, and a write to an
     * element is seen by all of them. ATTR_SET_1 has 29 entries and no index constants in this
     * class, so its positions have to be counted: position 12, for instance, holds 2130969035.
     */
    public static final int[] ATTR_SET_1 = {
            2130968654,
            2130968661,
            2130968662,
            2130968901,
            2130968902,
            2130968903,
            2130968904,
            2130968905,
            2130968906,
            2130968979,
            2130969002,
            2130969003,
            2130969035,
            2130969155,
            2130969163,
            2130969174,
            2130969175,
            2130969179,
            2130969198,
            2130969223,
            2130969347,
            2130969477,
            2130969532,
            2130969540,
            2130969541,
            2130969685,
            2130969689,
            2130969824,
            2130969838
    };
    /**
     * ATTR_SET_2 and ATTR_SET_3 each hold one value, so their length is 1 and only index 0 is
     * valid. The 16842931 here also opens ATTR_SET_43, ATTR_SET_68 and ATTR_SET_101, and the
     * 16843071 in ATTR_SET_3 opens ATTR_SET_27.
     */
    public static final int[] ATTR_SET_2 = {
            16842931
    };
    public static final int[] ATTR_SET_3 = {
            16843071
    };
    /**
     * ATTR_SET_4 is empty. Its length is 0, a loop over it runs no times, and reading any index
     * throws ArrayIndexOutOfBoundsException. It is still a different object from ATTR_SET_14,
     * which is empty too, so == between the two is false.
     */
    public static final int[] ATTR_SET_4 = {
    };
    /**
     * ATTR_SET_5 has six entries. Its first two, 2130968654 and 2130968661, are at the same
     * positions 0 and 1 in ATTR_SET_1, and its last, 2130969838, is also ATTR_SET_1's last entry.
     * Its middle entries fall elsewhere in ATTR_SET_1, so positions after 1 do not line up between
     * the two arrays.
     */
    public static final int[] ATTR_SET_5 = {
            2130968654,
            2130968661,
            2130968816,
            2130969155,
            2130969689,
            2130969838
    };
    public static final int[] ATTR_SET_6 = {
            2130969062,
            2130969204
    };
    public static final int[] ATTR_SET_7 = {
            16842994,
            2130968730,
            2130968733,
            2130969336,
            2130969337,
            2130969473,
            2130969613,
            2130969631
    };
    /**
     * ATTR_SET_8 holds exactly the six values, in the same order, that ATTR_SET_123 holds. They
     * are two separate arrays, so == between them is false while java.util.Arrays.equals returns
     * true, and a write to one leaves the other unchanged.
     */
    public static final int[] ATTR_SET_8 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * ATTR_SET_9 holds 16842960 and then 16843161. ATTR_SET_124 holds only 16843161, and
     * ATTR_SET_10 begins with it, so that value sits at position 1 here but at position 0 in those
     * two.
     */
    public static final int[] ATTR_SET_9 = {
            16842960,
            16843161
    };
    public static final int[] ATTR_SET_10 = {
            16843161,
            16843849,
            16843850,
            16843851
    };
    public static final int[] ATTR_SET_11 = {
            16842964,
            16843919,
            16844096,
            2130969035,
            2130969063,
            2130969325,
            2130969326,
            2130969327,
            2130969673
    };
    public static final int[] ATTR_SET_12 = {
            2130969664,
            2130969665,
            2130969669,
            2130969670
    };
    public static final int[] ATTR_SET_13 = {
            2130969321,
            2130969322,
            2130969323
    };
    /**
     * ATTR_SET_14 is the second empty array in the class. Like ATTR_SET_4, it has length 0 and no
     * valid index.
     */
    public static final int[] ATTR_SET_14 = {
    };
    public static final int[] ATTR_SET_15 = {
            16843033,
            2130969653,
            2130969821,
            2130969822
    };
    public static final int[] ATTR_SET_16 = {
            16843074,
            2130969814,
            2130969815,
            2130969816
    };
    public static final int[] ATTR_SET_17 = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    public static final int[] ATTR_SET_18 = {
            16842804,
            2130968647,
            2130968648,
            2130968649,
            2130968650,
            2130968651,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969039,
            2130969097,
            2130969133,
            2130969142,
            2130969250,
            2130969329,
            2130969732,
            2130969787
    };
    /**
     * ATTR_SET_19 is among the longest arrays and has no index constants. Its first two entries
     * are below 2130968578, and the rest climb from there with gaps, so positions cannot be worked
     * out by subtraction: 2130968590 is at position 14, and since 2130968591 is absent, 2130968592
     * is at 15.
     */
    public static final int[] ATTR_SET_19 = {
            16842839,
            16842926,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968589,
            2130968590,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968609,
            2130968610,
            2130968615,
            2130968623,
            2130968624,
            2130968625,
            2130968626,
            2130968645,
            2130968702,
            2130968722,
            2130968723,
            2130968724,
            2130968725,
            2130968726,
            2130968735,
            2130968736,
            2130968762,
            2130968773,
            2130968829,
            2130968830,
            2130968831,
            2130968833,
            2130968834,
            2130968835,
            2130968836,
            2130968861,
            2130968863,
            2130968885,
            2130968916,
            2130968999,
            2130969000,
            2130969001,
            2130969005,
            2130969010,
            2130969027,
            2130969028,
            2130969031,
            2130969032,
            2130969033,
            2130969174,
            2130969192,
            2130969332,
            2130969333,
            2130969334,
            2130969335,
            2130969338,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969505,
            2130969506,
            2130969507,
            2130969531,
            2130969533,
            2130969548,
            2130969550,
            2130969551,
            2130969552,
            2130969584,
            2130969587,
            2130969588,
            2130969589,
            2130969641,
            2130969642,
            2130969697,
            2130969755,
            2130969757,
            2130969758,
            2130969759,
            2130969761,
            2130969762,
            2130969763,
            2130969764,
            2130969775,
            2130969776,
            2130969841,
            2130969842,
            2130969844,
            2130969845,
            2130969885,
            2130969899,
            2130969900,
            2130969901,
            2130969902,
            2130969903,
            2130969904,
            2130969905,
            2130969906,
            2130969907,
            2130969908
    };
    /**
     * ATTR_SET_20 is the array the ATTR_SET_20_INDEX_ constants address. Positions 1 to 14 run
     * from 2130968665 to 2130968679 with 2130968670 absent, so INDEX_5 reads 2130968669 and
     * INDEX_6 reads 2130968671.
     */
    public static final int[] ATTR_SET_20 = {
            2130968655,
            2130968665,
            2130968666,
            2130968667,
            2130968668,
            2130968669,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968675,
            2130968676,
            2130968677,
            2130968678,
            2130968679,
            2130969176,
            2130969177,
            2130969403,
            2130969485,
            2130969487,
            2130969883,
            2130969884
    };
    public static final int[] ATTR_SET_21 = {
            16843065,
            2130969160,
            2130969199,
            2130969416,
            2130969606,
            2130969608,
            2130969854,
            2130969857,
            2130969862
    };
    public static final int[] ATTR_SET_22 = {
            2130968622,
            2130968663,
            2130969035,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969164,
            2130969412,
            2130969476,
            2130969498,
            2130969500,
            2130969501,
            2130969562
    };
    public static final int[] ATTR_SET_23 = {
            16843072,
            2130968891,
            2130969217
    };
    /**
     * ATTR_SET_24 and ATTR_SET_117 both start with 16843039, 16843040, 16843840, 2130968663 and
     * 2130968688 at positions 0 to 4. So ATTR_SET_117_INDEX_2, _3 and _4 read the same values as
     * ATTR_SET_24_INDEX_2, _3 and _4; after position 4 the two arrays differ.
     */
    public static final int[] ATTR_SET_24 = {
            16843039,
            16843040,
            16843840,
            2130968663,
            2130968688,
            2130968689,
            2130968690,
            2130968691,
            2130968692,
            2130968694,
            2130968695,
            2130968696,
            2130968697,
            2130969149,
            2130969352,
            2130969353,
            2130969354,
            2130969498,
            2130969500,
            2130969501,
            2130969504,
            2130969593,
            2130969601,
            2130969605
    };
    public static final int[] ATTR_SET_25 = {
            2130968627
    };
    public static final int[] ATTR_SET_26 = {
            2130969547,
            2130969604
    };
    public static final int[] ATTR_SET_27 = {
            16843071,
            16843072,
            2130968739,
            2130968740,
            2130968741,
            2130968743,
            2130968744,
            2130968745,
            2130968907,
            2130968908,
            2130968910,
            2130968911,
            2130968913
    };
    public static final int[] ATTR_SET_28 = {
            16843016,
            2130968759,
            2130968760,
            2130968761
    };
    /**
     * ATTR_SET_29 holds 2130968765 and 2130968770, which ATTR_SET_78 also holds, but at positions
     * 7 and 9 here against 2 and 6 there. A constant from one of these groups therefore reads a
     * different value if used on the other array.
     */
    public static final int[] ATTR_SET_29 = {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968765,
            2130968766,
            2130968770,
            2130968771,
            2130968774,
            2130968775,
            2130968776,
            2130968778,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
            2130968783,
            2130968784,
            2130968789,
            2130968790,
            2130968791,
            2130968793,
            2130968809,
            2130968810,
            2130968811,
            2130968812,
            2130968813,
            2130968814,
            2130968815,
            2130969051,
            2130969161,
            2130969180,
            2130969184,
            2130969566,
            2130969593,
            2130969601,
            2130969610,
            2130969777,
            2130969792
    };
    public static final int[] ATTR_SET_30 = {
            2130968764,
            2130968785,
            2130968786,
            2130968787,
            2130969590,
            2130969632,
            2130969633
    };
    public static final int[] ATTR_SET_31 = {
            2130969200,
            2130969202,
            2130969203
    };
    public static final int[] ATTR_SET_32 = {
            2130968805,
            2130968808
    };
    public static final int[] ATTR_SET_33 = {
            2130968806,
            2130969383,
            2130969591
    };
    public static final int[] ATTR_SET_34 = {
            2130968820,
            2130968821,
            2130968822,
            2130968914,
            2130969065,
            2130969066,
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969080,
            2130969144,
            2130969406,
            2130969573,
            2130969575,
            2130969674,
            2130969824,
            2130969826,
            2130969827,
            2130969834,
            2130969837,
            2130969840
    };
    public static final int[] ATTR_SET_35 = {
            2130969259,
            2130969260
    };
    public static final int[] ATTR_SET_36 = {
            16843173,
            16843551,
            16844359,
            2130968628,
            2130969246
    };
    public static final int[] ATTR_SET_37 = {
            16843015,
            2130968727,
            2130968737,
            2130968738
    };
    /**
     * ATTR_SET_38 and ATTR_SET_41 match through 16843072 at position 12. After that, ATTR_SET_41
     * has 16843189 and 16843190 inserted, so 16843551 is at position 13 here but at 15 there, and
     * a position counted in one array cannot be reused for the other.
     */
    public static final int[] ATTR_SET_38 = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968632,
            2130968635,
            2130968683,
            2130968684,
            2130968685,
            2130968758,
            2130968896,
            2130968897,
            2130969014,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969151,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969266,
            2130969267,
            2130969268,
            2130969269,
            2130969270,
            2130969271,
            2130969272,
            2130969273,
            2130969274,
            2130969275,
            2130969276,
            2130969277,
            2130969278,
            2130969279,
            2130969280,
            2130969281,
            2130969282,
            2130969283,
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969290,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
            2130969295,
            2130969296,
            2130969297,
            2130969298,
            2130969299,
            2130969300,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969319,
            2130969324,
            2130969467,
            2130969468,
            2130969513,
            2130969520,
            2130969529,
            2130969542,
            2130969543,
            2130969544,
            2130969865,
            2130969867,
            2130969869,
            2130969890
    };
    /**
     * Right after its first entry, ATTR_SET_39 holds 16842965 to 16842969, which ATTR_SET_38
     * lacks. So the long stretch that both arrays share, starting at 2130969261, begins at a
     * different position in each.
     */
    public static final int[] ATTR_SET_39 = {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16842996,
            16842997,
            16842998,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843701,
            16843702,
            16843840,
            16844091,
            16844092,
            2130968683,
            2130968684,
            2130968685,
            2130968758,
            2130968797,
            2130968798,
            2130968799,
            2130968800,
            2130968801,
            2130968893,
            2130968896,
            2130968897,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969151,
            2130969253,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969266,
            2130969267,
            2130969268,
            2130969269,
            2130969270,
            2130969271,
            2130969272,
            2130969273,
            2130969274,
            2130969275,
            2130969276,
            2130969277,
            2130969278,
            2130969279,
            2130969280,
            2130969281,
            2130969282,
            2130969283,
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969290,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
            2130969295,
            2130969296,
            2130969297,
            2130969298,
            2130969299,
            2130969300,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969319,
            2130969320,
            2130969324
    };
    public static final int[] ATTR_SET_40 = {
            2130968899,
            2130969525
    };
    /**
     * ATTR_SET_41 lacks 2130969279 and 2130969302, which both ATTR_SET_38 and ATTR_SET_39 contain.
     * Within the stretch that starts at 2130969261, each of those gaps moves the later entries one
     * more place earlier than a gap-free count would give.
     */
    public static final int[] ATTR_SET_41 = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968632,
            2130968635,
            2130968683,
            2130968684,
            2130968685,
            2130968758,
            2130968892,
            2130968896,
            2130968897,
            2130968998,
            2130969014,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969151,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969266,
            2130969267,
            2130969268,
            2130969269,
            2130969270,
            2130969271,
            2130969272,
            2130969273,
            2130969274,
            2130969275,
            2130969276,
            2130969277,
            2130969278,
            2130969280,
            2130969281,
            2130969282,
            2130969283,
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969290,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
            2130969295,
            2130969296,
            2130969297,
            2130969298,
            2130969299,
            2130969300,
            2130969301,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969319,
            2130969324,
            2130969467,
            2130969468,
            2130969513,
            2130969520,
            2130969529,
            2130969544,
            2130969867,
            2130969869
    };
    public static final int[] ATTR_SET_42 = {
            2130969245,
            2130969672
    };
    public static final int[] ATTR_SET_43 = {
            16842931,
            2130969256,
            2130969257,
            2130969258,
            2130969307,
            2130969317,
            2130969318
    };
    public static final int[] ATTR_SET_44 = {
            2130968643,
            2130968973,
            2130968974,
            2130968975,
            2130968976,
            2130968977,
            2130968978,
            2130968980,
            2130968981,
            2130968982,
            2130969414
    };
    public static final int[] ATTR_SET_45 = {
            2130968641,
            2130968642,
            2130968680,
            2130968828,
            2130969019,
            2130969148,
            2130969640,
            2130969798
    };
    /**
     * ATTR_SET_46 holds only 2130969035. ATTR_SET_1, 11, 22, 47, 49, 74, 99, 101, 113 and 120 also
     * hold that value, each at its own position.
     */
    public static final int[] ATTR_SET_46 = {
            2130969035
    };
    public static final int[] ATTR_SET_47 = {
            2130968819,
            2130969035,
            2130969073,
            2130969074,
            2130969161,
            2130969610,
            2130969623
    };
    public static final int[] ATTR_SET_48 = {
            2130968686,
            2130968687
    };
    public static final int[] ATTR_SET_49 = {
            16842766,
            2130968663,
            2130968664,
            2130968701,
            2130969035,
            2130969051,
            2130969088,
            2130969089,
            2130969161,
            2130969178,
            2130969405,
            2130969538,
            2130969566,
            2130969593,
            2130969601,
            2130969610,
            2130969877
    };
    public static final int[] ATTR_SET_50 = {
            2130968686
    };
    public static final int[] ATTR_SET_51 = {
            2130969234,
            2130969330
    };
    /**
     * ATTR_SET_52 holds seven consecutive values, so each entry equals its position plus
     * 2130969134; position 6 reads 2130969140.
     */
    public static final int[] ATTR_SET_52 = {
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140
    };
    public static final int[] ATTR_SET_53 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969132,
            2130969141,
            2130969142,
            2130969143,
            2130969874
    };
    public static final int[] ATTR_SET_54 = {
            16843017,
            16843264,
            2130969146
    };
    /**
     * ATTR_SET_56 is ATTR_SET_55 without 16842960, so 16842961 is at position 2 in ATTR_SET_55 but
     * at position 1 in ATTR_SET_56.
     */
    public static final int[] ATTR_SET_55 = {
            16842755,
            16842960,
            16842961
    };
    public static final int[] ATTR_SET_56 = {
            16842755,
            16842961
    };
    public static final int[] ATTR_SET_57 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] ATTR_SET_58 = {
            16843173,
            16844052
    };
    public static final int[] ATTR_SET_59 = {
            2130968630,
            2130968698,
            2130968720,
            2130968915,
            2130968970,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969496,
            2130969568,
            2130969569,
            2130969570,
            2130969892
    };
    /**
     * ATTR_SET_60's seven values also appear, in the same order, at positions 14 to 20 of
     * ATTR_SET_24. So ATTR_SET_60[k] equals ATTR_SET_24[k + 14] for k from 0 to 6; for example,
     * ATTR_SET_60[3] and ATTR_SET_24[17] both read 2130969498.
     */
    public static final int[] ATTR_SET_60 = {
            2130969352,
            2130969353,
            2130969354,
            2130969498,
            2130969500,
            2130969501,
            2130969504
    };
    public static final int[] ATTR_SET_61 = {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968972,
            2130969147,
            2130969467,
            2130969469,
            2130969865,
            2130969867,
            2130969869
    };
    /**
     * ATTR_SET_62 and ATTR_SET_64 both have 21 entries and match at positions 0 to 15. After that,
     * ATTR_SET_62 holds 2130969894 to 2130969898 while ATTR_SET_64 holds 2130969893 to 2130969897.
     * So position 16 reads 2130969894 here but 2130969893 there, and each value from 2130969894 to
     * 2130969897 sits one place later in ATTR_SET_64.
     */
    public static final int[] ATTR_SET_62 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968972,
            2130969147,
            2130969467,
            2130969469,
            2130969867,
            2130969869,
            2130969894,
            2130969895,
            2130969896,
            2130969897,
            2130969898
    };
    public static final int[] ATTR_SET_63 = {
            2130968972,
            2130969014,
            2130969147,
            2130969243,
            2130969469,
            2130969513,
            2130969515,
            2130969516,
            2130969517,
            2130969518,
            2130969634,
            2130969867
    };
    public static final int[] ATTR_SET_64 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968972,
            2130969147,
            2130969467,
            2130969469,
            2130969867,
            2130969869,
            2130969893,
            2130969894,
            2130969895,
            2130969896,
            2130969897
    };
    public static final int[] ATTR_SET_65 = {
            2130969147,
            2130969469,
            2130969470,
            2130969471,
            2130969488,
            2130969490,
            2130969491,
            2130969871,
            2130969872,
            2130969873,
            2130969887,
            2130969888,
            2130969889
    };
    /**
     * ATTR_SET_66 lacks 2130969295 inside the stretch that starts at 2130969261, so from
     * 2130969296 on, its entries are one position lower than a gap-free count from 2130969261
     * would give. It ends with 2130969404, 2130969409, 2130969415 and 2130969420.
     */
    public static final int[] ATTR_SET_66 = {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968683,
            2130968684,
            2130968685,
            2130968758,
            2130968896,
            2130968897,
            2130969151,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969266,
            2130969267,
            2130969268,
            2130969269,
            2130969270,
            2130969271,
            2130969272,
            2130969273,
            2130969274,
            2130969275,
            2130969276,
            2130969277,
            2130969278,
            2130969279,
            2130969280,
            2130969281,
            2130969282,
            2130969283,
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969290,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
            2130969296,
            2130969297,
            2130969298,
            2130969299,
            2130969300,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969315,
            2130969316,
            2130969319,
            2130969324,
            2130969404,
            2130969409,
            2130969415,
            2130969420
    };
    public static final int[] ATTR_SET_67 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130969003,
            2130969008,
            2130969410,
            2130969609
    };
    public static final int[] ATTR_SET_68 = {
            16842931,
            16842996,
            16842997,
            16843137
    };
    public static final int[] ATTR_SET_69 = {
            2130969197,
            2130969201
    };
    public static final int[] ATTR_SET_70 = {
            16843436,
            16843437
    };
    public static final int[] ATTR_SET_71 = {
            2130968656,
            2130968657,
            2130968658,
            2130968659
    };
    /**
     * ATTR_SET_72 holds six consecutive values, so each entry equals its position plus 2130969355;
     * position 5 reads 2130969360.
     */
    public static final int[] ATTR_SET_72 = {
            2130969355,
            2130969356,
            2130969357,
            2130969358,
            2130969359,
            2130969360
    };
    public static final int[] ATTR_SET_73 = {
            16843296,
            16843916,
            2130969627,
            2130969628,
            2130969629,
            2130969630
    };
    public static final int[] ATTR_SET_74 = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968663,
            2130968664,
            2130968925,
            2130969035,
            2130969179,
            2130969181,
            2130969182,
            2130969183,
            2130969185,
            2130969186,
            2130969566,
            2130969593,
            2130969601,
            2130969677,
            2130969678,
            2130969839
    };
    public static final int[] ATTR_SET_75 = {
            16842766,
            2130968763,
            2130969590,
            2130969633
    };
    public static final int[] ATTR_SET_76 = {
            16843277,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130969482,
            2130969549,
            2130969909,
            2130969910,
            2130969911
    };
    public static final int[] ATTR_SET_77 = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130969215,
            2130969227,
            2130969228,
            2130969235,
            2130969236,
            2130969240
    };
    public static final int[] ATTR_SET_78 = {
            16843237,
            2130968742,
            2130968765,
            2130968767,
            2130968768,
            2130968769,
            2130968770,
            2130969566,
            2130969593,
            2130969601,
            2130969666,
            2130969677,
            2130969678
    };
    public static final int[] ATTR_SET_79 = {
            16843015,
            2130968727,
            2130968729,
            2130968731,
            2130968732,
            2130968737,
            2130968757,
            2130968772,
            2130969052,
            2130969059,
            2130969879
    };
    public static final int[] ATTR_SET_80 = {
            2130969667,
            2130969668
    };
    public static final int[] ATTR_SET_81 = {
            2130969004,
            2130969006,
            2130969007,
            2130969009,
            2130969251
    };
    public static final int[] ATTR_SET_82 = {
            2130968737,
            2130969879
    };
    public static final int[] ATTR_SET_83 = {
            2130969593,
            2130969601
    };
    public static final int[] ATTR_SET_84 = {
            2130969802,
            2130969803,
            2130969804,
            2130969858,
            2130969859,
            2130969860
    };
    public static final int[] ATTR_SET_85 = {
            16843958,
            16844159,
            2130969329
    };
    public static final int[] ATTR_SET_86 = {
            16842804,
            16844159,
            2130969329
    };
    public static final int[] ATTR_SET_87 = {
            2130968807,
            2130969244
    };
    public static final int[] ATTR_SET_88 = {
            2130969348,
            2130969350,
            2130969476,
            2130969686,
            2130969825
    };
    public static final int[] ATTR_SET_89 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
    public static final int[] ATTR_SET_90 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968591,
            2130968611,
            2130968613,
            2130968629,
            2130968900,
            2130969185,
            2130969186,
            2130969486,
            2130969607,
            2130969847
    };
    public static final int[] ATTR_SET_91 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969537,
            2130969679
    };
    /**
     * ATTR_SET_92 also holds six consecutive values, from 2130969421 at position 0 to 2130969426
     * at position 5.
     */
    public static final int[] ATTR_SET_92 = {
            2130969421,
            2130969422,
            2130969423,
            2130969424,
            2130969425,
            2130969426
    };
    public static final int[] ATTR_SET_93 = {
            2130968632,
            2130968635,
            2130969014,
            2130969466,
            2130969468,
            2130969513,
            2130969542,
            2130969543,
            2130969544,
            2130969867
    };
    public static final int[] ATTR_SET_94 = {
            2130969489,
            2130969492
    };
    public static final int[] ATTR_SET_95 = {
            2130968639,
            2130968971,
            2130969253,
            2130969427,
            2130969467,
            2130969611
    };
    public static final int[] ATTR_SET_96 = {
            2130968988,
            2130969254
    };
    public static final int[] ATTR_SET_97 = {
            2130969729,
            2130969730,
            2130969731
    };
    public static final int[] ATTR_SET_98 = {
            16843093,
            16843097,
            16843173,
            2130969351,
            2130969593
    };
    public static final int[] ATTR_SET_99 = {
            2130968663,
            2130969035,
            2130969213,
            2130969214,
            2130969219,
            2130969220,
            2130969224,
            2130969225,
            2130969226,
            2130969238,
            2130969239,
            2130969240,
            2130969249,
            2130969411
    };
    public static final int[] ATTR_SET_100 = {
            2130969154,
            2130969222,
            2130969413,
            2130969498,
            2130969504
    };
    /**
     * ATTR_SET_101 has 35 entries and no index constants. ATTR_SET_77_INDEX_5 reads 2130969227
     * from ATTR_SET_77, but in this array that value is at position 17, with 2130969228 next to it
     * at 18.
     */
    public static final int[] ATTR_SET_101 = {
            16842931,
            16842964,
            16842973,
            16843039,
            2130968704,
            2130969006,
            2130969007,
            2130969025,
            2130969035,
            2130969154,
            2130969214,
            2130969216,
            2130969218,
            2130969219,
            2130969220,
            2130969221,
            2130969226,
            2130969227,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969237,
            2130969240,
            2130969241,
            2130969411,
            2130969593,
            2130969601,
            2130969680,
            2130969681,
            2130969682,
            2130969683,
            2130969848
    };
    public static final int[] ATTR_SET_102 = {
            2130968804,
            2130969728
    };
    public static final int[] ATTR_SET_103 = {
            2130968644,
            2130969011,
            2130969012,
            2130969013,
            2130969328,
            2130969400,
            2130969408,
            2130969472,
            2130969480,
            2130969494,
            2130969567,
            2130969648,
            2130969649,
            2130969650,
            2130969651,
            2130969652,
            2130969849,
            2130969850,
            2130969851
    };
    public static final int[] ATTR_SET_104 = {
            16843126,
            16843465,
            2130969495
    };
    public static final int[] ATTR_SET_105 = {
            2130969663
    };
    public static final int[] ATTR_SET_106 = {
            16842972,
            16843551,
            2130969295,
            2130969467,
            2130969890
    };
    public static final int[] ATTR_SET_107 = {
            2130969383
    };
    public static final int[] ATTR_SET_108 = {
            2130969417,
            2130969882
    };
    public static final int[] ATTR_SET_109 = {
            2130969497,
            2130969503
    };
    public static final int[] ATTR_SET_110 = {
            16842948,
            16842987,
            16842993,
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969255,
            2130969565,
            2130969639,
            2130969654
    };
    public static final int[] ATTR_SET_111 = {
            2130969208
    };
    public static final int[] ATTR_SET_112 = {
            2130968693
    };
    public static final int[] ATTR_SET_113 = {
            16842804,
            16843087,
            16843088,
            2130968989,
            2130968991,
            2130969035,
            2130969145,
            2130969162,
            2130969476,
            2130969677,
            2130969678,
            2130969823
    };
    public static final int[] ATTR_SET_114 = {
            16842804,
            16842970,
            16843039,
            16843087,
            16843088,
            16843296,
            16843364,
            2130968633,
            2130968634,
            2130968646,
            2130968809,
            2130968890,
            2130968990,
            2130969150,
            2130969154,
            2130969162,
            2130969187,
            2130969252,
            2130969545,
            2130969546,
            2130969581,
            2130969582,
            2130969583,
            2130969684,
            2130969693,
            2130969878,
            2130969891
    };
    public static final int[] ATTR_SET_115 = {
            2130968920,
            2130968921,
            2130968922,
            2130968923,
            2130968924,
            2130968926,
            2130968927,
            2130968928,
            2130968929,
            2130968930
    };
    public static final int[] ATTR_SET_116 = {
            2130968907,
            2130968908,
            2130968909,
            2130968910,
            2130968911,
            2130968912,
            2130968913,
            2130969593,
            2130969601,
            2130969677,
            2130969678
    };
    public static final int[] ATTR_SET_117 = {
            16843039,
            16843040,
            16843840,
            2130968663,
            2130968688,
            2130968919,
            2130969593,
            2130969601
    };
    public static final int[] ATTR_SET_118 = {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130969152,
            2130969153,
            2130969247,
            2130969248,
            2130969418,
            2130969799,
            2130969801,
            2130969805,
            2130969806,
            2130969807,
            2130969811,
            2130969812,
            2130969813,
            2130969817,
            2130969818,
            2130969819,
            2130969854,
            2130969855,
            2130969856,
            2130969861
    };
    public static final int[] ATTR_SET_119 = {
            2130969636,
            2130969637,
            2130969638
    };
    public static final int[] ATTR_SET_120 = {
            16843039,
            2130968612,
            2130968636,
            2130968660,
            2130968663,
            2130968664,
            2130969035,
            2130969401,
            2130969593,
            2130969601
    };
    public static final int[] ATTR_SET_121 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969532
    };
    public static final int[] ATTR_SET_122 = {
            16842960,
            2130968898
    };
    public static final int[] ATTR_SET_123 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    public static final int[] ATTR_SET_124 = {
            16843161
    };
    public static final int[] ATTR_SET_125 = {
            2130968992
    };
    public static final int[] ATTR_SET_126 = {
            16843044,
            16843045,
            16843074,
            2130969612,
            2130969647,
            2130969695,
            2130969696,
            2130969698,
            2130969808,
            2130969809,
            2130969810,
            2130969853,
            2130969863,
            2130969864
    };
    /**
     * ATTR_SET_127 holds only 2130969879, which is also at position 10 of ATTR_SET_79 and position
     * 1 of ATTR_SET_82.
     */
    public static final int[] ATTR_SET_127 = {
            2130969879
    };
    public static final int[] ATTR_SET_128 = {
            16842754,
            16842994,
            16843087
    };
    public static final int[] ATTR_SET_129 = {
            2130969699,
            2130969700,
            2130969701,
            2130969702,
            2130969703,
            2130969704,
            2130969705,
            2130969706,
            2130969707,
            2130969708,
            2130969709,
            2130969710,
            2130969711,
            2130969712,
            2130969713,
            2130969714,
            2130969715,
            2130969716,
            2130969717,
            2130969718,
            2130969719,
            2130969720,
            2130969722,
            2130969723,
            2130969725,
            2130969726,
            2130969727
    };
    /**
     * The last four entries of ATTR_SET_130 are 2130969133, 2130969142, 2130969732 and 2130969787.
     * They also appear in ATTR_SET_18 in the same order, but there 2130969250 and 2130969329 come
     * between the second and third.
     */
    public static final int[] ATTR_SET_130 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130969133,
            2130969142,
            2130969732,
            2130969787
    };
    public static final int[] ATTR_SET_131 = {
            2130969782
    };
    public static final int[] ATTR_SET_132 = {
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130968709,
            2130968710,
            2130968711,
            2130968712,
            2130968713,
            2130968714,
            2130968715,
            2130968716,
            2130968717,
            2130968718,
            2130968719,
            2130968931,
            2130968932,
            2130968933,
            2130968934,
            2130968935,
            2130968936,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048,
            2130969053,
            2130969054,
            2130969055,
            2130969056,
            2130969057,
            2130969058,
            2130969060,
            2130969061,
            2130969064,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969170,
            2130969171,
            2130969172,
            2130969173,
            2130969508,
            2130969509,
            2130969510,
            2130969511,
            2130969512,
            2130969522,
            2130969523,
            2130969524,
            2130969534,
            2130969535,
            2130969536,
            2130969593,
            2130969601,
            2130969656,
            2130969657,
            2130969658,
            2130969659,
            2130969660,
            2130969661,
            2130969662,
            2130969690,
            2130969691,
            2130969692
    };
    public static final int[] ATTR_SET_133 = {
            16842804,
            2130969049,
            2130969050
    };
    /**
     * ATTR_SET_134 has 30 entries and no index constants. It holds 2130968901 to 2130968906 at
     * positions 5 to 10, while ATTR_SET_1 holds the same six values at positions 3 to 8.
     */
    public static final int[] ATTR_SET_134 = {
            16842927,
            16843072,
            2130968728,
            2130968817,
            2130968818,
            2130968901,
            2130968902,
            2130968903,
            2130968904,
            2130968905,
            2130968906,
            2130969347,
            2130969349,
            2130969402,
            2130969411,
            2130969474,
            2130969475,
            2130969532,
            2130969685,
            2130969687,
            2130969688,
            2130969824,
            2130969828,
            2130969829,
            2130969830,
            2130969831,
            2130969832,
            2130969833,
            2130969835,
            2130969836
    };
    public static final int[] ATTR_SET_135 = {
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968663
    };
    public static final int[] ATTR_SET_136 = {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130969865
    };
    public static final int[] ATTR_SET_137 = {
            16842960,
            2130968652,
            2130968894,
            2130968895,
            2130969029,
            2130969254,
            2130969464,
            2130969513,
            2130969655,
            2130969866,
            2130969868
    };
    public static final int[] ATTR_SET_138 = {
            2130968898,
            2130969558,
            2130969559,
            2130969560,
            2130969561
    };
    public static final int[] ATTR_SET_139 = {
            16842752,
            16842970,
            2130969499,
            2130969502,
            2130969797
    };
    public static final int[] ATTR_SET_140 = {
            16842964,
            2130968663,
            2130968664
    };
    public static final int[] ATTR_SET_141 = {
            16842948
    };
    /**
     * ATTR_SET_142, the last array in the class, has three entries and no index constants. Its
     * first value, 16842960, also opens ATTR_SET_9, ATTR_SET_122 and ATTR_SET_137.
     */
    public static final int[] ATTR_SET_142 = {
            16842960,
            16842994,
            16842995
    };

}
