/*
 * Checks dependency expressions in one of three shapes: a logical combination, a single
 * comparison, or a lone attribute call. validate picks the shape with a text test on the whole
 * expression, cuts it into tokens with tokenize, and checks each token against the lists in
 * JobDependencySyntax. It returns true only when every piece passes and otherwise throws
 * DependencySyntaxException with a numbered code, so it never returns false. As a side effect, the
 * split pieces and child parsers are kept in fields and read back through the getters.
 */
package com.lanmeren.jcs.server.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Validates dependency expression syntax without evaluating it. An expression with a logical
 * operator is split at its first top-level logical operator into what precedes it, the operator
 * and the rest, so "a and b or c" becomes a,
 * and, "b or c". Grouping is to the right, with no precedence. Each piece is checked by a child
 * parser kept in leftParser and rightParser.
 */
public class JobDependencySyntaxParser {

    /**
     * Text under validation; validate and both contains helpers read this field.
     */
    private String expression;
    /**
     * Set by validate: left, operator and right hold the text on each side of a logical operator,
     * or the three tokens of a comparison. validate leaves them untouched for a lone element.
     */
    private String left;
    private String operator;
    private String right;
    /**
     * Children built for the two sides of a logical expression; null otherwise.
     */
    private JobDependencySyntaxParser leftParser;
    private JobDependencySyntaxParser rightParser;
    /**
     * Being final and false, keeps log silent.
     */
    private final boolean verbose = false;

    /**
     * No check here; a null expression is rejected by validate.
     */
    public JobDependencySyntaxParser(String expression) {
        this.expression = expression;
    }

    /**
     * The logical split gives "r()" (tokenize drops the '!'), "and", and "tx() >
     * datediff('1900-01-01',0)". The left passes as an attribute call, and the right as a
     * transaction function, '>' and a date function, so this prints true.
     */
    public static void main(String[] args) throws DependencySyntaxException {
        JobDependencySyntaxParser parser = new JobDependencySyntaxParser("!r() and tx() > datediff('1900-01-01',0)");
        boolean isValid = parser.validate();
        System.out.println(isValid);
    }

