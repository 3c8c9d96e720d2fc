/*
 * Scores how alike two strings are on a 0–100 scale by comparing compact bit signatures of their
 * characters and of the steps between neighbouring characters. getWordSig fills two BitSets per
 * word: one marks which letters or digits occur, the other marks the difference between each pair
 * of adjacent characters and keeps the word length in bits 27 to 31. similarity(String, String)
 * scores the character bits and the step bits separately and returns the integer square root of
 * their product, first replacing a perfect character score with the ratio of the two lengths.
 */
package com.lanmeren.trinity.lib.util;

import java.util.BitSet;

public class Similarity {
    static final int NATIVE_LANGUAGE = 0;
    static final int ENGLISH_TYPE = 26; // "a-z"
    static final int NUMERIC_TYPE = 27; // 0-9

    static final int EXACTLY_MATCH = 100;
    static final int PARTIAL_MATCH = 65;

    // bit index used for each digit 0-9
    static final int[] idx_num = {14, 8, 25, 12, 5, 18, 1, 19, 16, 6};

    /**
     * ORs into the BitSets it is given without clearing them, so pass fresh ones for each word.
     * Returns false and sets nothing for a null or empty key. Example "ab": character bits 0, 1
     * and 26; step bits 6 (start to 'a'), 25 ('a' to 'b'), 21 ('b' to end) and 28 for length 2.
     */
    public static boolean getWordSig(String key, BitSet charSig, BitSet sequSig) {
        int prev = NATIVE_LANGUAGE;

        if (key == null || key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);

            setCharSig(c, charSig); //bit[0..27]
            //set character sequence
            setSequSig(prev, c, sequSig); //bit[0..26]
            prev = c;
        }
        setSequSig(prev, NATIVE_LANGUAGE, sequSig); //last sequence

        //word length
        long size = (key.length() > 31) ? 0xf8000000L : ((long) key.length() << 27); //bit[27..31]
        BitSet bsSize = convert(size);
        sequSig.or(bsSize);
        return true;
    }

    private static void setCharSig(char c, BitSet sig) {

        // Upper and lower case share letter bits here, while setSequSig uses the raw character
        // code, so a change of case alters the step signature but not this one.
        if (c >= 'a' && c <= 'z') {
            sig.set(c - 'a');
            sig.set(ENGLISH_TYPE); //bit[26]
        } else if (c >= 'A' && c <= 'Z') {
            sig.set(c - 'A');
            sig.set(ENGLISH_TYPE); //bit[26]
        } else if (c >= '0' && c <= '9') {
            sig.set(idx_num[c - '0']);
            sig.set(NUMERIC_TYPE); //bit[27]
        } else {
            sig.set(c % 26);
        }
    }

    private static void setSequSig(int c1, int c2, BitSet sig) {
        // Maps each character to 1..26 through its code mod 26, keeping 0 for the start and end of
        // the word; the bit set is the step between the two, wrapped into 0..26.
        if(c1 != NATIVE_LANGUAGE){
            c1 = (c1 % 26) + 1;
        }
        if(c2 != NATIVE_LANGUAGE){
            c2 = (c2 % 26) + 1;
        }

        sig.set((c1 >= c2) ? c1 - c2 : (c1 + 26) - c2);
    }

    private static int similarity(BitSet key1, BitSet key2) {
        int base = Math.max(key1.cardinality(), key2.cardinality());
        int match = and(key1, key2).cardinality();
        return (base == 0) ? 0 : (EXACTLY_MATCH * match / base);
    }

    private static int similarity2(BitSet key1, BitSet key2) {
        // Divides by the average count, and since the shared count can't exceed the smaller count,
        // the score stays at most 100.
        int base = (key1.cardinality() + key2.cardinality()) / 2;
        int match = and(key1, key2).cardinality();
        return (base == 0) ? 0 : (EXACTLY_MATCH * match / base);
    }

    public static BitSet or(BitSet bs1, BitSet bs2) {
        BitSet ret = (BitSet) bs1.clone();
        ret.or(bs2);
        return ret;
    }

    public static BitSet and(BitSet bs1, BitSet bs2) {
        BitSet ret = (BitSet) bs1.clone();
        ret.and(bs2);
        return ret;
    }

    public static int similarity(String key1, String key2) {
        BitSet charSig1 = new BitSet(32);
        BitSet sequSig1 = new BitSet(32);
        BitSet charSig2 = new BitSet(32);
        BitSet sequSig2 = new BitSet(32);

        getWordSig(key1, charSig1, sequSig1);
        getWordSig(key2, charSig2, sequSig2);

        // Bits 26 and 27, the letter and digit flags, are dropped before scoring.
        int charScore = similarity(charSig1.get(0, 26), charSig2.get(0, 26)); // bit[0..25]
        int seqScore = similarity2(sequSig1.get(0, 27), sequSig2.get(0, 27)); //bit[0..26]

        // Same letters but different lengths, e.g. "ab" and "abab", give 100 * 2 / 4 = 50 instead
        // of 100.
        if (charScore == EXACTLY_MATCH) {
            long len1 = convert(sequSig1.get(27, 32));
            long len2 = convert(sequSig2.get(27, 32));
            charScore = (int) (EXACTLY_MATCH * Math.min(len1, len2) / Math.max(len1, len2));
        }

        // The square root is truncated; e.g. scores 50 and 100 give 70.
        return (int) Math.sqrt(charScore * seqScore);
    }

    /**
     * Uses an unsigned shift, so a negative value ends after 64 bits instead of looping forever.
     */
    public static BitSet convert(long value) {
        BitSet bits = new BitSet();
        int index = 0;
        while (value != 0L) {
            if (value % 2L != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    public static long convert(BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }
}
