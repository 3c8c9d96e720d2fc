/*
 * Compiles one rule expression from its token list and evaluates it once per record. initWithToken
 * either hands brace-only input to a nested TRExpressionBlockCode and marks the expression BLOCK,
 * or takes the REGULAR path. On that path it folds inner brace blocks into eval(...) tokens, turns
 * the tokens into a deque through DMRule.listToDeque and builds one TRNode per token into
 * stackCopy. doExpress then evaluates a fresh copy of that node stack, or delegates to the block.
 * Error paths read and set the DMContext flag PRINT_ERROR_TRACE to choose between a short message
 * and one carrying the caret-marked source dump from getSourceCode. init or initWithToken must run
 * before doExpress or toString.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TRExpression {
    /**
     * Stays REGULAR until initWithToken switches it to BLOCK; it selects which of doExpress's two
     * paths runs and gates every call forwarded to blockCode.
     */
    protected ExpressionType type = ExpressionType.REGULAR;
    public static Map<String, String> licenses = new HashMap<String, String>();
    /**
     * Node template built by initWithToken: its head is the root node that doExpress pops first,
     * and the rest are the operands that root consumes. Only the REGULAR path fills it, and
     * doExpress works on a copy so the same template serves every record.
     */
    protected Deque<Object> stackCopy = new ArrayDeque<Object>();
    /**
     * Passed to every TRNodeColumn built here; the no-argument constructor loads it from the
     * context key TransformRuleKeepNull.
     */
    protected boolean bKeepNull = false;

    //For block code or regular code with block code
    protected boolean bIsBlock = false;
    /**
     * Nesting depth handed to nested blocks and function nodes. It is raised by one when
     * old-syntax braces are turned into a block.
     */
    protected int deepLevel = 0;
    protected int loopLevel = 0;
    /**
     * Set only on the BLOCK path; every BLOCK-type call below is forwarded to it.
     */
    protected TRExpressionBlockCode blockCode = null;

    protected int column = -1;
    /**
     * Copy of the tokens given to initWithToken. The later rewrites act on the caller's list, so
     * toString and the brace error messages show the tokens as they were given.
     */
    protected List<Token> arguments = null;
    protected List<DMMetaColumn> columnMetaInput = null;
    /**
     * Variable map given to column, function and statement nodes at init; doExpress passes it to
     * the block as its runtime variables.
     */
    protected Map<String, TRNodeObject> mapVariable = null;
    protected Map<String, Map<String, String>> lookupPool = null;
    /**
     * Token list that getSourceCode prints; when null it is loaded from the context key
     * SourceCode.
     */
    protected List<Token> sourceCode;

    /**
     * Selects getNodeTypeNew over getNodeType and turns any brace-only input into a block.
     */
    public boolean bNewSyntax = false;
    public boolean bAllowGoto = false;
    public boolean bAllowLabel = false;
    /**
     * These control-flow flags are read through isBreak, isGoto and isContinue but are never set
     * in this class; isReturn reads the nested block's bReturn rather than this one.
     */
    public boolean bBreak = false;
    public boolean bGoto = false;
    public boolean bContinue = false;
    public boolean bReturn = false;
    public Token tolabel;

    /**
     * Variables in scope, keyed by token. A null map turns off the unknown-variable check in
     * hasVariableInScope. The reference itself is handed on to nested blocks and function nodes.
     */
    protected Map<Token, Integer> mapOfVariableScope = null;

    protected boolean bLocalVariable = false;
    /**
     * Only when true does initWithToken run the private checkSyntax that rejects statement
     * keywords.
     */
    private boolean bOldSyntax = false;

    /**
     * A missing TransformRuleKeepNull key means false; a value that is not a Boolean fails the
     * cast.
     */
    public TRExpression(){
        Object obj = DMContext.get("TransformRuleKeepNull");
        this.bKeepNull = null == obj ? false : (Boolean)obj;

    }
    public TRExpression(boolean keepNull){
        this.bKeepNull = keepNull;
    }
    public void setSourceCode(List<Token> code){
        this.sourceCode = code;
    }
    /**
     * Renders the rule source with a caret line under the error position, reading ERROR_LINE and
     * ERROR_INDEX from the context. Both must be set, since they are unboxed to int. A first pass
     * builds the pointer line, and a second pass prints the tokens line by line and inserts the
     * pointer after the error line.
     */
    public String getSourceCode(){
        StringBuilder sb = new StringBuilder();
        StringBuilder errorPointer = new StringBuilder();
        int errorLine = (Integer) DMContext.get("ERROR_LINE");
        int errorIndex = (Integer) DMContext.get("ERROR_INDEX");
        int preline = 0;

        if(this.sourceCode==null){
            this.sourceCode = (List<Token>) DMContext.get("SourceCode");
        }

        // Pointer pass: each token on the error line at or before ERROR_INDEX adds as many spaces
        // as its text is long, and the first token past it adds the caret. For ERROR_LINE 2,
        // ERROR_INDEX 1 and line-2 tokens x = 5 this gives two spaces, then ^--(error).
        for(Token rule : this.sourceCode){
            //it is a little complicated for calculate error pointer
            if(rule.getLine() == errorLine){
                if(rule.getIndex() <= errorIndex){

                    String dumpspace = null;
                    // At index 0 a fixed two-space indent is used instead of the token's width.
                    if (errorIndex == 0) {
                        dumpspace = "  ";
                    }
                    else {
                        dumpspace = dumpappendspace(rule);
                    }
                    errorPointer.append(dumpspace);
                    continue;
                }
                else{
                    errorPointer.append("^--(error)"+"\n");
                    break;
                }
            }
            else if(rule.getLine() > errorLine){
                if(errorPointer.indexOf("^") == -1){
                    errorPointer.append("^--(error)"+"\n");
                }
                break;
            }

        }

        // Each change of line starts a new output line. When the line being left is the error
        // line, the pointer is written right after it.
        for(Token rule : this.sourceCode){

            if (preline != rule.getLine()) {
                sb.append(" "+"\n");

                if ( preline == errorLine){
                    sb.append(errorPointer);
                }

                preline = rule.getLine();
            }

            sb.append(rule.getRuletext() + " ");
        }

        //if error pointer is last line of rule, append it at tail
        if(errorPointer.indexOf("^")==-1){

            // No caret means the pointer pass ran off the end of the tokens, so the error line is
            // the last line and the pointer goes at the tail together with its caret.
            sb.append("\n" + errorPointer +"^--(error)");

        }

        return sb.toString();
    }
    public String dumpappendspace(Token s){
        // Builds a string of NUL characters as long as the token text, then turns each into a
        // space, so a three-letter token yields three spaces.
        return new String(new char[s.getRuletext().length()]).replace("\0", " ");
    }
    public void setBlockCode(boolean block){
        this.bIsBlock = block;
    }
    public void setNewSyntax(boolean newSyntax){
        this.bNewSyntax = newSyntax;
    }
    public void setAllowGoto(boolean allowGoto){
        this.bAllowGoto = allowGoto;
    }
    public void setAllowLabel(boolean allowLabel){
        this.bAllowLabel = allowLabel;
    }
    public boolean isNewSyntax(){
        return bNewSyntax;
    }
    public ExpressionType getType(){
        return this.type;
    }
    public void setType(ExpressionType type){
        this.type = type;
    }
    public int getDeepLevel(){
        return this.deepLevel;
    }
    public int getLoopLevel() { return this.loopLevel; }
    public void setDeepLevel(int level){
        this.deepLevel = level;
    }
    public void setLoopLevel(int level) { this.loopLevel = level; }
    /**
     * Wraps each string in a Token and defers to initWithToken. The list passed on is local, so
     * the rewrites done there never reach argsInStr.
     */
    public void init(int column,
                     List<String> argsInStr,
                     List<DMMetaColumn> columnMetaInput,
                     Map<String,Map<String, String>> lookupPool,
                     Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

        List<Token> args = new ArrayList<Token>(argsInStr.size());
        for(String s : argsInStr){
            Token t = new Token(s);
            args.add(t);
        }

        initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
    }

    /**
     * Chooses between the BLOCK and REGULAR forms and, for REGULAR, builds stackCopy. Under the
     * new syntax, brace-only input keeps the current depth. Under the old syntax, a three- or
     * four-token input whose middle token is a function or column becomes a parenthesized
     * expression, and any other brace-only input becomes a block one level deeper.
     */
    public void initWithToken(int column,
                              List<Token> args,
                              List<DMMetaColumn> columnMetaInput,
                              Map<String,Map<String, String>> lookupPool,
                              Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

        // The copy keeps the tokens as given; the set and remove calls below act on args, which is
        // the caller's list.
        this.arguments = new ArrayList<Token>(args);
        this.mapVariable = mapVariable;
        this.column = column;
        this.columnMetaInput = columnMetaInput;

        // An explicitly flagged block uses its own arguments as source and gets local variables.
        if(this.bIsBlock){
            setType(ExpressionType.BLOCK);
            blockCode = new TRExpressionBlockCode();
            blockCode.setLocalVariable(true);
            blockCode.setSourceCode(this.arguments);
            blockCode.setAllowGoto(this.bAllowGoto);
            blockCode.setAllowLabel(this.bAllowLabel);
            blockCode.deepLevel = this.deepLevel;
            blockCode.setVariableScope(this.mapOfVariableScope);
            blockCode.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
            return;
        }
        else {
            // Fewer than two tokens can't form a brace pair, so such input goes straight to the
            // regular path.
            if(args.size()>=2) {
                if(isSingleBlockCode(args)) {
                    // New syntax: any brace-only input becomes a block at this same depth, without
                    // local variables.
                    if(bNewSyntax){
                        bIsBlock = true;
                        setType(ExpressionType.BLOCK);
                        blockCode = new TRExpressionBlockCode();
                        blockCode.setLocalVariable(false);
                        blockCode.setSourceCode(this.sourceCode);
                        blockCode.setAllowGoto(this.bAllowGoto);
                        blockCode.setAllowLabel(this.bAllowLabel);
                        blockCode.deepLevel = this.deepLevel;
                        blockCode.setVariableScope(this.mapOfVariableScope);
                        blockCode.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
                        return;
                    }
                    else {

                        // Three tokens, as in { X }: when X classifies as a function or column,
                        // the braces become ( X ). With any other node type the input becomes a
                        // block.
                        if (args.size() == 3) {
                            int nodetype = TRNode.getNodeTypeNew(args.get(1), columnMetaInput);
                            // a function or a column inside braces is treated as a parenthesized expression
                            if (nodetype == TRNode.TYPE_FUNCTION
                                    || nodetype == TRNode.TYPE_COLUMN) {
                                args.set(0, new Token("(", args.get(1)));
                                args.set(args.size() - 1, new Token(")", args.get(1)));
                            } else {
                                bIsBlock = true;
                                setType(ExpressionType.BLOCK);
                                blockCode = new TRExpressionBlockCode();
                                blockCode.setLocalVariable(false);
                                blockCode.setSourceCode(this.sourceCode);
                                blockCode.setAllowGoto(this.bAllowGoto);
                                blockCode.setAllowLabel(this.bAllowLabel);
                                blockCode.deepLevel = this.deepLevel + 1;
                                blockCode.setVariableScope(this.mapOfVariableScope);
                                blockCode.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
                                return;
                            }
                        }
                        else if (args.size() == 4) {
                            int nodetype = TRNode.getNodeTypeNew(args.get(1), columnMetaInput);
                            if (nodetype == TRNode.TYPE_FUNCTION
                                    || nodetype == TRNode.TYPE_COLUMN) {
                                args.set(0, new Token("(", args.get(1)));
                                args.set(args.size() - 1, new Token(")", args.get(1)));
                                // Four tokens, as in { X ; }: after the braces become parentheses,
                                // the token equal to a new ';' token, as Token.equals decides, is
                                // dropped.
                                args.remove(new Token(";", args.get(1)));
                            } else {
                                bIsBlock = true;
                                setType(ExpressionType.BLOCK);
                                blockCode = new TRExpressionBlockCode();
                                blockCode.setLocalVariable(false);
                                blockCode.setSourceCode(this.sourceCode);
                                blockCode.setAllowGoto(this.bAllowGoto);
                                blockCode.setAllowLabel(this.bAllowLabel);
                                blockCode.deepLevel = this.deepLevel + 1;
                                blockCode.setVariableScope(this.mapOfVariableScope);
                                blockCode.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
                                return;
                            }
                        } else {
                            // Longer brace-only input becomes a block with its own local
                            // variables.
                            bIsBlock = true;
                            setType(ExpressionType.BLOCK);
                            blockCode = new TRExpressionBlockCode();
                            blockCode.setLocalVariable(true);
                            blockCode.setSourceCode(this.sourceCode);
                            blockCode.setAllowGoto(this.bAllowGoto);
                            blockCode.setAllowLabel(this.bAllowLabel);
                            blockCode.deepLevel = this.deepLevel + 1;
                            blockCode.setVariableScope(this.mapOfVariableScope);
                            blockCode.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
                            return;
                        }

                    }
                }
            }
        }
        StringBuilder msg = null;
        setType(ExpressionType.REGULAR);

        // Inner brace blocks are folded into single eval({ ... }) tokens, so the deque build below
        // sees each of them as one token.
        if(hasBlockCode(args)){
            args = mergeBlockCode(args);
        }

        Deque<Token> stack = null;
        //try to double check grammar
        try {
            // The keyword check runs only after setbOldSyntax(true).
            if(bOldSyntax)
                checkSyntax(args, this.bNewSyntax);
        }
        catch (DMTransformerRuleException e){
            // The context flag must hold a Boolean, since it is unboxed. The first failure sets
            // the flag and carries the source dump; a later one is thrown with an empty message.
            Boolean hasPrintError = (Boolean)DMContext.get("PRINT_ERROR_TRACE");

            if(msg == null && !hasPrintError){
                DMContext.put("PRINT_ERROR_TRACE", true);

                msg = new StringBuilder();
                msg.append("Illegal syntax in expression (IF, FOR, WHILE, GOTO, LABEL, CONTINUE, DEF)\n");
                msg.append(getSourceCode());
            }
            throw new DMTransformerRuleException(msg == null ? "" : msg.toString());
        }

        // Any failure while turning the tokens into a deque is rethrown with the expression text
        // grouped by line.
        try {
            stack = DMRule.listToDeque(args);
        }
        catch (Exception e){
            StringBuilder msgs = new StringBuilder("syntax error at : ");
            StringBuffer sbuf = new StringBuffer();
            int line = 0;
            for (Token token:args){
                if (line != token.getLine()){
                    msgs.append("LINE ["+line+"]  " + sbuf.toString());
                    sbuf = new StringBuffer();
                }
                sbuf.append(token.getRuletext());
                line = token.getLine();
            }
            throw new DMTransformerException(msgs.toString(),e);
        }
        TRNode node = null;

        // Tokens are taken from the tail and each node is pushed on the head of stackCopy, so
        // stackCopy ends up in the deque's own order. For a deque a, b, c it holds a, b, c with a
        // on top.
        while(!stack.isEmpty()) {
            Token s = stack.removeLast();
            int type = 0;

            // The classifier follows the syntax mode chosen through setNewSyntax.
            if(bNewSyntax){
                type = TRNode.getNodeTypeNew(s, columnMetaInput);
            }
            else {
                type = TRNode.getNodeType(s, columnMetaInput);
            }

            try {
                switch (type) {
                    // Operand and statement nodes get init with their token; operator nodes and
                    // the var statement below are built without it.
                    case TRNode.TYPE_COLUMN:
                        node = new TRNodeColumn(bKeepNull);
                        node.init(column, s, columnMetaInput, lookupPool, mapVariable);
                        break;
                    case TRNode.TYPE_STRING:
                        node = new TRNodeString();
                        node.init(s);
                        break;
                    case TRNode.TYPE_NUMBER_LONG:
                        node = new TRNodeNumberLong();
                        node.init(s);
                        break;
                    case TRNode.TYPE_NUMBER_DOUBLE:
                        node = new TRNodeNumberDouble();
                        node.init(s);
                        break;
                    case TRNode.TYPE_BOOLEAN:
                        node = new TRNodeBoolean();
                        node.init(s);
                        break;
                    case TRNode.TYPE_FUNCTION:
                        // Function nodes receive this expression's scope map, syntax mode and
                        // depth before their init runs.
                        node = new TRNodeFunction();
                        ((TRNodeFunction) node).setVariableScope(this.mapOfVariableScope);
                        ((TRNodeFunction) node).setNewSyntax(this.bNewSyntax);
                        ((TRNodeFunction) node).setDeepLevel(deepLevel);
                        node.init(column, s, columnMetaInput, lookupPool, mapVariable);
                        break;
                    case TRNode.TYPE_VARIABLE:
                        node = new TRNodeVariable();
                        node.init(column, s, columnMetaInput, lookupPool, mapVariable);

                        // With a scope map present, a variable not in it fails here. The first
                        // such error in a run gets the short message, and later ones get the
                        // source dump.
                        if (!hasVariableInScope(s)) {
                            Boolean hasPrintError = (Boolean)DMContext.get("PRINT_ERROR_TRACE");

                            if(msg == null && !hasPrintError){
                                DMContext.put("PRINT_ERROR_TRACE", true);
                                msg = new StringBuilder();
                                msg.append("Unknown variable name '" + s + "'");
                            }
                            else{
                                msg = new StringBuilder();
                                msg.append("\n");
                                msg.append(getSourceCode());
                                msg.append("\n");
                            }
                            throw new DMTransformerRuleException(msg == null ? "" :msg.toString(),s);
                        }
                        break;
                    case TRNode.TYPE_OP_ADD:
                        node = new TRNodeOPAdd();
                        break;
                    case TRNode.TYPE_OP_MINUS:
                        node = new TRNodeOPMinus();
                        break;
                    case TRNode.TYPE_OP_LESS:
                        node = new TRNodeOPLess();
                        break;
                    case TRNode.TYPE_OP_GREATER:
                        node = new TRNodeOPGreater();
                        break;
                    case TRNode.TYPE_OP_GREATEREQUAL:
                        node = new TRNodeOPGreaterEqual();
                        break;
                    case TRNode.TYPE_OP_LESSEQUAL:
                        node = new TRNodeOPLessEqual();
                        break;
                    case TRNode.TYPE_OP_NOTEQUAL:
                        node = new TRNodeOPNotEqual();
                        break;
                    case TRNode.TYPE_OP_EQUAL:
                        node = new TRNodeOPEqual();
                        break;
                    case TRNode.TYPE_OP_MULTIPLE:
                        node = new TRNodeOPMultiple();
                        break;
                    case TRNode.TYPE_OP_DIVIDE:
                        node = new TRNodeOPDivide();
                        break;
                    case TRNode.TYPE_OP_AND:
                        node = new TRNodeOPAnd();
                        break;
                    case TRNode.TYPE_OP_OR:
                        node = new TRNodeOPOr();
                        break;
                    case TRNode.TYPE_OP_MOD:
                        node = new TRNodeOPMod();
                        break;
                    case TRNode.TYPE_STAT_VAR:
                        node = new TRNodeStatementVar();
                        break;
                    case TRNode.TYPE_OP_PLUSPLUS:
                        node = new TRNodeOPPlusPlus();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_MINUSMINUS:
                        node = new TRNodeOPMinusMinus();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_LABEL:
                        node = new TRNodeStatementLabel();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_STAT_GOTO:
                        node = new TRNodeStatementGoto();
                        // The goto target is taken from the head of the remaining deque through
                        // pop, and the goto token itself is not passed to init.
                        node.init(this.column, stack.pop(), this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_STAT_CONTINUE:
                        node = new TRNodeStatementContinue();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_STAT_BREAK:
                        node = new TRNodeStatementBreak();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_STAT_RETURN:
                        node = new TRNodeStatementReturn();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_ASSIGNEQUAL:
                        node = new TRNodeOPAssignEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_PLUSEQUAL:
                        node = new TRNodeOPPlusEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_MINUSEQUAL:
                        node = new TRNodeOPMinusEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_MULTIPLEEQUAL:
                        node = new TRNodeOPMultipleEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_DIVIDEEQUAL:
                        node = new TRNodeOPDivideEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    case TRNode.TYPE_OP_MODEQUAL:
                        node = new TRNodeOPModEqual();
                        node.init(this.column, s, this.columnMetaInput, lookupPool, this.mapVariable);
                        break;
                    // Any token type without a node here fails, with the same first-error and
                    // later-error messages as unknown variables.
                    default:
                        Boolean hasPrintError = (Boolean)DMContext.get("PRINT_ERROR_TRACE");

                        if(msg == null && !hasPrintError){
                            DMContext.put("PRINT_ERROR_TRACE", true);
                            msg = new StringBuilder();
                            msg.append("Unknown node type '" + s + "'");
                        }
                        else{
                            msg = new StringBuilder();
                            msg.append("\n");
                            msg.append(getSourceCode());
                            msg.append("\n");
                        }
                        throw new DMTransformerRuleException(msg == null ? "" :msg.toString(),s);
                }
            }
            catch (DMTransformerException e){
                // Wraps any failure from node init or from the checks above. A message that is
                // already built gets the source dump appended. Otherwise the first failure in the
                // run builds one from the cause, and later ones reuse the cause's message.
                if(msg != null){
                    msg.append("\n");
                    msg.append(getSourceCode());
                }
                else{
                    Boolean hasPrintError = (Boolean)DMContext.get("PRINT_ERROR_TRACE");

                    if(msg == null && !hasPrintError){
                        DMContext.put("PRINT_ERROR_TRACE", true);
                        msg = new StringBuilder();
                        msg.append(e.getMessage());
                        msg.append("\n");
                        msg.append(getSourceCode());
                    }
                }
                throw new DMTransformerRuleException(msg == null ? e.getMessage() :msg.toString(), e, s);
            }

            // Each case assigns a node or throws, so every token adds exactly one node.
            if(node != null) {
                this.stackCopy.push(node);

            }
        }
    }

    //validate existence of If,For,While,Continue,Goto,Label print error, if syntax error exist
    private void checkSyntax(List<Token> args,boolean newsyntax) throws DMTransformerRuleException {
        // Stops at the first token whose type is in the list below, so a rule holding both IF and
        // GOTO reports only the earlier of the two.
        for(Token token : args){
            token.getRuletext().toLowerCase();
            int type = 0;
            type = TRNode.getNodeTypeNew(token, this.columnMetaInput);
            // These types are rejected under the old syntax; the switch in initWithToken builds
            // continue, break, goto and label nodes from four of them. Classification here
            // always uses getNodeTypeNew.
            if(type == TRNode.TYPE_STAT_IF
                    || type == TRNode.TYPE_STAT_ELSE
                    || type == TRNode.TYPE_STAT_ELSEIF
                    || type == TRNode.TYPE_STAT_WHILE
                    || type == TRNode.TYPE_STAT_FOR
                    || type == TRNode.TYPE_STAT_CONTINUE
                    || type == TRNode.TYPE_STAT_BREAK
                    || type == TRNode.TYPE_STAT_GOTO
                    || type == TRNode.TYPE_STAT_LABEL
                    || type == TRNode.TYPE_STAT_DEF
                    || type == TRNode.TYPE_OP_LABEL)
            {
                throw new DMTransformerRuleException(token);
            }
        }
    }

    public int parseStatement(List<Token> tokenList, int startPos, Token statement, Map<Token, Integer> mapVarScope) throws DMTransformerException {
        return 0;
    }

    /**
     * Checks the labels of the whole rule: no label is declared twice and every goto names one.
     */
    public void checkSyntax() throws DMTransformerException {
        Set<Token> setOfLabel = new HashSet<Token>();
        checkLabelDuplicate(setOfLabel);
        checkIllegalLabel(setOfLabel);
    }
    public void checkLabelDuplicate(Set<Token> setOfLabel) throws DMTransformerRuleException {
        // Regular expressions return at once. Blocks pass the caller's set down, so one set serves
        // the whole rule.
        if(getType() != ExpressionType.BLOCK) return;
        blockCode.checkLabelDuplicate(setOfLabel);
    }
    protected void checkIllegalLabel(Set<Token> setOfLabel) throws DMTransformerRuleException {
        if(getType() != ExpressionType.BLOCK) return;
        blockCode.checkIllegalLabel(setOfLabel);
    }

    /**
     * A block gets the current variable map before it runs. A regular expression copies stackCopy
     * so the template survives, pops the root and lets it consume its operands from the copy. With
     * no nodes built, the pop throws NoSuchElementException.
     */
    public TRNode doExpress(IDMRecord record) throws DMTransformerException {
        if (getType() == ExpressionType.BLOCK) {
            blockCode.setRuntimeVariable(mapVariable);
            return blockCode.doExpress(record);
        }

        Deque<Object> localStack = new ArrayDeque<Object>(stackCopy);
        TRNode node = (TRNode) localStack.pop();
        return node.oper(localStack, record);
    }
    /**
     * Thirteen statement types count here. ELSEIF and the label operator do not, although the
     * private checkSyntax rejects both.
     */
    protected boolean isStatement(int nodeType){
        if(nodeType == TRNode.TYPE_STAT_BLOCKBEGIN
                || nodeType == TRNode.TYPE_STAT_BLOCKEND
                || nodeType == TRNode.TYPE_STAT_VAR
                || nodeType == TRNode.TYPE_STAT_IF
                || nodeType == TRNode.TYPE_STAT_ELSE
                || nodeType == TRNode.TYPE_STAT_FOR
                || nodeType == TRNode.TYPE_STAT_WHILE
                || nodeType == TRNode.TYPE_STAT_CONTINUE
                || nodeType == TRNode.TYPE_STAT_BREAK
                || nodeType == TRNode.TYPE_STAT_LABEL
                || nodeType == TRNode.TYPE_STAT_GOTO
                || nodeType == TRNode.TYPE_STAT_TERMINATE
                || nodeType == TRNode.TYPE_STAT_RETURN) {
            return true;
        }
        else{
            return false;
        }
    }
    public boolean isBreak(){
        if(bBreak==true){
            return true;
        }
        else {
            return false;
        }
    }
    public boolean isGoto(){
        if(bGoto==true){
            return true;
        }
        else{
            return false;
        }
    }
    public boolean isContinue(){
        if(bContinue==true){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Only a nested block's return flag counts; a regular expression reports false even if its own
     * bReturn is set.
     */
    public boolean isReturn() {
        if (getType() == ExpressionType.BLOCK){
            if(blockCode != null && blockCode.bReturn) {
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    public boolean isBlock(){
        return this.bIsBlock;
    }

    public void setLocalVariable(boolean local){
        bLocalVariable = local;
    }
    public boolean hasLocalVariable(){
        return bLocalVariable;
    }

    /**
     * Keeps the caller's map itself, so later additions by the caller are visible to
     * hasVariableInScope.
     */
    public void setVariableScope(Map<Token, Integer> mapScope){
        this.mapOfVariableScope = mapScope;
    }
    public Map<Token, Integer> getVariableScope(){
        return this.mapOfVariableScope;
    }
    /**
     * Adds every source entry to the target, replacing entries with equal keys.
     */
    public void copyVariableScope(Map<Token, Integer> mapSource, Map<Token, Integer> mapTarget){
        mapTarget.putAll(mapSource);
    }
    protected void copyVariable(Map<String, TRNodeObject> source, Map<String, TRNodeObject> target){
        target.putAll(source);
    }
    /**
     * A null map disables the check and accepts every variable. Otherwise the lookup relies on
     * Token equality and hashing.
     */
    public boolean hasVariableInScope(Token v){
        if(mapOfVariableScope == null)
            return true;
        if(mapOfVariableScope.containsKey(v))
            return true;
        return false;
    }

    /**
     * Joins the argument texts with single spaces. arguments is null until init, so call this only
     * after init.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for(Token token : this.arguments){
            String s = token.getRuletext();
            if(sb.length()>0) sb.append(" ");
            sb.append(s);
        }
        return sb.toString();
    }
    /**
     * Only function nodes on the top level of stackCopy are reached. For a block stackCopy stays
     * empty, so this walk and the two below do nothing.
     */
    public void setSecondPhase(boolean secondPhase){
        Object[] nodes = stackCopy.toArray();
        for(int i = 0; i < nodes.length; i++){
            Object obj = nodes[i];
            if(obj instanceof TRNodeFunction)
                ((TRNodeFunction) obj).setSecondPhase(secondPhase);
        }
    }
    /**
     * True as soon as any function node reports aggregation.
     */
    public boolean isAggregation(){
        Object[] nodes = stackCopy.toArray();
        for(int i = 0; i < nodes.length; i++){
            Object obj = nodes[i];
            if(obj instanceof TRNodeFunction)
                if(((TRNodeFunction) obj).isAggregation())
                    return true;
        }
        return false;
    }
    public void uninitialize(){
        Object[] nodes = stackCopy.toArray();
        for(int i = 0; i < nodes.length; i++){
            Object obj = nodes[i];
            if(obj instanceof TRNodeFunction)
                ((TRNodeFunction) obj).uninitialize();
        }
    }
    /**
     * True when a '(' comes before a later ')': f(a) passes, while )( and a plain name do not.
     */
    protected boolean hasParentheses(Token token){
        String s = token.getRuletext();

        if(s == null || s.equals(""))
            return false;
        int idx1 = s.indexOf('(');
        int idx2 = s.lastIndexOf(')');

        if(idx1 == -1 || idx2==-1)
            return false;

        if(idx2<idx1)
            return false;

        return true;
    }
    /**
     * Returns a new token holding the text between the first '(' and the last ')', at the same
     * line and index, so f(a,b) gives a,b. Without such a pair the substring call throws, so check
     * with hasParentheses first.
     */
    protected Token getInsideParentheses(Token token){
        String s = token.getRuletext();

        //create a new token;
        Token newargs =  new Token(""
                , token.getLine()
                , token.getIndex());

        if(s == null || s.equals(""))
            token.setRultetext("");

        int idx1 = s.indexOf('(');
        int idx2 = s.lastIndexOf(')');

        if(idx1 == -1 || idx2==-1)
            token.setRultetext("");

        if(idx2<idx1)
            token.setRultetext("");

        newargs.setRultetext(s.substring(idx1+1, idx2));
        return newargs;
    }
    /**
     * Scans from start by node type and returns the index of the end that closes the first begin:
     * for { a { b } } from 0 it returns 5. An end with nothing open makes pop throw
     * EmptyStackException. With neither begin nor end after start it returns args.size().
     */
    protected int findMatchingBlockend(List<Token> args, int start) throws DMTransformerException {
        Stack<Token> stack = new Stack<Token>();
        int n = 0;
        int out_blockbegin = start;
        for( n = out_blockbegin; n<args.size(); n++) {
            Token token = args.get(n);
            int nodeType = TRNode.getNodeTypeNew(token, this.columnMetaInput);
            // block begin
            if (nodeType == TRNode.TYPE_STAT_BLOCKBEGIN) {
                stack.push(token);
            // block end
            } else if (nodeType == TRNode.TYPE_STAT_BLOCKEND) {
                stack.pop();
                if (stack.isEmpty()) {
                    break;
                }
            }
        }
        // Unclosed begins leave entries on the stack. The message lists the whole expression's
        // arguments by line, not only args.
        if(!stack.isEmpty()) {
            StringBuilder msg = new StringBuilder(" error : missing right parentheses ' } ' at ");
            StringBuffer sbuf = new StringBuffer();
            int line = 0;
            for (Token token:arguments){
                if (line != token.getLine()){
                    msg.append("LINE ["+line+"]  " + sbuf.toString());
                    sbuf = new StringBuffer();
                }
                sbuf.append(token.getRuletext());
                line = token.getLine();
            }
            throw new DMTransformerException(msg.toString());
        }
        return n;
    }
    /**
     * Same scan, matching the literal texts '(' and ')': for ( a ( b ) ) from 0 it returns 5.
     */
    protected int findMatchingParentheses(List<Token> args, int start) throws DMTransformerException {
        Stack<Token> stack = new Stack<Token>();
        int n = 0;
        int out_blockbegin = start;

        for( n = out_blockbegin; n<args.size(); n++) {
            Token token = args.get(n);
            String rule = token.getRuletext();

            if (rule.equals("(")) {
                stack.push(token);
            } else if (rule.equals(")")) {
                stack.pop();
                if (stack.isEmpty()) {
                    break;
                }
            }
        }
        if(!stack.isEmpty()) {
            StringBuilder msg = new StringBuilder(" error : missing right parentheses ' ) ' at ");
            StringBuffer sbuf = new StringBuffer();
            int line = 0;

            for (Token token:arguments){
                if (line != token.getLine()){
                    msg.append("LINE ["+line+"]  " + sbuf.toString());
                    sbuf = new StringBuffer();
                }
                sbuf.append(token.getRuletext());
                line = token.getLine();
            }
            throw new DMTransformerException(msg.toString());
        }
        return n;
    }
    /**
     * Braces and parentheses share one depth stack, and the first ';' at depth zero ends the
     * statement: for x = ( a ; b ) ; y from 0 the answer is 7. Without such a ';' it returns the
     * last index, or start-1 on an empty range. A closer with nothing open throws
     * EmptyStackException.
     */
    protected int findTerminator(List<Token> args, int start) throws DMTransformerException {
        Stack<Token> stack = new Stack<Token>();
        int n = start;
        for( ;n < args.size(); n++) {
            Token token = args.get(n);

            if (token.getRuletext().equals("{")) {
                stack.push(token);
            } else if (token.getRuletext().equals("}")) {
                stack.pop();
            } else if (token.getRuletext().equals("(")){
                stack.push(token);
            } else if(token.getRuletext().equals(")")){
                stack.pop();
            }
            else if (stack.isEmpty() && token.getRuletext().equals(";")) {
                return (n);
            }
        }
        return (n-1);
    }
    /**
     * Only braces are counted, so a comma inside parentheses still matches. Returns the index of
     * the first top-level ',', or -1 when a top-level ';' or the end comes first. Tokens are
     * compared with strings through Token.equals.
     */
    protected int findCommaSeperator(List<Token> args, int start) throws DMTransformerException {
        Stack<Token> stack = new Stack<Token>();
        int n = start;
        for( ;n < args.size(); n++){
            Token token = args.get(n);

            if(token.equals("{")){
                stack.push(token);
            }
            else if(token.equals("}")){
                stack.pop();
            }
            else if(stack.isEmpty()){
                if(token.equals(";")){
                    return -1;
                }
                else if(token.equals(",")){
                    return n;
                }
            }
        }
        return -1;
    }
    /**
     * True once a top-level { finds its closing }; an unclosed block or a stray } alone gives
     * false.
     */
    protected boolean hasBlockCode(List<Token> tokens){
        boolean found = false;
        boolean bInBlock = false;
        int blockLevel = 0;
        for(Token token : tokens){
            String t = token.getRuletext();
            if(t.equals("{")){
                if(blockLevel==0)
                    bInBlock = true;
                blockLevel++;
            }
            else if(bInBlock && t.equals("}")){
                blockLevel--;
                if(blockLevel == 0){
                    bInBlock = false;
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    /**
     * True when no token lies outside top-level braces: { a } and { a } { b } pass, while { a } +
     * 1 and a stray } do not. Whether the braces close is not checked here.
     */
    protected boolean isSingleBlockCode(List<Token> tokens){
        boolean single = true;
        boolean bInBlock = false;
        int blockLevel = 0;
        for(Token token : tokens){
            String t = token.getRuletext();
            if(t.equals("{")){
                if(blockLevel==0)
                    bInBlock = true;
                blockLevel++;
            }
            else if(bInBlock && t.equals("}")){
                blockLevel--;
                if(blockLevel == 0){
                    bInBlock = false;
                }
            }
            else if(!bInBlock){
                single = false;
                break;
            }
        }
        return single;
    }
    /**
     * Folds each top-level brace block into one token eval({ ... }) with the inner tokens joined
     * by spaces, so a + { b } becomes a, +, eval({ b }). Outside tokens get increasing indexes,
     * and an eval token takes the next index without consuming it. An eval token carries the line
     * of its opening brace. Outside tokens carry the first token's line until an opening brace is
     * met, then that brace's line.
     */
    protected List<Token> mergeBlockCode(List<Token> tokens){
        List<Token> newTokens = new ArrayList<Token>();
        StringBuilder sb = new StringBuilder();
        boolean b = true;
        boolean bInBlock = false;
        int blockLevel = 0;
        // The list must be non-empty, since get(0) throws on an empty one; initWithToken calls
        // this only after hasBlockCode has found a block.
        int line =  tokens.get(0).getLine();
        int rukeindex = 0;
        for(Token token : tokens){
            String t = token.getRuletext();
            if(t.equals("{")){
                if(blockLevel==0){
                    bInBlock = true;
                    sb.append("eval(").append(t);
                    line = token.getLine();
                }
                else{
                    if(bInBlock)
                        sb.append(" ").append(t);
                }
                blockLevel++;
            }
            else if(bInBlock && t.equals("}")){


                blockLevel--;
                // A block is emitted only when its braces balance, so the text of a block that
                // never closes is left out.
                if(blockLevel == 0){
                    sb.append(" ").append(t).append(")");
                    bInBlock = false;


                    newTokens.add(new Token(sb.toString(),line,rukeindex));
                    sb.setLength(0);
                }
                else{
                    if(bInBlock)
                        sb.append(" ").append(t);
                }
            }
            else if(bInBlock){
                sb.append(" ").append(t);
            }
            else {
                newTokens.add(new Token(t,line,rukeindex++));

            }
        }
        return newTokens;
    }
    /**
     * Joins tokens from start through the first ';', which is included: for a = 1 ; b from 0 it
     * gives a = 1 ;.
     */
    protected String dumpTokens(List<Token> tokenList, int start){
        StringBuilder sb = new StringBuilder();
        for(int n = start; n < tokenList.size(); n++){
            if(sb.length()>0)  sb.append(" ");
            String t = tokenList.get(n).getRuletext();
            sb.append(t);
            if(t.equals(";")){
                break;
            }
        }
        return sb.toString();
    }
    /**
     * Both ends are inclusive, so end must be below the list size.
     */
    protected String dumpTokens(List<Token> tokens, int start, int end){
        StringBuilder sb = new StringBuilder();
        for(int n = start; n <= end; n++){
            if(sb.length()>0)  sb.append(" ");
            String t = tokens.get(n).getRuletext();
            sb.append(t);
        }
        return sb.toString();
    }
    /**
     * Zero before init.
     */
    public int getArgumentsSize(){
        if(this.arguments == null)
            return 0;
        return this.arguments.size();
    }
    protected String compositeCode(List<Token> tokens ){
        StringBuilder sb = new StringBuilder();
        for(Token t : tokens){
            if(sb.length()>0) sb.append(" ");
            sb.append(t.getRuletext());
        }
        return sb.toString();
    }
    /**
     * Only a block passes the runtime variables on; a regular expression keeps the map it was
     * given at init.
     */
    public void setRuntimeVariable(Map<String, TRNodeObject> stackVars){
        if(this.type  == ExpressionType.BLOCK){
            this.blockCode.setRuntimeVariable(stackVars);
        }
    }
    public void setbOldSyntax (boolean bOldSyntax){
        this.bOldSyntax = bOldSyntax;
    }
}
