/*
 * A single map holds two kinds of entries, distinguished by key length. A one-character key maps
 * to a two-slot array holding the replacement and the longest phrase length starting with that
 * character. A longer key maps directly to its replacement phrase string. translate uses the
 * stored lengths to do greedy longest-match replacement from left to right.
 */
package com.lanmeren.util;

import java.util.HashMap;

/**
 * 简繁替换表
 */

class ConvertMap extends HashMap<String, Object> {

    /**
     * A single-character key unwraps slot 0 of its array, while a longer key is stored as a plain
     * string; returns null when there is no entry.
     */
    public String getValue(String key) {
        if (key.length() == 1) {
            Object[] val = (Object[]) super.get(key);
            return val == null ? null : (String) val[0];
        }
        return (String) super.get(key);
    }

    /**
     * Only single-character keys carry a phrase length; 0 means no entry, which makes translate
     * copy that character unchanged.
     */
    public int getMaxPhraseLen(String key) {
        if (key.length() == 1) {
            Object[] val = (Object[]) super.get(key);
            return val == null ? 0 : (Integer) val[1];
        }
        return 0;
    }
    /**
     * 添加简繁对照字.
     * @param key   简体.
     * @param val   繁体.
     * @param length   以此字开头的短语的最大长度
     */
    public void putWord(String key, String val, int length) {
        if (key.length() != 1) {
            System.out.println("putWord error: [" + key + "," + val + "]");
            return;
        }
        put(key, new Object[] { val, length });
    }
    /**
     * 添加简繁短语，这是一整个短语而不是单个字的简繁转换，例如'发短信'这样的转换
     * @param phrase
     */
    public void putPhrase(String phrase, String trPhrase) {
        if (phrase.length() == 1) { // 单字不作为短语处理
            System.out.println("putPhrase error: [" + phrase + "," + trPhrase + "]");
            return;
        }
        String word = phrase.substring(0, 1);   // 短语的首字
        try {
            Object[] val = (Object[]) super.get(word);
            // If the phrase's first character has no word entry, it is mapped to itself, so it
            // still carries a phrase length and still translates to itself when it appears alone.
            if (val == null) {
                putWord(word, word, 1);     // 首字映射为自身
                val = (Object[]) super.get(word);
            }
            // Keeps the longest phrase length seen; phrases of 2 and 4 characters that start with
            // the same character leave 4.
            val[1] = Math.max(phrase.length(), (Integer) val[1]);
            put(phrase, trPhrase);
        } catch (Exception e) {
             e.printStackTrace();
            System.out.println("==>" + phrase + "\t" + trPhrase);
        }
    }

    /**
     * do the translating .
     * @param text 简体或繁体字符串
     * @param transtalePhrase  未使用, 短语总是会被处理
     * @return 转换完成的简体或者繁体字符串
     */
    public String translate(String text, boolean transtalePhrase) {
        StringBuilder ret = new StringBuilder();

        int i = 0;
        lp1: while (i < text.length()) {
            String chara = text.substring(i, i + 1);
            // The length is capped by the remaining text so substring stays in range: at index 8
            // of a 10-character string with a maximum of 4, only lengths 2 and 1 are tried.
            int len = Math.min(getMaxPhraseLen(chara), text.length() - i);

            // The longest candidate is tried first, so a phrase wins over its first character;
            // length 1 falls back to the single-character entry.
            for (; len >= 1; len--) {
                String key = text.substring(i, i + len);
                String value = getValue(key);
                if (value != null) {
                    ret.append(value);
                    i += len;
                    continue lp1;
                }
            }

            // No entry matched at this position, so the character is copied as is.
            ret.append(chara);
            i++;
        }

        return ret.toString() ;
    }
}
