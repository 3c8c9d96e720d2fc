/*
 * Classifies a list of Token objects into integer codes, using each token's trimmed, lowercased
 * rule text. A cursor lets a parser advance one token at a time. token holds the code of the
 * element under the cursor, or the period code once the cursor passes the end, where period serves
 * as the end marker. tokentemp holds a Token object: after getToken it is the element just
 * consumed. leftParntnextToken re-reads the element under the cursor without moving it.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.transformer.Token;

import java.util.List;

public class PostActionTokenizer {

    /* Token values */
    public static final int semicolon = 0; // ;
    public static final int period = 1; // .
    public static final int plusop = 2; // +
    public static final int minusop = 3; // -
    public static final int timesop = 4; // *
    public static final int divideop = 5; // /
    public static final int modop = 6; // %
    public static final int equalop = 7; // ==
    public static final int assignequalop = 8; // :=
    public static final int notequalop = 9; // !=
    public static final int greaterop = 10; // >
    public static final int smallerop = 11; // <
    public static final int greatequalop = 12; // >=
    public static final int smallequalop = 13; // <=
    public static final int plusequalop = 14; // +=
    public static final int minusequalop = 15; // -=
    public static final int multipleequalop = 16; // *=
    public static final int divideequalop = 17; // /=
    public static final int modequalop = 18; // %=
    public static final int plusplusop = 19; // ++
    public static final int minusminusop = 20; // --
    public static final int andop = 21; // &&
    public static final int orop = 22; // ||
    public static final int lparen = 23; // (
    public static final int rparen = 24; // )
    /**
     * Code for any text that matches no operator or keyword and that Double.parseDouble rejects.
     */
    public static final int letter = 25;
    /**
     * Code for any text that Double.parseDouble accepts, for example 3.5, -2 or 10f.
     */
    public static final int number = 26;
    public static final int statvar = 27;// var
    public static final int statif = 28;
    public static final int statelseif = 29;// elseif
    public static final int statelse = 30;// else
    public static final int statfor = 31;
    public static final int statwhile = 32;
    public static final int statlabel = 33;// :start
    public static final int statgoto = 34;
    public static final int statreturn = 35;
    public static final int statbreak = 36;
    public static final int statcontinue = 37;
    public static final int variable = 38;
    public static final int blockbegin = 39; // {
    public static final int blockend = 40; // }

    /* Token spellings */
    private static String[] spelling = {";", ".", "+", "-", "*", "/", "%", "==", ":=", "!=", ">", "<", ">=", "<=", "+=", "-=", "*=", "/=", "%=", "++", "--", "&&", "||", "(",
            ")", "letter", "number","var","if","elseif","else","for","while","label","goto","return","break","continue","variable","{","}"};

    public static String toString(int i)
    {
        if (i < 0 || i > 27)
            return "";
        return spelling[i];
    }/* toString */

    /**
     * Token sequence being classified; it is supplied by the caller and read in place.
     */
    private List<Token> paramlist;
    public Token tokentemp;
    /**
     * Index of the element that the next getToken returns; it equals the list size once everything
     * has been consumed.
     */
    private int pointer;

    /**
     * Code of the element at pointer, which the parser reads to choose a rule.
     */
    public int token;

    /**
     * The list must hold at least one element, because element 0 is read straight away.
     */
    public PostActionTokenizer(List<Token> paramlist){
        this.paramlist=paramlist;
        pointer=0;
        tokentemp = paramlist.get(pointer);
        proToken();
    }

    /**
     * Consumes the element under the cursor: it returns that element and moves the cursor.
     * Afterwards token describes the following element, while tokentemp still holds the returned
     * one.
     */
    public Token getToken(){
        tokentemp =paramlist.get(pointer);
        pointer++;
        proToken();
        return this.tokentemp;
    }

    /**
     * Resynchronises tokentemp with the element under the cursor without advancing, so token and
     * tokentemp refer to the same element again.
     */
    public Token leftParntnextToken(){
        tokentemp =paramlist.get(pointer);
        proToken();
        return this.tokentemp;
    }

    private void proToken() {
        // pointer+1 > size means the cursor is past the last element, and period then acts as the
        // end marker. A literal "." in the list is not matched below and falls through to the
        // letter case.
        if (pointer+1>paramlist.size()) {
            token=period;
            return;
        }


        // Trimming and lowercasing make keywords case-insensitive, so IF and If both give statif.
        String s =paramlist.get(pointer).getRuletext().trim().toLowerCase();
        if(s.equals("+")) {
            token=plusop;
        }
        else if(s.equals("-")) {
            token=minusop;
        }
        else if(s.equals("*")) {
            token=timesop;
        }
        else if(s.equals("/")) {
            token=divideop;
        }
        else if(s.equals("%")) {
            token=modop;
        }
        else if(s.equals("=")||s.equals("==")) {
            // A single = is treated as equality, the same as ==.
            token=equalop;
        }

        else if(s.equals("@=")||s.equals(":=")) {
            // Both @= and := mean assignment. This test comes before the @ variable test, so @=
            // never becomes a variable.
            token=assignequalop;
        }
        else if(s.equals("!=")) {
            token=notequalop;
        }
        else if(s.equals(">")) {
            token=greaterop;
        }
        else if(s.equals("<")) {
            token=smallerop;
        }
        else if(s.equals(">=")) {
            token=greatequalop;
        }
        else if(s.equals("<=")) {
            token=smallequalop;
        }
        else if(s.equals("+=")) {
            token=plusequalop;
        }
        else if(s.equals("-=")) {
            token=minusequalop;
        }
        else if(s.equals("*=")) {
            token=multipleequalop;
        }
        else if(s.equals("/=")) {
            token=divideequalop;

        }
        else if(s.equals("%=")) {
            token=modequalop;
        }
        else if(s.equals("++")) {
            token=plusplusop;
        }
        else if(s.equals("--")) {
            token=minusminusop;
        }
        else if(s.equals("&&")||s.equals("and")) {
            // The words and and or map to the same codes as && and ||.
            token=andop;
        }
        else if(s.equals("||")||s.equals("or")) {
            token=orop;
        }

        else if(s.equals("(")) {
            token=lparen;
        }
        else if(s.equals(")")) {
            token=rparen;
        }
        else if(s.equals("{")) {
            token=blockbegin;
        }
        else if(s.equals("}")) {
            token=blockend;
        }
        else if(s.equals("var")){
            token=statvar;
        }
        else if(s.equals("if")){
            token=statif;
        }

        else if(s.equals("elseif")){
            token=statelseif;
        }
        else if(s.equals("else")){
            token=statelse;
        }
        else if(s.equals("for")){
            token=statfor;
        }
        else if(s.equals("while")){
            token=statwhile;
        }
        else if(s.startsWith(":")&&s.length()>=2){
            // A colon followed by at least one character is a label, for example :start; a lone
            // colon falls through to letter.
            token=statlabel;
        }
        else if(s.equals("goto")){
            token=statgoto;
        }
        else if(s.equals("return")){
            token=statreturn;
        }
        else if(s.equals("break")){
            token=statbreak;
        }
        else if(s.equals("continue")){
            token=statcontinue;
        }
        else if(s.startsWith("@")&&s.length()>1){
            token=variable;
        }
        else {

            try {

                // Any string that parseDouble accepts is a number; the NumberFormatException path
                // marks everything else as a letter.
                Double.parseDouble(s);
            } catch (NumberFormatException e) {
                token=letter;
                return;
            }
            token=number;
        }


    }

    public List<Token> getParamlist() {
        return paramlist;
    }

    /**
     * Replaces the list without resetting pointer or token, so later calls continue from the old
     * cursor position against the new list.
     */
    public void setParamlist(List<Token> paramlist) {
        this.paramlist = paramlist;
    }


}
