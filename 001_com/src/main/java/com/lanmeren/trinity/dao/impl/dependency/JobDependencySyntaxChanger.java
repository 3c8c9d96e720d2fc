package com.lanmeren.trinity.dao.impl.dependency;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites user rule text into expression text whose "jd." calls match JobDependencyExplain method
 * names.
 */
public class JobDependencySyntaxChanger {
	private static boolean debug = false;

	/**
	 * Handle syntax like JOBDEFINITION.S to Java codes.
	 * @param codes
	 * @return
	 */
	public static String convertSyntaxToJavaCodes(String codes) {
		// Quote 36-character uids written inside parentheses
		Pattern pattern = Pattern.compile("\\([a-zA-Z0-9\\-]{36}\\)");
		// 36 characters is the length of a hyphenated UUID. S(uid) becomes S("uid"), so the uid is
		// a string literal.
		Matcher matcher = pattern.matcher(codes);
		while (matcher.find()) {
			codes = codes.replace(matcher.group(),matcher.group().replace("(", "(\"").replace(")","\")"));
		}

		// Put spaces around comparison operators
		char[] charArray = codes.toCharArray();
		char ch;
		String tempCodes = "";
		boolean inChecking = false;
		// Pads comparison operators with spaces so they form tokens of their own: "TX>=20230101"
		// becomes "TX >= 20230101".
		for (int c = 0; c < codes.length(); c++) {
			ch = charArray[c];
			
			if(!inChecking && (ch=='>'||ch=='<'||ch=='=')){
				inChecking = true;
				// A rule must not start with '>', '<' or '=', since this would read index -1.
				if(ch=='=' && charArray[c-1]=='!'){
					tempCodes = tempCodes.substring(0,tempCodes.length()-1) + (c>=2 && charArray[c-2]!=' ' ? " !" : "!") + ch;
				}else if(charArray[c-1]!=' '){
					tempCodes = tempCodes + " "+ch;
				}else{
					tempCodes = tempCodes + ch;
				}
			}
			else if(inChecking && (ch=='>'||ch=='<'||ch=='=')){
					tempCodes = tempCodes + ch;
			}
			else if(inChecking && !(ch=='>'||ch=='<'||ch=='=')){
				if(ch!=' '){
					tempCodes = tempCodes + " "+ch;
				}else{
					tempCodes = tempCodes + ch;
				}
				inChecking = false;
			}else{
				tempCodes = tempCodes + ch;
			}
		}
		
		codes = tempCodes;
		
		// The trailing space is a cut character, so the last token is converted too.
		String codes1 = convertSyntaxToJavaCodes(codes + " ", 0);
		return codes1.trim();
	}


