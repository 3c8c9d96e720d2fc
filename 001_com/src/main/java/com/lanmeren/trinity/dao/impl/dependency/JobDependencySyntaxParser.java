/*
 * Checks a job dependency expression recursively and either returns true or throws
 * DependencySyntaxException naming the piece it rejected. parse splits the text into tokens with
 * part and then takes one of three routes. A logic expression is cut at its first logic operator,
 * and each side goes to a new child parser. A comparison must be exactly left, operator, right,
 * each matched against regex lists in JobDependencySyntax, and anything else must be a single
 * attribute call. Each instance keeps its own split pieces and child parsers in fields, which are
 * filled only once parse has run on that instance.
 */
package com.lanmeren.trinity.dao.impl.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JobDependencySyntaxParser
{
    private String syntax;
    
    /**
     * Text before the operator once parse has split this expression; it stays null for a lone
     * attribute, which is never split.
     */
    private String leftElement;
    
    /**
     * Operator token chosen by the split: the first logic operator, or the middle one of the three
     * comparison tokens.
     */
    private String operand;
    
    private String rightElement;
    
    /**
     * Child parsers are built only in the logic route; both stay null otherwise and are reached
     * only through the getters.
     */
    private JobDependencySyntaxParser leftParser;
    
    private JobDependencySyntaxParser rightParser;
    
    /**
     * Keeps println silent; setting it to true prints each split while tracing a parse.
     */
    private final boolean DEBUG = false;
    
    public JobDependencySyntaxParser(String syntax){
        this.syntax = syntax;
    }
    
    /**
     * Runs the parser over a sample that mixes negation, a logic operator and a date comparison,
     * and prints true or ends with the thrown error.
     */
    public static void main ( String args[] ) throws DependencySyntaxException
    {
        JobDependencySyntaxParser parser = new JobDependencySyntaxParser( "!r() and tx() > datediff('1900-01-01',0)" );
        
        System.out.println( parser.parse() );
    }
    /**
     * The only return is true, so every rejection, including one deep inside a child parser,
     * reaches the caller as the exception.
     */
    public boolean parse() throws DependencySyntaxException
    {
        if ( syntax == null )
        {
            throw new DependencySyntaxException( "Empty Systax" );
        }
        
        // Only totals are compared here, so unequal counts fail fast, while nesting order is left
        // to the scan in part.
        if ( this.countCharacter( syntax , '(' ) != this.countCharacter( syntax , ')' ) )
        {
            throw new DependencySyntaxException( "Wrong Parenthesis" );
        }
        
        List<String> listElement = null;
        
        // Logic operators need a space on each side; testing them first means an expression
        // holding both kinds is split at the logic operator before any comparison is checked.
        if ( this.hasLogicOperand( syntax ) )
        {
            // Without parenthesis removal a group such as (a() and b()) comes back as one token,
            // so the loop below strips one layer per pass until more than one token remains.
            listElement = this.part( syntax , false );
            
            while ( listElement.size() == 1 && listElement.get( 0 ).startsWith( "(" ) )
            {
                listElement = this.part( listElement.get( 0 ) , true );
            }
            
            // Fewer than three tokens cannot form left, operator, right.
            if ( listElement.size() < 3 )
            {
                throw new DependencySyntaxException( "Syntax Error [" + syntax + "] Code 110" );
            }
            else
            {
                String temp = "";
                String head = "";
                // Search starts at 1, so the first token always stays on the left; for the sample
                // in main, part yields [r(), and, tx(), >, datediff('1900-01-01',0)] because '!'
                // is skipped, and opIndex stops at 1 if and is a listed operator.
                int opIndex = 1;
                while ( opIndex < listElement.size() && !JobDependencySyntax.parserOperators.contains( listElement.get( opIndex ) ) )
                {
                    opIndex++;
                }
                // Covers both cases: no operator found, where opIndex equals the size, and an
                // operator in last place, which would leave the right side empty.
                if ( opIndex >= listElement.size() - 1 )
                {
                    throw new DependencySyntaxException( "Syntax Error [" + syntax + "] Code 110" );
                }
                
                // The split is at the first logic operator and right-nested: for [A, op1, B, op2,
                // C], left is A, operand is op1, right is "B op2 C".
                for ( int x = 0 ; x < opIndex ; x++ )
                {
                    // Tokens are rejoined with single spaces, so the child sees text such as tx()
                    // > datediff('1900-01-01',0), still spaced the way hasLogicOperand and part
                    // expect; trim below drops the leading space each join adds.
                    head += ( " " + listElement.get( x ) );
                }
                for ( int x = opIndex + 1 ; x < listElement.size() ; x++ )
                {
                    temp += ( " " + listElement.get( x ) );
                }
                
                leftElement = head.trim();
                operand = listElement.get( opIndex );
                rightElement = temp.trim();
                
                this.println( "parsing.." );
                this.println( "left  : " + leftElement );
                this.println( "oper  : " + operand );
                this.println( "right : " + rightElement );
                this.println( "" );
                
                // Child results are discarded because a failing side throws; recursion ends at
                // comparisons and lone attributes. In the sample from main the left child receives
                // r(), since part already dropped the '!'.
                leftParser = new JobDependencySyntaxParser( leftElement );
                leftParser.parse();
                
                rightParser = new JobDependencySyntaxParser( rightElement );
                rightParser.parse();
                
            }
        }
        else if ( this.hasMathOperand( syntax ) )
        {
            // With removeParenthesis set, a top-level group is replaced by the tokens inside it,
            // so (x() > y()) gives three tokens instead of one.
            listElement = this.part( syntax , true );
            
            // A first token that still starts with ( comes from nested groups such as ((x() >
            // y())); it is expanded in place and joined with the remaining tokens. part never
            // returns null or an empty list, so get(0) always has an element.
            while ( listElement != null && listElement.get( 0 ).startsWith( "(" ) )
            {
                List<String> inner = this.part( listElement.get( 0 ) , true );
                inner.addAll( listElement.subList( 1 , listElement.size() ) );
                listElement = inner;
            }
            
            // Exactly three tokens are required, so a chained or incomplete comparison ends here
            // with code 120.
            if ( listElement.size() != 3 )
            {
                throw new DependencySyntaxException( "Syntax Error [" + syntax + "] Code 120" );
            }
            else
            {
                leftElement = listElement.get( 0 );
                operand = listElement.get( 1 );
                rightElement = listElement.get( 2 );
                
                this.println( "validating.." );
                this.println( "left  : " + leftElement );
                this.println( "oper  : " + operand );
                this.println( "right : " + rightElement );
                this.println( "" );
                
                boolean isCorrectLeftElement = false;
                
                // Three left-hand shapes are accepted: a parserAttributes2 name with exactly two
                // comma-separated arguments, such as datediff('1900-01-01',0) if datediff is
                // listed; a whole match of a parserAttributes3 entry; or a parserAttributes4 name
                // with empty parentheses. Entries are used as regex, so metacharacters in them
                // take effect.
                for ( String atr : JobDependencySyntax.parserAttributes2 )
                {
                    if ( Pattern.matches( atr + "\\(\\s*\\S+\\s*,\\s*\\S+\\s*\\)" , leftElement ) )
                    {
                        isCorrectLeftElement = true;
                        break;
                    }
                }
                
                // Later loops still run after a match; the flag only ever moves from false to
                // true.
                for ( String atr : JobDependencySyntax.parserAttributes3 )
                {
                    if ( Pattern.matches( atr , leftElement ) )
                    {
                        isCorrectLeftElement = true;
                        break;
                    }
                }
                
                for ( String atr : JobDependencySyntax.parserAttributes4 )
                {
                    if ( Pattern.matches( atr + "\\(\\)" , leftElement ) )
                    {
                        isCorrectLeftElement = true;
                        break;
                    }
                }
                
                if ( isCorrectLeftElement == false )
                {
                    throw new DependencySyntaxException( "Syntax Error [" + leftElement + "] Code 121" );
                }
                
                boolean isCorrectOperand = false;
                
                // The operator token must match a parserOperators2 entry in full, so >= passes
                // only if an entry matches >= itself.
                for ( String atr : JobDependencySyntax.parserOperators2 )
                {
                    if ( Pattern.matches( atr , operand ) )
                    {
                        isCorrectOperand = true;
                        break;
                    }
                }
                
                if ( isCorrectOperand == false )
                {
                    throw new DependencySyntaxException( "Syntax Error [" + operand + "] Code 122" );
                }
                
                boolean isCorrectRightElement = false;
                
                // Same three shapes as the left side, checked in the same order.
                for ( String atr : JobDependencySyntax.parserAttributes2 )
                {
                    if ( Pattern.matches( atr + "\\(\\s*\\S+\\s*,\\s*\\S+\\s*\\)" , rightElement ) )
                    {
                        isCorrectRightElement = true;
                        break;
                    }
                }
                
                for ( String atr : JobDependencySyntax.parserAttributes3 )
                {
                    if ( Pattern.matches( atr , rightElement ) )
                    {
                        isCorrectRightElement = true;
                        break;
                    }
                }
                
                for ( String atr : JobDependencySyntax.parserAttributes4 )
                {
                    if ( Pattern.matches( atr + "\\(\\)" , rightElement ) )
                    {
                        isCorrectRightElement = true;
                        break;
                    }
                }
                
                if ( isCorrectRightElement == false )
                {
                    throw new DependencySyntaxException( "Syntax Error [" + rightElement + "] Code 123" );
                }
            }
        }
        else
        {
            this.println( "validating.." );
            this.println( "elem  : " + syntax );
            this.println( "" );
            
            // Every '!' is removed, not only a leading one, so !r() and r() are checked alike.
            String replaceSyntax = syntax.replaceAll( "!" , "" );
            
            boolean isCorrectAttribute = false;
            
            // The whole text must be one parserAttributes entry followed by (), so arguments or
            // trailing text give code 130.
            for ( String atr : JobDependencySyntax.parserAttributes )
            {
                if ( Pattern.matches( atr + "\\(\\)" , replaceSyntax ) )
                {
                    isCorrectAttribute = true;
                    break;
                }
            }
            
            if ( isCorrectAttribute == false )
            {
                throw new DependencySyntaxException( "Syntax Error [" + syntax + "] Code 130" );
            }
        }
        
        return true;
    }
    
    /**
     * Reports a comparison when any parserOperators2 entry occurs as a literal substring; like
     * hasLogicOperand, it scans the syntax field rather than its argument.
     */
    private boolean hasMathOperand ( String text )
    {
        for ( String opt : JobDependencySyntax.parserOperators2 )
        {
            if ( syntax.indexOf( opt ) > -1 )
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Operators count only with a space on each side, so a()and b() is not treated as a logic
     * expression.
     */
    private boolean hasLogicOperand ( String text )
    {
        for ( String opt : JobDependencySyntax.parserOperators )
        {
            if ( syntax.indexOf( " " + opt + " " ) > -1 )
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Splits text into top-level tokens in one pass. A word that starts with a letter runs through
     * its own parentheses until a space, =, > or < follows. A run of =, > and < forms an operator
     * token. A parenthesised group is kept whole or, when removeParenthesis is set, replaced by
     * the tokens of its contents. Outside groups, spaces, '!' and digits are passed over without
     * making a token, and any other character throws code 142.
     */
    private List<String> part ( String text , boolean removeParenthesis ) throws DependencySyntaxException
    {
        if ( this.countCharacter( text , '(' ) != this.countCharacter( text , ')' ) )
        {
            throw new DependencySyntaxException( "Syntax Error [" + text + "] Code 141" );
        }
        
        char c[] = text.toCharArray();
        
        List<String> temp = new ArrayList<String>();
        
        String piece = "";
        
        // fl is the index of the group's opening parenthesis, l and r count opening and closing
        // parentheses since then, and lr is one past the closing one; all four reset to 0 when the
        // group closes.
        int fl = 0;
        
        int l = 0;
        
        int lr = 0;
        
        int r = 0;
        
        boolean inParen = false;
        
        boolean isLetter = false;
        
        boolean isOperator = false;
        
        // waitParen keeps a word open while its own parentheses are unbalanced, so spaces and
        // operators inside call arguments do not end it.
        boolean waitParen = false;
        
        for ( int index = 0 ; index < c.length ; index++ )
        {
            char ch = c[ index ];
            
            // Once a word starts, every character joins it, including quotes, commas and hyphens
            // inside its arguments, until the boundary test below ends it.
            if ( inParen == false && ( Character.isLetter( ch ) || isLetter == true ) )
            {
                isLetter = true;
                
                piece += ch;
                
                if ( ch == '(' )
                {
                    if ( l == 0 )
                    {
                        fl = index;
                        waitParen = true;
                    }
                    l++;
                }
                else if ( ch == ')' )
                {
                    if ( l == ++r )
                    {
                        waitParen = false;
                        
                        lr = index + 1;
                        fl = l = lr = r = 0;
                    }
                }
                
                // In tx() > x, for example, the word ends at its ) because its parentheses are
                // closed and a space follows.
                if ( waitParen == false && ( index == c.length - 1
                        || c[ index + 1 ] == ' '
                        || c[ index + 1 ] == '='
                        || c[ index + 1 ] == '>'
                        || c[ index + 1 ] == '<' )
                        && isLetter == true )
                {
                    temp.add( piece );
                    
                    piece = "";
                    
                    isLetter = false;
                }
            }
            else if ( inParen == false && ( ch == '=' || ch == '>' || ch == '<' || isOperator == true ) )
            {
                isOperator = true;
                
                piece += ch;
                
                // An operator ends before a space or a letter, so >= stays one token, while any
                // other character right after it is appended to it.
                if ( ( index == c.length - 1 || c[ index + 1 ] == ' ' || Character.isLetter( c[ index + 1 ] ) )
                        && isOperator == true )
                {
                    temp.add( piece );
                    
                    piece = "";
                    
                    isOperator = false;
                }
            }
            else
            {
                // Reached for a top-level ( and for every character inside an open group; inside a
                // group only parentheses are tracked and other characters are passed over.
                if ( ch == '(' )
                {
                    if ( l == 0 )
                    {
                        fl = index;
                        inParen = true;
                    }
                    
                    l++;
                }
                else if ( ch == ')' )
                {
                    // The group closes when the closing count catches up with the opening count,
                    // so (a(b)) closes at its last ).
                    if ( l == ++r )
                    {
                        inParen = false;
                        
                        lr = index + 1;
                        
                        if ( removeParenthesis == true )
                        {
                            // The recursive call passes false, so each call removes only one layer
                            // of grouping.
                            temp.addAll( this.part( text.substring( fl + 1 , lr - 1 ) , false ) );
                        }
                        else
                        {
                            temp.add( text.substring( fl , lr ) );
                        }
                        fl = l = lr = r = 0;
                    }
                }
                else if ( inParen == false )
                {
                    if ( ch == ' ' || ch == '=' || ch == '>' || ch == '<' || ch == '!' || Character.isDigit( ch ) ||
                    
                    Character.isLetter( ch ) )
                    {
                        continue;
                    }
                    else
                    {
                        throw new DependencySyntaxException( "Syntax Error [" + ch + "] at " + index + " Code 142" );
                    }
                }
            }
        }
        
        // Text with only skipped characters, such as "!" or spaces, yields no tokens and fails
        // with code 143.
        if ( temp.size() == 0 )
        {
            throw new DependencySyntaxException( "Syntax Error [" + text + "] Code 143" );
        }
        
        return temp;
    }
    
    /**
     * Counts exact matches of character; used by both balance checks.
     */
    private int countCharacter ( String text , char character )
    {
        int count = 0;
        
        char chars[] = text.toCharArray();
        
        for ( int i = 0 ; i < chars.length ; i++ )
        {
            if ( chars[ i ] == character )
            {
                count++;
            }
        }
        
        return count;
    }
    
    private void println ( String mess )
    {
        if ( DEBUG == true )
        {
            System.out.println( mess );
        }
    }
    
    public String getSyntax ()
    {
        return syntax;
    }
    
    public void setSyntax ( String syntax )
    {
        this.syntax = syntax;
    }
    
    public String getLeftElement ()
    {
        return leftElement;
    }
    
    public void setLeftElement ( String leftElement )
    {
        this.leftElement = leftElement;
    }
    
    public String getOperand ()
    {
        return operand;
    }
    
    public void setOperand ( String operand )
    {
        this.operand = operand;
    }
    
    public String getRightElement ()
    {
        return rightElement;
    }
    
    public void setRightElement ( String rightElement )
    {
        this.rightElement = rightElement;
    }
    
    /**
     * Null until parse takes the logic route on this instance; setSyntax does not clear it.
     */
    public JobDependencySyntaxParser getLeftParser ()
    {
        return leftParser;
    }
    
    public void setLeftParser ( JobDependencySyntaxParser leftParser )
    {
        this.leftParser = leftParser;
    }
    
    public JobDependencySyntaxParser getRightParser ()
    {
        return rightParser;
    }
    
    public void setRightParser ( JobDependencySyntaxParser rightParser )
    {
        this.rightParser = rightParser;
    }
    
}
