/*
 * Tokenizes and detokenizes text by position: the pattern marks with 'T' the positions to replace,
 * and an optional checksum rule validates the input first and rewrites its check digit at the end.
 * All marked characters except the last go through a mapping table from MappingTableFactory. The
 * last marked character picks that table and is itself rotated by five. token uses getMap with
 * transChar and detoken undoes it with getAntiMap and reveresChar. Both methods fill tokenIdx
 * through parsePattern and set mapID, so an instance keeps state between calls.
 */
package com.lanmeren.dis.datasafety.rule.token;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RunnerToken {
    private String pattern, checksumRule;
    /**
     * Chosen by init from checksumRule; for any value other than "TW SID" or "VISA" it stays null,
     * and then no validation or check-digit rewrite happens.
     */
    private IChecksumRule icheck;
    /**
     * Input positions of the pattern's 'T' marks, appended to by parsePattern; token and detoken
     * read it by position within the parsed token string.
     */
    private List<Integer> tokenIdx = new ArrayList<Integer>();
    protected int mapID;
    protected Timestamp stamp;

    public RunnerToken(String pattern, String checksumRule) {
        this.pattern = pattern;
        this.checksumRule = checksumRule;
        init();
    }

    public void init() {
        if ("TW SID".equals(checksumRule))
            icheck = new TWSidCheck();
        else if ("VISA".equals(checksumRule)) {
            icheck = new VISACheck();
        }
    }

    public String token(String text) throws Exception {
        this.stamp = new Timestamp(System.currentTimeMillis());
        StringBuffer sb = new StringBuffer(text);
        if (icheck != null && !icheck.validate(sb)) {
            throw new Exception("invalid check sum rule [" + this.checksumRule
                    + "]");
        }
        String token = parsePattern(text);
        // The marked characters except the last are swapped through the mapping table; the last
        // one is only rotated by transChar, so it still carries the table choice that detoken can
        // recover.
        String tokenContent = token.substring(0, token.length() - 1);
        char lastTokenChar = token.charAt(token.length() - 1);
        MappingTableFactory mapfactory = new MappingTableFactory();
        // The table is picked by the last marked character's code modulo 10, e.g. '7' (code 55)
        // gives table 5 and 'A' (code 65) also gives 5.
        mapID = lastTokenChar % 10;
        Map<String, String> mappingTable = mapfactory.getMap(mapID);
        for (int i = 0; i < tokenContent.length(); i++) {
            String afterToken = mappingTable.get(String.valueOf(tokenContent.charAt(i)));
            sb = sb.replace(tokenIdx.get(i), tokenIdx.get(i) + 1, afterToken);
        }
        String lastTokenStr = String.valueOf(transChar(lastTokenChar));
        sb.replace(tokenIdx.get(tokenIdx.size() - 1),
                tokenIdx.get(tokenIdx.size() - 1) + 1, lastTokenStr);
        String result = sb.toString();
        // Lets the checksum rule recompute its check digit over the tokenized buffer.
        if (icheck != null)
            result = icheck.replace(sb);

        return result;

    }

    public String detoken(String text) throws Exception {
        StringBuffer sb = new StringBuffer(text);
        if (icheck != null && !icheck.validate(sb)) {
            throw new Exception();
        }
        String token = parsePattern(text);
        String tokenContent = token.substring(0, token.length() - 1);
        char lastTokenChar = token.charAt(token.length() - 1);
        // Rotating back first restores the original last character, so mapID matches the table
        // that token used and getAntiMap can reverse it.
        lastTokenChar = reveresChar(lastTokenChar);
        mapID = lastTokenChar % 10;
        MappingTableFactory mapfactory = new MappingTableFactory();
        Map<String, String> mappingTable = mapfactory.getAntiMap(mapID);
        for (int i = 0; i < tokenContent.length(); i++) {
            String afterToken = mappingTable.get(String.valueOf(tokenContent.charAt(i)));
            sb.replace(tokenIdx.get(i), tokenIdx.get(i) + 1, afterToken);
        }
        String lastTokenStr = String.valueOf(lastTokenChar);
        sb.replace(tokenIdx.get(tokenIdx.size() - 1),
                tokenIdx.get(tokenIdx.size() - 1) + 1, lastTokenStr);
        
        String result = sb.toString();
        if (icheck != null)
            result = icheck.replace(sb);

        return result;
    }

    private String parsePattern(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            // The checksum position is skipped even when it is marked 'T', so the check digit is
            // left for icheck.replace; pattern indexes are read straight into text, so text must
            // reach every 'T' position.
            if (icheck != null && i == icheck.getCheckSumIdx()) {
                continue;
            }

            if ("T".equals(String.valueOf(pattern.charAt(i)))) {
                tokenIdx.add(i);
                sb.append(text.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Rotates a digit or ASCII letter five places forward within its own range and leaves other
     * characters as they are, e.g. '7' becomes '2' and 'Y' becomes 'D'.
     */
    private char transChar(char ch) {
        if (ch >= '0' && ch <= '9') {
            ch += 5;
            if (ch > '9') {
                ch = (char) (ch - '9' - 1 + '0');
            }
        } else if (ch >= 'A' && ch <= 'Z') {
            ch += 5;
            if (ch > 'Z') {
                ch = (char) (ch - 'Z' - 1 + 'A');
            }
        } else if (ch >= 'a' && ch <= 'z') {
            ch += 5;
            if (ch > 'z') {
                ch = (char) (ch - 'z' - 1 + 'a');
            }
        }
        return ch;
    }

    /**
     * Inverse of transChar, rotating five places back, e.g. '2' becomes '7' and 'D' becomes 'Y'.
     */
    private char reveresChar(char ch) {
        if (ch >= '0' && ch <= '9') {
            ch -= 5;
            if (ch < '0') {
                ch = (char) (ch - '0' + 1 + '9');
            }
        } else if (ch >= 'A' && ch <= 'Z') {
            ch -= 5;
            if (ch < 'A') {
                ch = (char) (ch - 'A' + 1 + 'Z');
            }
        } else if (ch >= 'a' && ch <= 'z') {
            ch -= 5;
            if (ch < 'a') {
                ch = (char) (ch - 'a' + 1 + 'z');
            }
        }
        return ch;
    }

}
