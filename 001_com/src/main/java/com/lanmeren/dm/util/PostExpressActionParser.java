/*
 * Parses a tokenizer's stream by recursive descent into a flat token list in prefix order, with
 * operators placed before their operands and parentheses dropped, and returns it as a deque.
 * statement loops over expression. expression handles +, -, compound assignments, && and ||. term
 * handles *, /, %, comparisons, := and postfix ++ and --. factor consumes single operands and
 * keywords, or recurses into a parenthesised expression. All levels share the tokenizer cursor:
 * they read its token code to choose a rule and call getToken to consume.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.transformer.Token;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PostExpressActionParser {
	private PostActionTokenizer tokenizer;
	/**
	 * Optional exception class, which needs a constructor taking a String; it is thrown when a
	 * parenthesised expression lacks its closing ')'.
	 */
	private Class<?> exeption;
	public PostExpressActionParser(PostActionTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	public void setException(Class<?> exeption) {
		this.exeption = exeption;
	}

	/**
	 * The first token of the prefix list ends up at the head of the deque, so a * b + c gives +,
	 * *, a, b, c from head to tail.
	 */
	public Deque<Token> getStack() throws Exception {
		Deque<Token> deq = new ArrayDeque<Token>();
		List<Token> tokens = statement();
		for (Token token : tokens) {
			deq.addLast(token);

		}
		return deq;
	}
	/**
	 * Parses expressions until the end marker is reached. An expression that consumes nothing,
	 * such as one starting with a stray ')', raises Illegal syntax, which also stops the loop from
	 * spinning on a token that no rule consumes. The list returned is the one built on the last
	 * pass.
	 */
	private List<Token> statement() throws Exception {
		List<Token> tokenList = new ArrayList<Token>();

		while (tokenizer.token != tokenizer.period) {
			tokenList = expression();
			if (tokenList.isEmpty()) {
				throw new Exception("Illegal syntax");
			}
		}
		return tokenList;
	}
	private List<Token> expression() throws Exception {
		List<Token> left = term();
		while (true) {
			if (tokenizer.token == tokenizer.plusop
					|| tokenizer.token == tokenizer.minusop
					|| tokenizer.token == tokenizer.plusequalop
					|| tokenizer.token == tokenizer.minusequalop
					|| tokenizer.token == tokenizer.multipleequalop
					|| tokenizer.token == tokenizer.divideequalop
					|| tokenizer.token == tokenizer.modequalop
					|| tokenizer.token == tokenizer.andop
					|| tokenizer.token == tokenizer.orop
					|| tokenizer.token == tokenizer.plusplusop
					|| tokenizer.token == tokenizer.minusminusop
					) {
				// getToken here returns the operator itself, because the cursor still sits on it;
				// the right operand is parsed after the operator is consumed.
				int saveToken = tokenizer.token;
				Token token = tokenizer.tokentemp;
				Token nextToken = tokenizer.getToken();

				switch (saveToken) {
				case PostActionTokenizer.plusop:
					List<Token> val = term();
					// Prepending the operator to the whole left list builds prefix order across
					// repeats: a + b gives +, a, b, and a further + c gives +, +, a, b, c.
					left.add(0,nextToken);
					left.addAll(val);
					break;
				case PostActionTokenizer.minusop:
					List<Token> val2 = term();
					left.add(0,nextToken);
					left.addAll(val2);
					break;
				case PostActionTokenizer.plusequalop:
					List<Token> val5 = term();
					left.add(0,nextToken);
					left.addAll(val5);
					break;
				case PostActionTokenizer.minusequalop:
					List<Token> val6 = term();
					left.add(0,nextToken);
					left.addAll(val6);
					break;
				case PostActionTokenizer.multipleequalop:
					List<Token> val7 = term();
					left.add(0,nextToken);
					left.addAll(val7);
					break;
				case PostActionTokenizer.divideequalop:
					List<Token> val8 = term();
					left.add(0,nextToken);
					left.addAll(val8);
					break;
				case PostActionTokenizer.modequalop:
					List<Token> val9 = term();
					left.add(0,nextToken);
					left.addAll(val9);
					break;
				case PostActionTokenizer.andop:
					List<Token> val3 = term();
					left.add(0,nextToken);
					left.addAll(val3);
					break;
				case PostActionTokenizer.orop:
					List<Token> val4 = term();

					left.add(0,nextToken);
					left.addAll(val4);
					break;
				case PostActionTokenizer.plusplusop:
					left.add(nextToken);
					break;
				case PostActionTokenizer.minusminusop:
					left.add(nextToken);
					break;
				}
			} else {
				return left;
			}
		}
	}
	/**
	 * Binds tighter than expression, so in a + b * c the part b * c is parsed first, giving +, a,
	 * *, b, c.
	 */
	private List<Token> term() throws Exception {
		List<Token> left = factor();
		while (true) {
			if (tokenizer.token == tokenizer.timesop
					|| tokenizer.token == tokenizer.divideop
					|| tokenizer.token == tokenizer.modop
					|| tokenizer.token == tokenizer.equalop
					|| tokenizer.token == tokenizer.notequalop
					|| tokenizer.token == tokenizer.greaterop
					|| tokenizer.token == tokenizer.smallerop
					|| tokenizer.token == tokenizer.greatequalop
					|| tokenizer.token == tokenizer.smallequalop
					|| tokenizer.token == tokenizer.plusplusop
					|| tokenizer.token == tokenizer.minusminusop
					|| tokenizer.token == tokenizer.assignequalop){

				int saveToken = tokenizer.token;
				Token token = tokenizer.tokentemp;
				Token  nextToken= tokenizer.getToken();
				switch (saveToken) {
				case PostActionTokenizer.timesop:
					List<Token> val = factor();
					left.add(0,nextToken);
					left.addAll(val);
					break;
				case PostActionTokenizer.divideop:
					List<Token> val2 = factor();
					left.add(0,nextToken);
					left.addAll(val2);
					break;
				case PostActionTokenizer.modop:
					List<Token> val3 = factor();
					left.add(0,nextToken);
					left.addAll(val3);
					break;
				case PostActionTokenizer.equalop:
					List<Token> val5 = factor();
					left.add(0,nextToken);
					left.addAll(val5);
					break;
				case PostActionTokenizer.assignequalop:
					List<Token> val10 = factor();
					left.add(0,nextToken);
					left.addAll(val10);
					break;
				case PostActionTokenizer.notequalop:
					List<Token> val11 = factor();
					left.add(0,nextToken);
					left.addAll(val11);
					break;
				case PostActionTokenizer.greaterop:
					List<Token> val6 = factor();
					left.add(0,nextToken);
					left.addAll(val6);
					break;
				case PostActionTokenizer.smallerop:
					List<Token> val7 = factor();
					left.add(0,nextToken);
					left.addAll(val7);
					break;
				case PostActionTokenizer.greatequalop:
					List<Token> val8 = factor();
					left.add(0,nextToken);
					left.addAll(val8);
					break;
				case PostActionTokenizer.smallequalop:
					List<Token> val9 = factor();
					left.add(0,nextToken);
					left.addAll(val9);
					break;
				// Once ++ is consumed, a following variable is parsed and appended, and the ++
				// token is not kept. Otherwise factor must return nothing: @i ++ at the end yields
				// @i, ++ in postfix position, and any non-empty factor result raises an exception.
				case PostActionTokenizer.plusplusop:
					if(tokenizer.token==PostActionTokenizer.variable) {
						List<Token> val16 = factor();
						left.addAll(val16);
					}else {
						List<Token> val16 = factor();
						if(val16.isEmpty()) {
							left.add(nextToken);
						}else {

							throw new Exception("Illegal syntax follow by ++");
						}
					}
					break;
				// Follows the same rules as ++, with its own error message.
				case PostActionTokenizer.minusminusop:
					if(tokenizer.token==PostActionTokenizer.variable) {
						List<Token> val17 = factor();
						left.addAll(val17);
					}else {
						List<Token> val17 = factor();
						if(val17.isEmpty()) {
							left.add(nextToken);
						}else {

							throw new Exception("Illegal syntax follow by --");
						}
					}
					break;
				}
			}else{
				return left;
			}
		}

	}

	/**
	 * Token codes with no case here, such as the end marker, ')' or +, yield an empty list and
	 * consume nothing; statement and the ++ and -- rules test for that empty list.
	 */
	private List<Token> factor() throws Exception{
		List<Token> value = new ArrayList<Token>();
		switch(tokenizer.token) {
		case PostActionTokenizer.plusequalop:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.minusequalop:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.multipleequalop:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.divideequalop:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.modequalop:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.plusplusop:
			// Unlike the other cases, ++ and -- are returned without advancing the cursor.
			value.add(tokenizer.tokentemp);
			break;
		case PostActionTokenizer.minusminusop:
			value.add(tokenizer.tokentemp);
			break;
		case PostActionTokenizer.letter:
			value.add(tokenizer.getToken()) ;
			break;
		case PostActionTokenizer.number:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.variable:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.lparen:
			// Consumes '(' and resynchronises tokentemp, then parses the inner expression.
			// Parentheses are not kept, so (a + b) * c gives *, +, a, b, c.
			tokenizer.getToken();
			tokenizer.leftParntnextToken();
			value = expression();

			if (tokenizer.token != PostActionTokenizer.rparen && exeption != null) {
				Constructor<?> ctor = this.exeption.getDeclaredConstructor(String.class);
				// setAccessible allows a non-public String constructor to be used. When no
				// exception class is configured, a missing ')' is passed over and the inner list
				// is returned as it is.
				AccessibleObject.setAccessible(new AccessibleObject[] { ctor }, true);
				throw (Exception) ctor.newInstance("Missing ')'");
			} else if (tokenizer.token == PostActionTokenizer.rparen) {
				tokenizer.getToken();
			}
			break;

		case PostActionTokenizer.statvar:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statif:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statelseif:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statelse:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statfor:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statwhile:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statreturn:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statbreak:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statcontinue:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statlabel:
			value.add(tokenizer.getToken());
			break;
		case PostActionTokenizer.statgoto:
			value.add(tokenizer.getToken());
			// goto takes the next token as its target and places it first, so goto :start gives
			// :start, goto.
			value.add(0,tokenizer.getToken());
			break;
		}
		return value;
	}

}
