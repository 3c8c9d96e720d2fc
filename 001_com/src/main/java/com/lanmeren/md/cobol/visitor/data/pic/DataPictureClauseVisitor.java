/*
 * Turns a picture clause into a Java type, a digit count and a decimal-digit count. During
 * traversal, a PIC or PICTURE token marks the clause available, and each picture string gets its
 * own DataPictureStringClauseVisitor, kept in visiting order. After traversal, visit scans the
 * first string to choose STRING or BIG_DECIMAL and sums the size over all strings with parseSize.
 * It then reads the decimal digits from the second string if there is one, otherwise from the
 * first. Finally it narrows values without decimals to SHORT, INTEGER, LONG or BIG_INTEGER by
 * size, and the getters return these results once visit has run.
 */
package com.lanmeren.md.cobol.visitor.data.pic;

import com.lanmeren.md.JavaBasicType;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityToken;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;
import com.lanmeren.md.parser.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Visitor for the picture clause of a data description entry. Derives the
 * Java type, total size and number of decimal digits from the picture strings.
 */
public class DataPictureClauseVisitor extends Cobol85Visitor {
    /**
     * Set by a PIC or PICTURE token; isAvailable also requires at least one collected picture
     * string.
     */
    private boolean available = false;
    private JavaBasicType dataType = JavaBasicType.UNKNOWN;
    private long size = 0;
    /**
     * Digits after the V or decimal point; a value of zero or less lets visit narrow a non-string
     * type to an integral one.
     */
    private long decimalDigit = 0;
    /**
     * Set once a '.' is met, either in the first string's type scan or in any string that
     * parseSize scans.
     */
    private boolean explicit = false;
    
    private Cobol85IdentityToken pictureToken;
    /**
     * One visitor per picture string, in visiting order; index 0 decides the type, and index 1,
     * when present, supplies the decimal digits.
     */
    private List<DataPictureStringClauseVisitor> visitors = new ArrayList<DataPictureStringClauseVisitor>();
    
    /**
     * Identity Visitor
     */
    protected void visitIdentity(Cobol85IdentityNode node) {
        switch (node.getToken()) {
            /** data picture clause tokens **/
        case PICTURE:
        case PIC:
            pictureToken = node.getToken();
            available = true;
            break;
        default:
            break;
        }
    }
    
    /**
     * Definition Visitor
     * 
     * @param node
     */
    protected void visitDefinition(Cobol85DefinitionNode node) {
        switch (node.getToken()) {
        case DEFINE_DATA_PICTURE_CLAUSE_STRING:
            // Each string gets a fresh visitor so that its type parts and cardinality stay apart
            // from those of the other strings.
            DataPictureStringClauseVisitor visitor = new DataPictureStringClauseVisitor();
            node.accept(visitor);
            visitors.add(visitor);
            break;
        default:
            break;
        }
    }
    