	/**
	 * Search 'A-Z' and 'OR/AND' then convert into jd.AAA() syntax.
	 * @param codes
	 * @param index
	 * @return
	 */
	private static String convertSyntaxToJavaCodes(String codes, int index) {
		// Collects a token up to the next cut character. A matching operator or attribute is
		// spliced in, and the scan restarts after the new text so it is never converted twice. For
		// "S(", the result is "jd.S(" and the scan resumes at 4, the '('.
		log("==>" + index + "==>" + codes);
		
		String rCodes = codes;
		
		char[] charArray =codes.toCharArray();
		char ch;
		String tmpKey="";
		int startPoint = index; //startPoint is the charater position of last cutchar symbol.
		int endPoint=index;//endPoint is the charater position of current cutchar symbol.
		for(int c = index; c<codes.length();c++){
			ch=charArray[c];
			endPoint=c;
			// Cut symbol is found, and then compare the tempKey to the convertOpratMap.
			if (JobDependencySyntax.cutchar.contains(ch+"") && !(ch=='!' && c+1<codes.length() && charArray[c+1]=='=')) {
				tmpKey=tmpKey.trim().toUpperCase();
				
				log("tempKey>>"+tmpKey+"<<"+" s:"+startPoint+" e:"+endPoint);
				//if the tmpKey is a operate, replace original codes.
				if(JobDependencySyntax.convertOpratMap.get(tmpKey)!=null){
					log("Opera>>"+rCodes.substring(0,startPoint)+" + " + JobDependencySyntax.convertOpratMap.get(tmpKey) +" + " + rCodes.substring(endPoint,rCodes.length()));
					rCodes = rCodes.substring(0,startPoint) + JobDependencySyntax.convertOpratMap.get(tmpKey) + rCodes.substring(endPoint,rCodes.length());
					// Shifting by the length change keeps endPoint on the cut character that ended
					// the token.
					endPoint = endPoint+JobDependencySyntax.convertOpratMap.get(tmpKey).length()-tmpKey.length();
					
					return convertSyntaxToJavaCodes(rCodes,endPoint);
				}
				//if the tmpKey is attribute, replace original codes. 
				else if(JobDependencySyntax.convertAttriMap.get(tmpKey)!=null){
					if(tmpKey.equalsIgnoreCase("THIS")){
						// The format is like "THIS,". Do not convert.
						if(getNextCharOfThis(codes, endPoint)!=','){
							log("Attri>>"+rCodes.substring(0,startPoint)+" + " + JobDependencySyntax.convertAttriMap.get(tmpKey) +" + " + rCodes.substring(endPoint,rCodes.length()));
							rCodes = rCodes.substring(0,startPoint) + "jd.THISINNUM()" + rCodes.substring(endPoint,rCodes.length());
							endPoint = endPoint+14-tmpKey.length();
							
							return convertSyntaxToJavaCodes(rCodes,endPoint);
						}
						
					}else if(tmpKey.equalsIgnoreCase("THISTD")){
						if(getNextCharOfThis(codes, endPoint)!=','){
							log("Attri>>"+rCodes.substring(0,startPoint)+" + " + JobDependencySyntax.convertAttriMap.get(tmpKey) +" + " + rCodes.substring(endPoint,rCodes.length()));
							rCodes = rCodes.substring(0,startPoint) + "jd.THISTDINNUM()" + rCodes.substring(endPoint,rCodes.length());
							endPoint = endPoint+16-tmpKey.length();
							
							return convertSyntaxToJavaCodes(rCodes,endPoint);
						}
						
					}
					log("Attri>>"+rCodes.substring(0,startPoint)+" + " + JobDependencySyntax.convertAttriMap.get(tmpKey) +" + " + rCodes.substring(endPoint,rCodes.length()));
					rCodes = rCodes.substring(0,startPoint) + JobDependencySyntax.convertAttriMap.get(tmpKey) + rCodes.substring(endPoint,rCodes.length());
					endPoint = endPoint+JobDependencySyntax.convertAttriMap.get(tmpKey).length()-tmpKey.length();
					
					return convertSyntaxToJavaCodes(rCodes,endPoint);
				}
				startPoint=c+1;
				//reset tmpKey
				tmpKey="";
			}else{
				//if is not operator or attribute, continue collecting tmpKey
				tmpKey=tmpKey + ch;
			}
		}
		return rCodes;
	}

	private static char getPreviousCharOfThis(String codes, int index){
		char[] charArray =codes.toCharArray();
		for(int x=index-1;x>=0;x--){
			if(charArray[x]!=' '){
				return charArray[x];
			}
		}
		return '=';
	}
	
	/**
	 * Returns the next non-space character at or after index. It returns '=' when there is none,
	 * which counts as "not a comma".
	 */
	private static char getNextCharOfThis(String codes, int index){
		char[] charArray =codes.toCharArray();
		for(int x=index;x<codes.length();x++){
			if(charArray[x]!=' '){
				return charArray[x];
			}
		}
		return '=';
	}
	
	private static void log(String message){
		if(debug){
			System.out.println(message);
		}
	}

}
