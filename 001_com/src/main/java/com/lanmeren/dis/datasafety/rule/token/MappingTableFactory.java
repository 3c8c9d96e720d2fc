/*
 * Builds substitution maps for the 62 ASCII letters and digits, using one of ten fixed rows
 * selected by number. getMap pairs each character with the row entry at the same position, and
 * getAntiMap builds the reverse pairing from the same row, so maps from the same num undo each
 * other. main prints randomly shuffled digits, uppercase and lowercase letters in the same quoted,
 * comma-separated form as a row.
 */
package com.lanmeren.dis.datasafety.rule.token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MappingTableFactory {
	/**
	 * Each row has 62 entries in the order shown in the header: digits, then uppercase, then
	 * lowercase. The row index passed to getMap or getAntiMap must be 0 to 9.
	 */
	private String[][] array = {
			//0,1,2,3,4,5,6,7,8,9 A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,
			{"1","4","5","8","0","9","6","7","3","2","K","B","Q","E","O","A","S","J","L","Z","X","N","T","D","F","U","I","Y","C","R","M","P","W","V","G","H","l","u","r","d","y","z","k","w","j","h","t","o","p","v","q","f","i","n","e","a","c","b","s","m","x","g"},
			{"6","4","7","1","2","9","0","3","5","8","I","Q","T","Y","S","R","D","P","H","C","X","E","U","N","B","K","A","V","J","O","W","Z","F","G","M","L","u","h","f","l","g","r","j","x","q","p","c","a","w","v","y","k","s","t","i","d","b","o","m","n","z","e"},
			{"7","9","5","2","3","4","8","1","0","6","M","V","W","Q","G","D","P","R","C","I","O","X","L","K","F","A","S","Z","E","T","N","U","H","B","Y","J","q","y","a","l","e","d","j","b","r","f","h","s","p","m","u","k","g","n","o","t","x","v","z","i","w","c"},
			{"1","6","3","8","0","2","5","4","9","7","L","Q","U","R","B","Y","S","D","C","M","Z","W","O","G","T","X","P","N","V","A","H","F","E","K","I","J","d","b","l","g","z","t","n","c","q","o","f","m","u","r","s","v","i","k","a","w","y","e","j","x","h","p"},
			{"0","3","1","4","7","6","5","2","9","8","Z","G","M","K","B","C","P","L","Q","D","N","E","F","Y","V","W","X","T","S","J","H","A","U","O","I","R","j","z","i","p","n","c","v","g","t","b","m","a","h","f","d","e","w","u","k","s","x","r","y","o","q","l"},
			{"3","7","6","4","8","0","9","2","1","5","Z","E","T","K","H","B","N","S","A","W","L","F","C","G","O","I","J","D","X","V","U","P","Y","M","R","Q","i","n","j","e","m","t","a","p","v","s","h","o","b","r","g","z","d","u","y","x","l","w","q","f","c","k"},
			{"5","0","1","3","9","4","7","6","2","8","A","S","M","Z","V","H","X","G","N","K","I","C","O","T","W","P","J","D","E","F","Y","Q","L","B","U","R","f","u","k","x","g","j","n","q","p","b","w","t","r","m","y","i","z","h","o","v","s","d","e","l","c","a"},
			{"8","1","6","2","9","4","3","7","5","0","N","O","W","I","Z","Q","Y","R","M","F","D","A","G","X","E","V","H","T","J","U","K","P","B","S","C","L","a","s","g","w","r","j","b","x","y","o","m","e","f","z","l","q","u","v","c","i","p","h","t","d","n","k"},
			{"7","2","0","3","1","9","5","6","8","4","D","U","H","G","A","V","J","M","Z","N","K","W","L","P","X","I","E","C","Y","F","S","Q","O","B","T","R","y","x","r","f","c","n","q","b","i","z","a","m","u","p","k","o","v","j","g","t","h","e","s","d","w","l"},
			{"9","6","3","7","4","2","5","1","0","8","F","D","X","W","U","V","E","B","Q","R","J","C","H","M","O","P","G","Z","T","S","Y","K","L","I","N","A","k","x","f","t","g","y","q","w","p","o","b","j","m","u","c","e","z","d","n","l","h","i","v","a","s","r"}
	};
	
	public Map<String, String> getMap(int num){
		Map<String, String> map = new HashMap<String, String>();
		int j=0;
		// Scanning codes 0 to 122 and keeping 48-57, 65-90 and 97-122 visits the characters in the
		// same order as a row's columns, so j ends at 62. For example, with num 0, "0" maps to
		// "1".
		for(int i=0;i<123;i++) {
			if(i>=48 && i<=57 || i>=65 && i<=90 || i>=97 && i<=122) {
				map.put(String.valueOf((char)i),array[num][j]);
				j++;
			}
		}
		return map;
	}
	
	/**
	 * Inverts the same pairing. It is a true inverse only if the row lists each character once,
	 * since a repeated entry would overwrite an earlier key.
	 */
	public Map<String, String> getAntiMap(int num){
		Map<String, String> map = new HashMap<String, String>();
		int j=0;
		for(int i=0;i<123;i++) {
			if(i>=48 && i<=57 || i>=65 && i<=90 || i>=97 && i<=122) {
				map.put(array[num][j],String.valueOf((char)i));
				j++;
			}
		}
		return map;
	}
	
	public static void main(String args[]) {
		List<String> list1=new ArrayList<String>();
		for(int i=48;i<=57;i++) {
			list1.add(String.valueOf((char)i));
		}
		List<String> list2=new ArrayList<String>();
		for(int i=65;i<=90;i++) {
			list2.add(String.valueOf((char)i));
		}
		List<String> list3=new ArrayList<String>();
		for(int i=97;i<=122;i++) {
			list3.add(String.valueOf((char)i));
		}
		List<String> tmplist1=new ArrayList<String>(list1);
		List<String> tmplist2=new ArrayList<String>(list2);
		List<String> tmplist3=new ArrayList<String>(list3);
		Random random = new Random();
		int index;
		String value;
		// Each pass removes a random element from the remaining copy, so every character of the
		// group is printed exactly once, in shuffled order.
		for(int j=list1.size();j>0;j--) {
			index=0;
			if(j>0) {
				index=random.nextInt(j);
			}
			value=tmplist1.remove(index);
			System.out.print("\""+value+"\", ");
		}
		for(int j=list2.size();j>0;j--) {
			index=0;
			if(j>0) {
				index=random.nextInt(j);
			}
			value=tmplist2.remove(index);
			System.out.print("\""+value+"\", ");
		}
		// Lowercase letters are shuffled on their own, just like digits and uppercase letters, so
		// each output group stays within its own character class.
		for(int j=list3.size();j>0;j--) {
			index=0;
			if(j>0) {
				index=random.nextInt(j);
			}
			value=tmplist3.remove(index);
			System.out.print("\""+value+"\", ");
		}
	}
	
}
