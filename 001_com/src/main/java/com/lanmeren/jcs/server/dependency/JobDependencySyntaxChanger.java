/*
 * Rewrites a dependency expression into Java expression text. The public method quotes each
 * parenthesized run of exactly 36 letters, digits or hyphens and puts spaces around comparison
 * operators. The private overload then replaces each delimited token found in
 * JobDependencySyntax.operatorToJava or keywordToJavaCode. It calls itself once per replacement,
 * passing the rewritten string and the index to resume from. For example, "tx()>=td()" becomes
 * "jd.TX() >= jd.TD()".
 */
package com.lanmeren.jcs.server.dependency;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobDependencySyntaxChanger {

    private static boolean debugEnabled = false;

    public static String convertSyntaxToJavaCodes(String jds) {
        // Quote 36-character ids given as function arguments
        Pattern p3 = Pattern.compile("\\([a-zA-Z0-9\\-]{36}\\)");
        // The matcher scans the text as it was before quoting while jds collects the replacements;
        // String.replace swaps every copy of the matched group, so each such id gains quotes
        // wherever it appears.
        Matcher m3 = p3.matcher(jds);
        while (m3.find()) {
            jds = jds.replace(m3.group(), m3.group().replace("(", "(\"").replace(")", "\")"));
        }

        char[] chararray = jds.toCharArray();
        char newchar;

        // Separate comparison operators from their operands with spaces
        String tempjds = "";
        boolean operator = false;
        for (int i = 0; i < jds.length(); i++) {
            newchar = chararray[i];
            // This is the first character of an operator run; a space goes before it unless one is
            // already there. The check reads chararray[i - 1], so the text must not begin with an
            // operator.
            if (!operator && (newchar == '>' || newchar == '<' || newchar == '=')) {
                operator = true;
                // For "!=", the '!' already copied is taken back and written again with the '='. A
                // space goes before it unless the character before '!' is a space, so "a!=b" reads
                // "a !=" at this point.
                if (newchar == '=' && chararray[i - 1] == '!') {
                    tempjds = tempjds.substring(0, tempjds.length() - 1)
                            + (i >= 2 && chararray[i - 2] != ' ' ? " !" : "!") + newchar;
                } else if (chararray[i - 1] != ' ') {
                    tempjds = tempjds + ' ' + newchar;
                } else {
                    tempjds = tempjds + newchar;
                }
            } else if (operator && (newchar == '>' || newchar == '<' || newchar == '=')) {
                tempjds = tempjds + newchar;
            } else if (!operator || (newchar == '>' && newchar == '<' && newchar == '=')) {
                tempjds = tempjds + newchar;
            } else {
                if (newchar != ' ') {
                    tempjds = tempjds + ' ' + newchar;
                } else {
                    tempjds = tempjds + newchar;
                }
                operator = false;
            }
        }

        jds = tempjds;
        // The trailing space makes the last token end at a delimiter so the scanner handles it;
        // trim removes it again.
        jds = jds + " ";

        return convertSyntaxToJavaCodes(jds, 0).trim();
    }

    /**
     * Scans from start only; text before start has already been rewritten and is never scanned
     * again.
     */
    private static String convertSyntaxToJavaCodes(String jds, int start) {
        log("==>" + start + "==>" + jds);
        String orgJds = jds;
        char[] chararray = jds.toCharArray();
        char newchar;
        String tempKey = "";
        int tempStart = start;
        int tempEnd = start;
        for (int i = start; i < jds.length(); i++) {
            newchar = chararray[i];
            tempEnd = i;
            // A '!' right before '=' stays in the token so "!=" is looked up whole.
            if (JobDependencySyntax.tokenDelimiters.contains(newchar + "")
                    && !(newchar == '!' && i + 1 < jds.length() && chararray[i + 1] == '=')) {
                tempKey = tempKey.trim();
                // Uppercasing lets lowercase and mixed-case spellings resolve.
                tempKey = tempKey.toUpperCase();
                log("tempKey>>" + tempKey + "<< s:" + tempStart + " e:" + tempEnd);
                if (JobDependencySyntax.operatorToJava.get(tempKey) != null) {
                    log("Opera>>" + orgJds.substring(0, tempStart) + " + "
                            + JobDependencySyntax.operatorToJava.get(tempKey) + " + "
                            + orgJds.substring(tempEnd, orgJds.length()));
                    // The resume index lands on the same delimiter in the new text; replacing "="
                    // with "==" shifts it by one.
                    return convertSyntaxToJavaCodes(orgJds.substring(0, tempStart)
                            + JobDependencySyntax.operatorToJava.get(tempKey)
                            + orgJds.substring(tempEnd, orgJds.length()),
                            tempEnd + (((String) JobDependencySyntax.operatorToJava.get(tempKey)).length() - tempKey.length()));
                } else if (JobDependencySyntax.keywordToJavaCode.get(tempKey) != null) {
                    // A THIS not followed by a comma, after any spaces, becomes "jd.THISINNUM()",
                    // whose 14 characters set the resume shift. Before a comma it falls through to
                    // the mapped "jd.THIS()".
                    if (tempKey.equalsIgnoreCase("THIS")) {
                        if (getNextCharOfThis(jds, tempEnd) != ',') {
                            log("Attri>>" + orgJds.substring(0, tempStart) + " + "
                                    + JobDependencySyntax.keywordToJavaCode.get(tempKey) + " + "
                                    + orgJds.substring(tempEnd, orgJds.length()));
                            return convertSyntaxToJavaCodes(orgJds.substring(0, tempStart)
                                    + "jd.THISINNUM()" + orgJds.substring(tempEnd, orgJds.length()),
                                    tempEnd + (14 - tempKey.length()));
                        }
                    } else if (tempKey.equalsIgnoreCase("THISTD")) {
                        // The same rule applies to THISTD and, below, THISTT, each replacement
                        // being 16 characters long.
                        if (getNextCharOfThis(jds, tempEnd) != ',') {
                            log("Attri>>" + orgJds.substring(0, tempStart) + " + "
                                    + JobDependencySyntax.keywordToJavaCode.get(tempKey) + " + "
                                    + orgJds.substring(tempEnd, orgJds.length()));
                            return convertSyntaxToJavaCodes(orgJds.substring(0, tempStart)
                                    + "jd.THISTDINNUM()" + orgJds.substring(tempEnd, orgJds.length()),
                                    tempEnd + (16 - tempKey.length()));
                        }
                    } else if (tempKey.equalsIgnoreCase("THISTT")) {
                        if (getNextCharOfThis(jds, tempEnd) != ',') {
                            log("Attri>>" + orgJds.substring(0, tempStart) + " + "
                                    + JobDependencySyntax.keywordToJavaCode.get(tempKey) + " + "
                                    + orgJds.substring(tempEnd, orgJds.length()));
                            return convertSyntaxToJavaCodes(orgJds.substring(0, tempStart)
                                    + "jd.THISTTINNUM()" + orgJds.substring(tempEnd, orgJds.length()),
                                    tempEnd + (16 - tempKey.length()));
                        }
                    }

                    log("Attri>>" + orgJds.substring(0, tempStart) + " + "
                            + JobDependencySyntax.keywordToJavaCode.get(tempKey) + " + "
                            + orgJds.substring(tempEnd, orgJds.length()));
                    // In the general case, the token S in "S() " becomes "jd.S", giving "jd.S() ",
                    // and scanning resumes at 1 + (4 - 1) = 4, the '('.
                    return convertSyntaxToJavaCodes(orgJds.substring(0, tempStart)
                            + JobDependencySyntax.keywordToJavaCode.get(tempKey)
                            + orgJds.substring(tempEnd, orgJds.length()),
                            tempEnd + (((String) JobDependencySyntax.keywordToJavaCode.get(tempKey)).length() - tempKey.length()));
                } else {
                    // Text such as a number, a quoted id, or an empty token between two delimiters
                    // is left alone; the next token starts after this delimiter.
                    tempKey = "";
                    tempStart = tempEnd + 1;
                }
            } else {
                tempKey = tempKey + newchar;
            }
        }
        // Reached only when nothing from start onward was replaced, so this is the finished text.
        return orgJds;
    }

    /**
     * Returns the nearest non-space character before tempStart, or '=' if there is none.
     */
    private static char getPreviousCharOfThis(String jds, int tempStart) {
        char[] chararray = jds.toCharArray();
        char prevchar;
        for (int i = tempStart - 1; i >= 0; i--) {
            prevchar = chararray[i];
            if (prevchar != ' ') {
                return prevchar;
            }
        }
        return '=';
    }

    /**
     * Returns the nearest non-space character at or after tempEnd, counting the delimiter itself,
     * or '=' when only spaces remain; '=' is not a comma, so a trailing THIS takes the numeric
     * form.
     */
    private static char getNextCharOfThis(String jds, int tempEnd) {
        char[] chararray = jds.toCharArray();
        char nextchar;
        for (int i = tempEnd; i < jds.length(); i++) {
            nextchar = chararray[i];
            if (nextchar != ' ') {
                return nextchar;
            }
        }
        return '=';
    }

    private static void log(String s) {
        if (debugEnabled) {
            System.out.println(s);
        }
    }

}