    public boolean validate() throws DependencySyntaxException {
        // An empty string passes these first checks and fails later with Code 130.
        if (expression == null) {
            throw new DependencySyntaxException("Empty Systax");
        }

        // Compares totals only, so ")(" passes here.
        if (countChar(expression, '(') != countChar(expression, ')')) {
            throw new DependencySyntaxException("Wrong Parenthesis");
        }

        // True only for AND, OR, and or or with a space on both sides.
        boolean hasLogicalOperator = containsLogicalOperator(expression);

        if (hasLogicalOperator) {

            // Groups stay whole here; the loop unwraps an expression wrapped in one pair of
            // parentheses, so "(a() and b())" yields "a()", "and", "b()".
            List tokens = tokenize(expression, false);
            while (tokens.size() == 1 && ((String) tokens.get(0)).startsWith("(")) {
                tokens = tokenize((String) tokens.get(0), true);
            }

            if (tokens.size() < 3) {
                throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 110");
            } else {
                String rest = "";
                int opIndex = 1;
                // The search starts at index 1, so the first token is always an operand, and the
                // operator must have a token after it.
                while (opIndex < tokens.size() && !JobDependencySyntax.logicalOperators.contains(tokens.get(opIndex))) {
                    opIndex++;
                }
                if (opIndex >= tokens.size() - 1) {
                    throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 110");
                }
                String head = "";
                // Tokens on each side of the operator are rejoined with single spaces, so the
                // original spacing is not kept.
                for (int i = 0; i < opIndex; i++) {
                    head += " " + (String) tokens.get(i);
                }
                for (int i = opIndex + 1; i < tokens.size(); i++) {
                    rest += " " + (String) tokens.get(i);
                }
                left = head.trim();
                operator = (String) tokens.get(opIndex);
                right = rest.trim();
                log("parsing..");
                log("left  : " + left);
                log("oper  : " + operator);
                log("right : " + right);
                log("");
                // Each side is validated in turn; the results are ignored because failure arrives
                // as an exception.
                leftParser = new JobDependencySyntaxParser(left);
                leftParser.validate();
                rightParser = new JobDependencySyntaxParser(right);
                rightParser.validate();
                return true;
            }

        } else {

            // True for any '=', '<' or '>' anywhere in the text.
            boolean hasComparisonOperator = containsComparisonOperator(expression);

            if (hasComparisonOperator) {

                // Passing true expands each parenthesized group into its inner tokens.
                List tokens = tokenize(expression, true);

                // tokenize never returns null or an empty list, so the loop keeps expanding the
                // first token while it still starts with '('.
                while (tokens != null && ((String) tokens.get(0)).startsWith("(")) {
                    List inner = tokenize((String) tokens.get(0), true);
                    inner.addAll(tokens.subList(1, tokens.size()));
                    tokens = inner;
                }

                // Requires exactly operand, operator, operand; "tx() > td() > tt()" gives five
                // tokens and fails with Code 120.
                if (tokens.size() == 3) {
                    left = (String) tokens.get(0);
                    operator = (String) tokens.get(1);
                    right = (String) tokens.get(2);

                    log("validating..");
                    log("left  : " + left);
                    log("oper  : " + operator);
                    log("right : " + right);
                    log("");

                    boolean find = false;

                    // A date function needs two arguments, each a run of non-space characters:
                    // "datediff('1900-01-01',0)" passes, "datediff(x)" does not.
                    for (String fn : (List<String>) JobDependencySyntax.dateFunctions) {
                        if (Pattern.matches(fn+"\\(\\s*\\S+\\s*,\\s*\\S+\\s*\\)", left)) {
                            find = true;
                            break;
                        }
                    }

                    // THIS forms must be bare; "THIS()" matches none of the three checks.
                    for (String fn : (List<String>) JobDependencySyntax.thisFunctions) {
                        if (Pattern.matches(fn, left)) {
                            find = true;
                            break;
                        }
                    }

                    // Transaction functions must have empty parentheses.
                    for (String fn : (List<String>) JobDependencySyntax.transactionFunctions) {
                        if (Pattern.matches(fn + "\\(\\)", left)) {
                            find = true;
                            break;
                        }
                    }

                    if (find == false) {
                        throw new DependencySyntaxException("Syntax Error [" + left + "] Code 121");
                    }

                    boolean findOperator = false;

                    // Only the five listed operators pass, so "=>" fails with Code 122.
                    for (String op : (List<String>) JobDependencySyntax.comparisonOperators) {
                        if (Pattern.matches(op, operator)) {
                            findOperator = true;
                            break;
                        }
                    }

                    if (findOperator == false) {
                        throw new DependencySyntaxException("Syntax Error [" + operator + "] Code 122");
                    }

                    find = false;

                    // The right side gets the same three checks and fails with Code 123.
                    for (String fn : (List<String>) JobDependencySyntax.dateFunctions) {
                        if (Pattern.matches(fn+"\\(\\s*\\S+\\s*,\\s*\\S+\\s*\\)", right)) {
                            find = true;
                            break;
                        }
                    }

                    for (String fn : (List<String>) JobDependencySyntax.thisFunctions) {
                        if (Pattern.matches(fn, right)) {
                            find = true;
                            break;
                        }
                    }

                    for (String fn : (List<String>) JobDependencySyntax.transactionFunctions) {
                        if (Pattern.matches(fn + "\\(\\)", right)) {
                            find = true;
                            break;
                        }
                    }

                    if (find == false) {
                        throw new DependencySyntaxException("Syntax Error [" + right + "] Code 123");
                    }

                    return true;

                } else {
                    throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 120");
                }

            } else {
                log("validating..");
                log("elem  : " + expression);
                log("");

                // Removing every '!' allows any number of negations: "!S()" and "!!s()" pass,
                // while "S( )" fails with Code 130.
                String expr = expression.replaceAll("!", "");

                boolean find = false;

                for (String fn : (List<String>) JobDependencySyntax.attributeNames) {
                    if (Pattern.matches(fn + "\\(\\)", expr)) {
                        find = true;
                        break;
                    }
                }

                if (find == false) {
                    throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 130");
                } else {
                    return true;
                }
            }

        }

    }

