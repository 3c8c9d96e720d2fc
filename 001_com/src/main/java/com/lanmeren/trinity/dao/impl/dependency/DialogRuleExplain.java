/*
 * Shows a rule-explanation string as read-only HTML, coloring each method call and the value
 * reported after it. appendColor walks the text from one "(" to the next. For each, getEndIndex
 * finds the matching ")", appendEndColor colors any " : value" that follows, and getMethodLength
 * measures the uppercase name before the "(" so a font tag can wrap it. Colors come from a shared
 * static list that is filled on first use and cycled in order. The constructor only sets the
 * title, modality and a fixed size; RuleExplain then applies a BorderLayout to the dialog and
 * fills the pane it is given.
 */
package com.lanmeren.trinity.dao.impl.dependency;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class DialogRuleExplain extends JDialog {
    private static final long serialVersionUID = -7094466726322714458L;

    private String RuleExplain;

    private JButton bnOK;
    private JPanel jPanelButton;
    private JTextPane tp;

    /**
     * Returns the same pane it receives, now holding the colored text in an html wrapper with
     * editing disabled.
     */
    public JTextPane RuleExplain(JTextPane tp, String RuleExplain) {
        this.setLayout(new BorderLayout());
        tp.setContentType("text/html");
        tp.setText("<html>" + appendColor(RuleExplain) + "</html>");
        tp.setEditable(false);
        return tp;
    }

    public DialogRuleExplain(JFrame frame) {
        super(frame, "Rule Explain", true);
        this.setResizable(false);
    }

    static String colorStart = "<CC>";
    static String colorEnd = "</CC>";

    private static String color1 = "00FF00";
    private static String color2 = "FF0000";
    private static String color3 = "0000FF"; // Blue
    private static String color4 = "00FFFF";
    private static String color5 = "FF8C00"; // Dark Orange
    private static String color6 = "C71585";
    private static String color7 = "FFFFE0";
    private static String color8 = "000080"; // Navy
    private static String color9 = "FF1493";
    private static String color10 = "800000"; // Maroon

    /**
     * initList adds the ten colors three times (30 entries), but appendColor indexes it with count
     * % 10, so calls cycle color1 through color10.
     */
    private static List<String> colorList = new ArrayList<String>();

    private static void initList() {
        for (int i = 0; i < 3; i++) {
            colorList.add(color1);
            colorList.add(color2);
            colorList.add(color3);
            colorList.add(color4);
            colorList.add(color5);
            colorList.add(color6);
            colorList.add(color7);
            colorList.add(color8);
            colorList.add(color9);
            colorList.add(color10);
        }
    }

    // Wraps each method name and its " : value" result in a font color tag.
    private static String appendColor(String ruleExplain) {

        if (colorList.isEmpty())
            initList();

        StringBuffer rule = new StringBuffer(ruleExplain);

        int count = 0;
        int index = 0;
        int index1 = 0;
        int endIndex = 0;
        while (index1 != -1) {
            index1 = rule.indexOf("(", index);
            if (index1 == -1)
                break;
            // The first call gets color1 and the eleventh wraps back to color1; the name and its
            // value share the same color.
            String methodColor = colorList.get(count++ % 10);
            // endIndex is one past the matching ")", so everything from there on is swapped for
            // its colored version.
            endIndex = getEndIndex(rule.toString(), index1) + 1;
            String newEndStr = appendEndColor(rule.substring(endIndex), methodColor);
            rule.delete(endIndex, rule.length());
            rule.append(newEndStr);
            // The closing tag goes in first because it sits at index1 and leaves earlier text in
            // place, so getMethodLength still finds the name just before it. For "S() : True" the
            // name "S" has length 1, so the opening tag lands at 0.
            rule.insert(index1, "</font>");
            rule.insert(index1 - getMethodLength(rule, index1 - 1), "<font color=\"#" + methodColor + "\">");
            // The opening tag adds 22 characters and "</font>" adds 7, so this "(" has moved to
            // index1 + 29. Searching from index1 + 30 starts just past it, and nested calls
            // further right are still found.
            index = index1 + 30;

        }
        return rule.toString();
    }

    /**
     * Tails that do not begin with " : " are returned unchanged. The value is the second
     * whitespace token with any trailing comma dropped. The closing tag is inserted first, at 3 +
     * value length, so position 3 is still right for the opening tag.
     */
    private static String appendEndColor(String endStr, String color) {
        if (!endStr.startsWith(" : ")) {
            return endStr;
        }
        StringTokenizer stk = new StringTokenizer(endStr);
        stk.nextToken(); // :
        String valueStr = stk.nextToken();
        if (valueStr.endsWith(","))
            valueStr = valueStr.substring(0, valueStr.length() - 1);
        StringBuffer temp = new StringBuffer(endStr);
        temp.insert(valueStr.length() + 3, "</font>");
        temp.insert(3, "<font color=\"#" + color + "\">");
        return temp.toString();
    }

    /**
     * Tracks nesting depth from start and returns the ")" that brings it back to zero. If start is
     * not "(", it returns the first ")". It returns start when nothing closes, which makes the
     * caller's +1 step just past it.
     */
    private static int getEndIndex(String data, int start) {
        char[] chs = data.toCharArray();
        int deep = 0;
        for (int i = start; i < chs.length; i++) {
            char c = chs[i];
            if (deep == 0 && c == ')')
                return i;
            if (c == '(') {
                deep++;
            } else if (c == ')') {
                if (deep > 0) {
                    deep--;
                    if (deep == 0) {
                        return i;
                    }
                }
            }
        }
        return start;
    }

    /**
     * Counts consecutive A–Z letters going backward from index, so lowercase letters, digits or
     * "." end the name. An index of -1 gives 0.
     */
    private static int getMethodLength(StringBuffer rule, int index) {
        char[] chars = rule.toString().toCharArray();
        String temp = "";
        for (int i = index; i >= 0; i--) {
            char c = chars[i];
            if (!isEnglishChar(c))
                break;
            temp = c + temp;
        }
        return temp.length();
    }

    private static boolean isEnglishChar(char c) {
        if('A' <= c && c <= 'Z')
            return true;
        
        return false;
    }
}