    /**
     * Visits the node, then derives type, size and decimal digits
     */
    @Override
    public void visit(Node node) {
        // The traversal must run first so that available and visitors are filled before they are
        // read.
        super.visit(node);
        if (!isAvailable()) {
            return;
        }
        
        // Find Data Type in the first visitor
        DataPictureStringClauseVisitor visitor = visitors.get(0);
        // The text includes the '(n)' cardinality, which is why the scan below stops at '('.
        char[] typeChars = visitor.getPhysicalDataTypeWithCardinality().toUpperCase().toCharArray();
        // The local decimalDigit only flags that a V or '.' occurs in the first string; it shadows
        // the field, which is written as this.decimalDigit.
        boolean signed = false, decimal = false, decimalDigit = false;
        if (0 == typeChars.length) {
            this.dataType = JavaBasicType.UNKNOWN;
            return;
        }
        for (int i = 0; i < typeChars.length; i++) {
            switch (typeChars[i]) {
            /** Handle string type **/
            case 'A':  
            case 'X':
            case 'N':
                dataType = JavaBasicType.STRING;
                decimal = false;
                // Pushing i past the end makes the check after the switch leave the loop, so later
                // characters cannot override STRING.
                i = typeChars.length + 1;
                break;
            /** Handle numerical type **/
            case 'S':
                signed = true;
                break;
            case '9':
            case 'P':
            case 'E':
                decimal = true;
                break;
            case 'V':
                decimal = true;
                decimalDigit = true;
                break;
            case '.':  // Explicit decimal point
                explicit = true;
                decimal = true;
                decimalDigit = true;
              break;
            case '(':  // Stop scanning at the cardinality
                i = typeChars.length + 1;
                break;
            default: break;
            }
            if (i > typeChars.length) {
                break;
            }
        }
        // A picture with none of A, X, N, 9, P, E, V or '.' keeps dataType at its starting value,
        // yet it is still narrowed by size below.
        if (decimal) {
            dataType = JavaBasicType.BIG_DECIMAL;
        }
        // Parse size 
        long tmpSize = 0;
        // For strings 9(5) and V99, this call returns 5 from the cardinality and the loop adds 2
        // for the two 9s without a cardinality, so size is 7.
        tmpSize = parseSize(typeChars, visitor.getCardinality(), tmpSize, decimal, decimalDigit, true);
        for (int i = 1; i < visitors.size(); i++) {
            visitor = visitors.get(i);
            typeChars = visitor.getPhysicalDataTypeWithCardinality().toUpperCase().toCharArray();
            // Later strings pass first=false, so their characters are counted only when they have
            // no cardinality; otherwise the cardinality is added whole.
            tmpSize = parseSize(typeChars, visitor.getCardinality(), tmpSize, decimal, false, false);
        }
        this.size = tmpSize;
        // Parse digit for decimal
        switch (dataType) {
        case BIG_DECIMAL:
            // With several strings, the decimal digits are read from the second string only; for
            // example, V99 gives 2.
            if (visitors.size() > 1){
                visitor = visitors.get(1);
                typeChars = visitor.getPhysicalDataTypeWithCardinality().toUpperCase().toCharArray();
                this.decimalDigit = parseDecimalDigit(typeChars, visitor.getCardinality(), false, false);  
            }
            else {
                visitor = visitors.get(0);
                typeChars = visitor.getPhysicalDataTypeWithCardinality().toUpperCase().toCharArray();
                // A lone 99V9(3) has the V flag set, so its cardinality 3 is returned directly as
                // the decimal digits.
                this.decimalDigit = parseDecimalDigit(typeChars, visitor.getCardinality(), decimalDigit, true); 
            }
            
            break;
        default: break;
        }
        
        
        // Narrow non-string types without decimal digits to an integral type by size
        if (dataType != JavaBasicType.STRING && this.decimalDigit <=0) {
            if (this.size <= 4) {
                dataType = JavaBasicType.SHORT;
            } else if (this.size <= 9) {
                dataType = JavaBasicType.INTEGER;
            } else if (this.size <= 18) {
                dataType = signed? JavaBasicType.LONG : JavaBasicType.BIG_INTEGER;
            } else {
                dataType = JavaBasicType.BIG_INTEGER;
            }
        }
    }
        

    
    /**
     * Parse digit total size
     * 
     * @param typeChars
     * @param cardinality
     * @param tmpSize
     * @param decimal
     * @param decimalDigit
     * @param first
     * @return accumulated size
     */
    private long parseSize(char[] typeChars, long cardinality, long tmpSize, boolean decimal, boolean decimalDigit, boolean first) {
        // STRING strings, and a numeric first string without V or '.', take the cardinality alone
        // as their size; every other case falls through to the character scan.
        switch (dataType) {
        case STRING:
            if (cardinality > 0) {
                tmpSize += cardinality;
                return tmpSize;
            }
            break;
        default:
            if (cardinality > 0 && decimal && first && !decimalDigit) {
                tmpSize += cardinality;
                return tmpSize;
            }
            break;
        }

        for (int i = 0; i < typeChars.length; i++) {
            switch (typeChars[i]) {
            case '.':
                explicit = true;
                tmpSize++;
                break;
            case 'A':
            case 'X':
            case 'Z':
            case 'P':
                // Characters before '(' are counted only when there is no cardinality or the first
                // string has a V or '.'; otherwise the cardinality alone covers them.
                if (cardinality < 0 || (first && decimalDigit)) {
                    tmpSize++;
                }
                break;
            // Scanning ends at the cardinality, whose count is added to what was counted so far,
            // less the repeated character when that character was already counted.
            case '(':
                if (cardinality < 0) {
                    return tmpSize;
                }
                // For 99V9(3) the scan has counted 9, 9 and the 9 before '(' as 3, and the
                // cardinality 3 repeats that last 9, so the size is 3 + 3 - 1 = 5.
                if (first && decimalDigit && i > 0) {
                    return tmpSize + cardinality - 1;
                }
                return tmpSize + cardinality;
            default:
                if (typeChars[i] == '9') {
                    if (cardinality < 0 || (first && decimalDigit)) {
                      tmpSize++;
                    }
                }
                break;
            }
        }

        // Reached only when the characters hold no '(' although a cardinality exists; that count
        // is then added once.
        if (cardinality > 0) {
            tmpSize += cardinality; 
        }
          
        return tmpSize;
    }
    