    /**
     * Reads the field, not the parameter; validate always passes the field, so the two agree.
     */
    private boolean containsComparisonOperator(String expression) {
        for (String op : (List<String>) JobDependencySyntax.comparisonOperators) {
            if (this.expression.indexOf(op) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a space on both sides, so "a() and(b())" is not seen as logical.
     */
    private boolean containsLogicalOperator(String expression) {
        for (String op : (List<String>) JobDependencySyntax.logicalOperators) {
            if (this.expression.indexOf(" " + op + " ") > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the text into tokens in one pass, moving between states by flags. A token that starts
     * with a letter runs to a space, '=', '>', '<' or the end. Once it opens '(', it runs through
     * the matching ')', so "datediff('1900-01-01',0)" with its quote and comma is one token. A run
     * of '=', '<' and '>' forms an operator token. A group opened by '(' outside a token is kept
     * whole with its parentheses when compOperator is false, or replaced by the tokens of its
     * inside when true. Spaces, '!' and digits outside tokens are dropped.
     */
    private List tokenize(String expression, boolean compOperator) throws DependencySyntaxException {
        if (countChar(expression, '(') != countChar(expression, ')')) {
            throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 141");
        }
        char[] chars = expression.toCharArray();
        char ch;
        List elements = new ArrayList();
        String element = "";
        // closeCounter and parenthesisCounter count ')' and '(' from the first '(' of a group or
        // call; the group ends when they are equal.
        int closeCounter = 0;
        int startIndexToCut = 0;
        int parenthesisCounter = 0;
        // True while collecting a token that began with a letter.
        boolean isStatusLogicalOperator = false;
        // True inside a group that opened outside any token; its characters only move the
        // counters.
        boolean isInsideOfParenthesis = false;
        // True while a letter token's call parentheses are open, so spaces and commas stay inside
        // it.
        boolean isStartedWithLeftParenthesis = false;
        boolean isComparisonOperator = false;
        for (int i = 0; i < chars.length; i++) {
            ch = chars[i];

            if (isInsideOfParenthesis == false &&
                    (Character.isLetter(ch) || isStatusLogicalOperator)) {
                isStatusLogicalOperator = true;
                element += ch;

                if (ch == '(') {
                    if (parenthesisCounter == 0) {
                        parenthesisCounter++;
                        startIndexToCut = i;
                        isStartedWithLeftParenthesis = true;
                    } else {
                        parenthesisCounter++;
                    }

                } else if (ch == ')') {
                    closeCounter++;
                    if (parenthesisCounter == closeCounter) {
                        isStartedWithLeftParenthesis = false;
                        int endIndexToCut = i + 1;
                        startIndexToCut = 0;
                        endIndexToCut = 0;
                        closeCounter = 0;
                        parenthesisCounter = 0;
                    }
                }

                // The token ends once its parentheses are closed and the next character is a
                // space, '=', '>', '<' or the end.
                if (isStartedWithLeftParenthesis == false &&
                        (i == chars.length - 1
                        || chars[i + 1] == ' '
                        || chars[i + 1] == '='
                        || chars[i + 1] == '>'
                        || chars[i + 1] == '<')) {
                    if (isStatusLogicalOperator) {
                        elements.add(element);
                        element = "";
                        isStatusLogicalOperator = false;
                    }
                }

            } else if (isInsideOfParenthesis == false && (ch == '='
                    || ch == '>'
                    || ch == '<'
                    || isComparisonOperator)) {

                isComparisonOperator = true;

                element += ch;

                // An operator run ends before a space, a letter or the end, so "tx()>=td()" yields
                // ">=".
                if (i == chars.length - 1 || chars[i + 1] == ' ' || Character.isLetter(chars[i + 1])) {
                    if (isComparisonOperator) {
                        elements.add(element);
                        element = "";
                        isComparisonOperator = false;
                    }
                }

            } else if (ch == '(') {
                if (parenthesisCounter == 0) {
                    parenthesisCounter++;
                    startIndexToCut = i;
                    isInsideOfParenthesis = true;
                } else {
                    parenthesisCounter++;
                }
            } else if (ch == ')') {
                closeCounter++;
                if (parenthesisCounter == closeCounter) {
                    isInsideOfParenthesis = false;
                    int endIndexToCut = i + 1;
                    // The inside is tokenized with false, so groups nested in it stay whole.
                    if (compOperator) {
                        elements.addAll(tokenize(expression.substring(startIndexToCut + 1, endIndexToCut - 1), false));
                    } else {
                        elements.add(expression.substring(startIndexToCut, endIndexToCut));
                    }
                    startIndexToCut = 0;
                    endIndexToCut = 0;
                    closeCounter = 0;
                    parenthesisCounter = 0;
                }
            } else if (isInsideOfParenthesis == false
                    && !(ch == ' '
                    || ch == '='
                    || ch == '>'
                    || ch == '<'
                    || ch == '!'
                    || Character.isDigit(ch)
                    || Character.isLetter(ch))) {
                // A character such as ',' or a quote that would start a token outside any group
                // stops tokenizing.
                throw new DependencySyntaxException("Syntax Error [" + ch + "] at " + i + " Code 142");
            }

        }

        // Text with only dropped characters, such as " ! ", gives Code 143.
        if (elements.size() == 0) {
            throw new DependencySyntaxException("Syntax Error [" + expression + "] Code 143");
        }

        return elements;
    }

    private int countChar(String expression, char c) {
        int counter = 0;
        char[] chars = expression.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                counter++;
            }
        }
        return counter;
    }

    private void log(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Read after validate; holds null before validate runs.
     */
    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public JobDependencySyntaxParser getLeftParser() {
        return leftParser;
    }

    public void setLeftParser(JobDependencySyntaxParser leftParser) {
        this.leftParser = leftParser;
    }

    public JobDependencySyntaxParser getRightParser() {
        return rightParser;
    }

    public void setRightParser(JobDependencySyntaxParser rightParser) {
        this.rightParser = rightParser;
    }

}
