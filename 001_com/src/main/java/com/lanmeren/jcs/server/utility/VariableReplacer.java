/*
 * Finds ${...} placeholders as escaped regular expressions and replaces each one that has a value
 * in the constructor's map; placeholders with no value are left unchanged.
 */
package com.lanmeren.jcs.server.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * An utility that provides functions to replace ${...} variables with the values specified.
 *
 */
public class VariableReplacer {
	private HashMap values;
	
	public static HashMap createMap(){
		return new HashMap();
	}
	
	public VariableReplacer(HashMap values){
		this.values = values;
	}
	
	public String replaceVariables(String srcStr){
		String[] keys = extractVariables(srcStr);
		if(keys != null && keys.length > 0){
			// Values are looked up by the escaped pattern itself, so map keys must take the form
			// \$\{name\}; quoteReplacement keeps $ and \ in values literal, and replaceAll
			// replaces every occurrence.
			for(int i=0; i<keys.length; i++)
				if(values.get(keys[i]) != null)
					srcStr = srcStr.replaceAll(keys[i], Matcher.quoteReplacement((String)values.get(keys[i])));
		}
		return srcStr;
	}
	
	public boolean isVariableTemplate(String templateStr){
		boolean isVariableTemplate = false;
		if(templateStr != null && templateStr.length() > 3 && templateStr.indexOf("${")>=0 && templateStr.indexOf("}")>0){
			// Returns true only when the first '${' comes before the first '}', so '}${a}' gives
			// false.
			if(templateStr.indexOf("${") > templateStr.indexOf("}")) return false;
			else return true;
		}
		return isVariableTemplate;
	}
	
	/**
	 * Returns the ${...} variables of the string as regular expressions.
	 */
	public String[] extractVariables(String srcStr){
		List resultList = new ArrayList();
		char[] chs = srcStr.toCharArray();
		char preCh = '0';
		char ch = '0';
		String keyStr = "";
		boolean startRetrieveVariable = false;
		for(int i=0; i< chs.length; i++){
			preCh = ch;
			ch = chs[i];
			if(ch == '{' && preCh == '$'){
				startRetrieveVariable = true;
				// For 'a${x}b' the key grows to \$, then \{, x and \} as characters are read, and
				// it is stored when 'b' follows the '}'.
				keyStr="\\$";
			}
			if(startRetrieveVariable && preCh=='}'){
				startRetrieveVariable = false;
				resultList.add(keyStr);
			}
			if(startRetrieveVariable){
				if(ch == '{')
					keyStr+="\\{";
				else if(ch == '}')
					keyStr+="\\}";
				else
					keyStr+=ch;
			}
		}
		// A placeholder at the very end of the string has no character after it, so it is stored
		// here.
		if(startRetrieveVariable && ch == '}')
			resultList.add(keyStr);
		return (String[])resultList.toArray(new String[0]);
	}
}