    /**
     * Parse digit after decimal point
     * 
     * @param typeChars
     * @param cardinality
     * @param decimalDigit
     * @param first
     * @return number of decimal digits
     */
    private long parseDecimalDigit(char[] typeChars, long cardinality, boolean decimalDigit, boolean first) {
        // The cardinality is taken as the whole fraction for any later string, or for the first
        // string when it has a V or '.'; a first string such as 9(4) falls through to the scan and
        // yields 0.
        if (cardinality > 0) {
            if (first && decimalDigit) {
                return cardinality;
            } else if (!first) {
                return cardinality;
            }
        }

        boolean digit = false;
        long tmpDecimalDigit = 0;
        for (int i = 0; i < typeChars.length; i++) {  // Count only positions after V or the decimal point
            switch (typeChars[i]) {
            case 'A':
            case 'X':
            case 'Z':
            case 'P':
                if (digit) {
                    tmpDecimalDigit++;
                }
                break;
            case 'V':
                digit = true;
                break;
            case '.':
                digit = true;
                break;
            // Positions inside the cardinality text are never counted; pushing i past the end ends
            // the loop.
            case '(':
                i = typeChars.length + 1;
                break;
            default:
                if (typeChars[i] == '9') {
                    if (digit) {
                        tmpDecimalDigit++;
                    }
                }
                break;
            }
        }
        return tmpDecimalDigit;
    }
    
    
    
    /**
     * Public API to get variable available or not
     * @return available
     */
    public boolean isAvailable() {
        // A PIC token alone is not enough; with no picture string, visit returns before it reads
        // visitors.get(0).
        return (available && visitors.size() > 0);
    }
    
    /**
     * @return physicalDataTypeWithCardinality
     */
    public String getPhysicalDataTypeWithCardinality() {
        if (!isAvailable()) {
          return "";
        }
        String physicalDataType = "";
        for (DataPictureStringClauseVisitor visitor : visitors) {
            // Joins each string's type text with its own cardinality; for example, 9(5) followed
            // by V99 gives 9(5)V99.
            physicalDataType += visitor.getPhysicalDataTypeWithCardinality();
        }
        return physicalDataType;
       
    }
    
    /**
     * @return dataType
     */
    public JavaBasicType getJavaType() {
        return dataType;
    }
    
    /**
     * @return size
     */
    public long getSize() {
        return size;
    }
    
    /**
     * @return decimalDigit
     */
    public long getDecimalDigit() {
        return decimalDigit;
    }
    
    /**
     * @return explicit
     */
    public boolean isExplicit() {
        return explicit;
    }
    
}
