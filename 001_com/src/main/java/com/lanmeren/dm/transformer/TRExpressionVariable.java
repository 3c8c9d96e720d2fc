/*
 * Handles a statement that begins with a variable name: a bare reference, an assignment or
 * compound assignment, or a name followed by a value. parseStatement checks the name against the
 * scope map and collects the name, any operator and the value tokens into one token buffer, from
 * which it builds a single expression. doExpress checks at run time that the name exists in
 * mapVariable and then evaluates that expression.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionVariable extends TRExpression {

    /**
     * Rule text of the name token, the key doExpress looks up in mapVariable.
     */
    private String variableName = "";
    private int operatorNodeType = 0;

    /**
     * Built by parseStatement and evaluated by doExpress, so parseStatement must run before
     * doExpress.
     */
    private TRExpression exprValue = null;

    public TRExpressionVariable() {
        setType(ExpressionType.VARIABLE);
        bIsBlock = true;
        setNewSyntax(true);
    }

    @Override
    public void initWithToken(int column, List<Token> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,
            Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
        // Only stores context: args is ignored and arguments is refilled by parseStatement.
        this.column = column;
        this.columnMetaInput = columnMetaInput;
        this.mapVariable = mapVariable;
        this.lookupPool = lookupPool;
        this.arguments = new ArrayList<Token>();
    }

    @Override
    public int parseStatement(List<Token> tokenList, int startPos, Token statement, Map<Token, Integer> mapVarScope) throws DMTransformerException {

        List<Token> tokenBuffer = new ArrayList<Token>();
        int pos = 0;
        this.variableName = statement.getRuletext();
        arguments.add(statement);
        tokenBuffer.add(statement);

        // Scope keys are tokens, so the lookup uses the token itself rather than its text.
        if (!mapVarScope.containsKey(statement)) {
            String msg = "Variable name '" + this.variableName + "' is not found in scope.";
            throw new DMTransformerException(msg, statement);
        }

        pos++;
        // A name at the end of the list becomes an expression of that name alone, and offset 1 is
        // returned.
        if (tokenList.size() <= startPos + pos) {
            this.exprValue = new TRExpression();
            exprValue.setNewSyntax(true);
            exprValue.setVariableScope(mapVarScope);
            exprValue.initWithToken(this.column, tokenBuffer, this.columnMetaInput, this.lookupPool, this.mapVariable);
            return pos;
        }

        Token nexttoken = tokenList.get(startPos + pos);
        int nextType = TRNode.getNodeTypeNew(nexttoken, this.columnMetaInput);
        // assignment or self-modifying operator
        if (nextType == TRNode.TYPE_OP_ASSIGNEQUAL || nextType == TRNode.TYPE_OP_PLUSEQUAL
                || nextType == TRNode.TYPE_OP_MINUSEQUAL || nextType == TRNode.TYPE_OP_MODEQUAL
                || nextType == TRNode.TYPE_OP_MULTIPLEEQUAL || nextType == TRNode.TYPE_OP_DIVIDEEQUAL
        ) {
            // The operator joins the buffer, and the value scan starts at the following token.
            arguments.add(nexttoken);
            tokenBuffer.add(nexttoken);
            pos++;
        } else if (nextType == TRNode.TYPE_STAT_TERMINATE) {
            // A name followed by ';' is a bare reference built from the name alone; the returned
            // offset is that of ';'.
            arguments.add(nexttoken);
            this.exprValue = new TRExpression();
            exprValue.setNewSyntax(true);
            exprValue.initWithToken(this.column, tokenBuffer, this.columnMetaInput, this.lookupPool, this.mapVariable);
            return pos;
        } else {
            // With no operator, pos goes back to 0, so the value scan below starts at offset 0.
            pos--;
        }

        nexttoken = tokenList.get(startPos + pos);
        nextType = TRNode.getNodeTypeNew(nexttoken, this.columnMetaInput);
        // The value is a braced block or a parenthesised group taken whole, or else the tokens up
        // to the terminator wrapped in parentheses; in every case pos ends on the last token
        // consumed.
        if (nextType == TRNode.TYPE_STAT_BLOCKBEGIN) {
            int blockendIdx = findMatchingBlockend(tokenList, startPos + pos);
            List<Token> valueList = tokenList.subList(startPos + pos, blockendIdx + 1);

            valueList = mergeBlockCode(valueList);
            arguments.addAll(valueList);
            tokenBuffer.addAll(valueList);
            pos = blockendIdx - startPos;
        } else if (nexttoken.equals("(")) {
            int pIdx = findMatchingParentheses(tokenList, startPos + pos);
            List<Token> valueList = tokenList.subList(startPos + pos, pIdx + 1);
            valueList = mergeBlockCode(valueList);
            arguments.addAll(valueList);
            tokenBuffer.addAll(valueList);
            pos = pIdx - startPos;
        } else {
            int terminatorIdx = findTerminator(tokenList, startPos + pos);
            // When the terminator is the list's last token it is kept inside the parentheses,
            // otherwise it is left out. For 'x := 5 ; y' with x at offset 0, the terminator is at
            // 3, not last, so the buffer becomes 'x := ( 5 )' and 3 is returned.
            if (terminatorIdx == tokenList.size() - 1) {
                List<Token> valueList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx + 1));
                valueList.add(0, new Token("("));
                valueList.add(new Token(")"));
                arguments.addAll(valueList);
                tokenBuffer.addAll(valueList);
            } else {
                List<Token> valueList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
                valueList.add(0, new Token("("));
                valueList.add(new Token(")"));
                arguments.addAll(valueList);
                tokenBuffer.addAll(valueList);
            }
            pos = terminatorIdx - startPos;
        }
        this.exprValue = new TRExpression();
        exprValue.setNewSyntax(true);
        exprValue.setVariableScope(mapVarScope);
        exprValue.initWithToken(this.column, tokenBuffer, this.columnMetaInput, this.lookupPool, this.mapVariable);
        return pos;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public TRNode doExpress(IDMRecord record) throws DMTransformerException {
        // The parse-time check used scope tokens; this run-time check uses the name text against
        // mapVariable, and the value is evaluated only if it passes.
        if (!this.mapVariable.containsKey(variableName)) {
            String msg = "Variable " + variableName + " does not exist.";
            throw new DMTransformerException(msg);
        }
        TRNode value = exprValue.doExpress(record);
        return value;
    }
}
