/*
 * Decides how to copy a map of variables from a rule's token list. DeepcopyMap keeps only keys
 * that appear in the tokens. It deep-copies a value when the tokens assign to it, and helpers find
 * declarations, assignments, the last return and matching braces. Each helper scans the token list
 * linearly, comparing tokens to plain strings.
 */
package com.lanmeren.dm.transformer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MapUtils {
	/**
	 * Operators that mark a token as assigned or updated; matched against the lower-cased rule
	 * text.
	 */
	static List<String> Assignment = Arrays.asList(new String[] {":=","@=",">=","<=","+=","-=","*=","/=","%=","++","--" });
    
	public static <T> Map<String, T> DeepcopyMap(Map<String, T> original, List<Token> args) {

		Map<String, T> copy = new HashMap<String, T>();
		boolean isdeepcopy=false;
		for(Map.Entry<String, T> entry: original.entrySet()) {
			String key = entry.getKey();
			isdeepcopy=false;
			// Keys never mentioned in the tokens are left out of the copy.
			if(indexOfText(args, key)==-1)
				continue;
			boolean hasVariableInReturn=variableInReturn(args, key);
			// A declaration is var, or else a comma, followed by the key or by an assignment
			// operator.
			int varindex=isadjacent(args, "var", key)==-1?isadjacent(args, ",", key):isadjacent(args, "var", key);
			int assignindex=isadjacent(args, key, key);
			
			// A declared key is deep-copied when an assignment comes before its declaration, left
			// out when it is not tied to the return, and otherwise shared.
			if(varindex!=-1){
				 if(assignindex!=-1&&assignindex<varindex) {
					isdeepcopy=true;
				}  else if(!hasVariableInReturn)
					continue;
				
			}else {
				 if(assignindex!=-1) //a=a+1 or a[0]=a[0]+1;a[c].dd=0;
					isdeepcopy=true;

			}
			
			Object newvalue=null;
			if(isdeepcopy) {
				TRNodeVariable value= (TRNodeVariable) entry.getValue();
    			newvalue = value.deepcopynode();
    		}else
    			newvalue=entry.getValue();
			try {
				copy.put(key, (T) newvalue);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	      
        return copy;
    }
	
	private static boolean variableInReturn(List<Token> args, String key) {
		int STAT_BLOCKEND_index=-1;
		boolean returnexpreinBlock=false;
		// Scans backwards for the return token. Along the way it records the lowest
		// block end found after it.
		int i=args.size()-2;
		for(;i>=0;i--) {
			Token token=args.get(i);
			int nodeType = TRNode.getNodeTypeNew(token, null);
			if(nodeType == TRNode.TYPE_STAT_RETURN){//after return
				break;
			}else if(nodeType == TRNode.TYPE_STAT_BLOCKEND) {// block end
				STAT_BLOCKEND_index=i;
			}
		}
		
		// When return is followed by a block, the key counts only if that block's matching end is
		// the first block end after return and the key appears from the block onward; otherwise
		// any block end after return gives true.
		if(args.get(i+1).equals("{")) {//{a;return b}
			int out_blockend=i+1+FindMatchingBlockend(args.subList(i+1, args.size()));
			returnexpreinBlock= out_blockend==STAT_BLOCKEND_index;
			if(returnexpreinBlock)
				return indexOfText(args.subList(i+1, args.size()), key)!=-1;
			else
				return false;
		}
		
		return STAT_BLOCKEND_index!=-1;
		
	}

	/**
	 * Counts nested begin and end tokens from the first { and returns the index of its closing
	 * token; for { a { b } c } it returns 6, also when more tokens follow.
	 */
	public static int FindMatchingBlockend(List<Token> args) {
	    Stack<Token> stack = new Stack<Token>();
	    int out_blockbegin = indexOfText(args, "{");
	    int n;
	    for (n = out_blockbegin; n < args.size(); n++)
	    {
	        if (!stack.isEmpty()||n == out_blockbegin)
	        {
	        	Token token=args.get(n);
	        	int nodeType = TRNode.getNodeTypeNew(token, null);
	            if (nodeType == TRNode.TYPE_STAT_BLOCKBEGIN)
	                stack.push(token);
	            else if (nodeType == TRNode.TYPE_STAT_BLOCKEND)
	               stack.pop();
	        }
	        else
	            break;
	    }
	    return n - 1;
	}

	private static int  isadjacent(List<Token> args, String head, String rear){
		for(int i=0;i<args.size()-1;i++) {
			 // Returns the index of the token just before head, where head is followed by rear or
			 // by an assignment operator.
			 if(args.get(i).equals(head)&&(args.get(i+1).equals(rear)||isAssignment(args.get(i+1))))
				 return i-1;
		}
		return -1;
	}
	
	private static int indexOfText(List<Token> args, String text) {
		for(int i=0;i<args.size();i++) {
			if(args.get(i).equals(text))
				return i;
		}
		return -1;
	}

	private static boolean isAssignment(Token s){
		return Assignment.contains(s.getRuletext().toLowerCase());
		
	}
}
