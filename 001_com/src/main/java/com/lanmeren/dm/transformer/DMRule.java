package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.transformer.rule.TRRuleFactory;
import com.lanmeren.dm.util.PostActionTokenizer;
import com.lanmeren.dm.util.PostExpressActionParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * All members are static except getLine, an instance method that still returns the shared static
 * line counter.
 */
public class DMRule {
	/**
	 * Line number stamped on each Token; advanced on newlines by parseRuleToTokens and
	 * parseRuleWithEscape. Because it is static, every call in the process reads and updates the
	 * same counter.
	 */
	private static int line=0;
	/**
	 * Position of the next token within the current line. parseRuleWithEscape post-increments it
	 * per token and sets it back to 0 at each newline; parseRuleToTokens stamps tokens with its
	 * value but never advances it.
	 */
	private static int ruleindex=0;
	
	/**
	 * Registers a rule class under a name by passing both straight to TRRuleFactory.addRule;
	 * nothing is checked here.
	 */
	public static void addRule(String ruleName, Class<?> ruleClass) {
		TRRuleFactory.addRule(ruleName, ruleClass);
	}

	/**
	 * Returns the token text without one pair of enclosing quotes of the same kind: 'abc' gives
	 * abc and "x" gives x. Text not wrapped in matching quotes comes back trimmed.
	 */
	public static String removeQuote(Token token) {
		String text = token.getRuletext();
		String resulttext = text.trim();

		// The quote tests and the substring use the untrimmed text, so surrounding blanks keep the
		// quotes: " 'a' " returns the trimmed "'a'".
		if (text.startsWith("'") && text.endsWith("'")) {
			resulttext = text.substring(1, text.length() - 1);
		} else if (text.startsWith("\"") && text.endsWith("\"")) {
			resulttext = text.substring(1, text.length() - 1);
		}
		return resulttext;
	}

	/**
	 * True when s starts and ends with the same quote kind, the same test removeQuote uses before
	 * stripping; a mixed pair such as 'x" is not a string value.
	 */
	public static boolean isStringValue(String s) {
		if (s.startsWith("'") && s.endsWith("'"))
			return true;
		else if (s.startsWith("\"") && s.endsWith("\""))
			return true;
		else
			return false;
	}

	/**
	 * Decides from the first one or two characters whether s looks like a numeric literal: a
	 * digit, or '-' or '.' followed by a digit. Examples: "12", "-3" and ".5" give true; "-x", "-"
	 * and "-.5" give false.
	 */
	public static boolean isStartWithNumber(String s) {
		if (s == null)
			return false;
		// Null is rejected above but an empty string is not, so callers must pass at least one
		// character.
		char ch = s.charAt(0);
		if (ch >= '0' && ch <= '9')
			return true;
		else if (ch == '-') {
			// The length check keeps a lone "-" from reading past its end.
			if (s.length() > 1 && s.charAt(1) >= '0' && s.charAt(1) <= '9')
				return true;
			else
				return false;
		} else if (ch == '.') {
			if (s.length() > 1 && s.charAt(1) >= '0' && s.charAt(1) <= '9')
				return true;
			else
				return false;
		} else
			return false;
	}

	public static boolean isStartWithVariable(String s) {
		if (s == null)
			return false;
		char ch = s.charAt(0);
		if (ch == '@')
			return true;
		else
			return false;
	}

	/**
	 * Any '.' selects Double, otherwise Long, so "3." gives 3.0 and "42" gives 42L. Text either
	 * parser rejects yields null instead of an exception: "1e3" has no '.' and fails Long parsing,
	 * and a whole number beyond the long range also returns null.
	 */
	public static Object parseNumber(String s) {
		int idx = s.indexOf(".");
		try {
			if (idx != -1) {
				return Double.parseDouble(s);
			} else {
				return Long.parseLong(s);
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Linear, case-insensitive search by column name. Returns the index of the first match, so
	 * with duplicate names the earliest wins, and -1 when nothing matches; an empty list gives -1
	 * at once.
	 */
	public static int findColumn(List<DMMetaColumn> inmeta, String name) {
		for (int i = 0; i < inmeta.size(); i++) {
			if (inmeta.get(i).columnName.toLowerCase().equals(name.toString().toLowerCase())) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Same comparison as findColumn, but returns the matching DMMetaColumn itself, or null when no
	 * column name matches.
	 */
	public static DMMetaColumn getColumnMeta(List<DMMetaColumn> inmeta, String name) {
		for (int i = 0; i < inmeta.size(); i++) {
			if (inmeta.get(i).columnName.toLowerCase().equals(name.toString().toLowerCase())) {
				return inmeta.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Accepts "true" and "false" in any letter case and the digits "0" and "1"; anything else,
	 * such as "yes" or "", is not a boolean.
	 */
	public static boolean isBooleanValue(String s)
	{
		String bs=s.toLowerCase();
		if (bs.equals("false") || bs.equals("true"))
			return true;
		else if (bs.equals("0") || bs.equals("1"))
			return true;
		else
			return false;
	}
	/**
	 * Only "true" (any case) and "1" give true; everything else, unrecognized text included, gives
	 * false. Call isBooleanValue first when "false" must be told apart from invalid input.
	 */
	public static boolean getBooleanValue(String s)
	{
		String bs=s.toLowerCase();
		if (bs.equals("false") || bs.equals("0"))
			return false;
		else if (bs.equals("true") || bs.equals("1"))
			return true;
		else
			return false;
	}
	/**
	 * Scans from pos inclusive, skipping space, tab, CR and LF, and returns the first other
	 * character. The tokenizers call it at a whitespace position to see whether a '(' follows,
	 * which keeps "foo (x)" joined as one call token.
	 */
	public static char findNextNonWhiteSpace(String text, int pos) {
		char ch;
		while (true) {
			// Reaching the end returns the char 0xFFFF as an end marker; the callers here compare
			// the result only with '(' so it never matches.
			if (pos == text.length())
				return (char) 0XFFFF;

			ch = text.charAt(pos++);
			if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
				// white space
				continue;
			} else
				return ch;
		}
	}

	/**
	 * Splits a rule into Token objects stamped with the static line counter and the current
	 * ruleindex. It reads ruleindex but neither advances nor resets it, and it does not reset
	 * line, so numbering continues from whatever an earlier call or setParseBase left. Null or
	 * blank input gives an empty list. Unbalanced parentheses, braces or block comments raise a
	 * plain Exception whose message includes the rule text.
	 */
	public static List<Token> parseRuleToTokens(String rule) throws Exception {
		List<Token> expr = new ArrayList<>();

		if (rule == null)
			return expr;

		rule = rule.trim();

		if (rule.equals(""))
			return expr;

		StringBuffer sbuf = new StringBuffer();

		// True while a word (name, number or variable) is being collected in sbuf; a '(' seen then
		// is glued to the word as a call instead of becoming its own token.
		boolean bFirst = false;
		// Set while sbuf holds a glued call such as foo(a, b); every character, spaces and
		// operators included, is copied into it until its parentheses close.
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		// Net count of '{' minus '}', checked after the loop.
		int bInBlockParentCount = 0;
		// Value of pcount at the '(' that opened the glued call; when a ')' brings pcount back to
		// it, the call is complete.
		int inParentheseCount = 0;

		// Net open parentheses, glued or not; a ')' that takes it below zero throws at once.
		int pcount = 0;
		// lastch lets two-character operators be recognized at their second character: the first
		// character of "+=", ">=", "&&" and the like is skipped or buffered, and the second
		// decides the token.
		char ch = (char) 0, lastch = (char) 0;

		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				} else {
					String s = "unmatched left parentheses '/*  ' at start of Comment " + rule;
					throw new Exception(s);
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			// Inside a literal each character is copied as is until the same quote kind appears
			// again. The finished literal, quotes included, becomes one token, unless it sits
			// inside a glued call, where it stays part of the call text.
			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);
					if (!bInParenthese) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;

				} else {
					sbuf.append(ch);

				}
				continue;
			} else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					if (!bInParenthese) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
				} else {
					sbuf.append(ch);
				}
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				// Skipping a '/' that starts a comment keeps it out of sbuf and away from the
				// division branch.
				continue;
			}
			// A '(' right after a word starts a glued call: "max(a,b)" becomes the single token
			// "max(a,b)". Otherwise any pending word is flushed and "(" is its own token.
			if (ch == '(') {
				if (bFirst) {
					sbuf.append(ch);
					if (!bInParenthese) {
						// Only the outermost glued call records its depth; nested calls inside it
						// just add to pcount.
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					addTokentoList(expr,"(", line,ruleindex);
				}
				pcount++;
			} else if (ch == ')') {
				pcount--;
				// Back at depth zero: a glued call is finished and emitted whole; otherwise the
				// pending text and a separate ")" are emitted.
				if (pcount == 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,")", line,ruleindex);
						bFirst = false;
					}
				} else if (pcount < 0) {
					// More ')' than '(' so far; the position in the message is an index into the
					// trimmed rule.
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				} else if (pcount > 0) {
					// Still nested. Inside a glued call the ')' is copied, and once the depth
					// falls back to where the call began the call is closed, but its text stays in
					// sbuf until the next separator emits it. Trace for "(foo(x) + 1)": tokens are
					// "(", "foo(x)", "+", "1", ")".
					if (bInParenthese) {
						sbuf.append(ch);
						if (pcount == inParentheseCount)
							bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,")", line,ruleindex);
						bFirst = false;
					}
				}

			} else {
				// Within a glued call every character is copied; a quote switches on literal mode
				// so that parentheses inside the literal are not counted.
				if (bInParenthese) {
					sbuf.append(ch);
					if (ch == '"' && !bSingleQuote) {
						bDoubleQuote = true;
					} else if (ch == '\'' && !bDoubleQuote) {
						bSingleQuote = true;
					}
					continue;
				}
				// At the last character nextch stays a space, so the end of the rule acts like
				// following whitespace.
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);

				// A '+' followed by '=' or '+' only flushes the pending word; the next character
				// then emits "+=" (in the '=' branch) or "++". A single '+' becomes "+". Trace:
				// "@a++" gives "@a", "++", and "@a+=1" gives "@a", "+=", "1".
				if (ch == '+') {
					if (nextch == '=' || nextch == '+') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '+') {
							addTokentoList(expr,"++", line,ruleindex);
							bFirst = false;

						} else {
							if (sbuf.length() > 0) {
								addTokentoList(expr,sbuf.toString(), line,ruleindex);
								sbuf = new StringBuffer();
								bFirst = false;
							}
							addTokentoList(expr,"+", line,ruleindex);
						}
					}
				} else if (ch == '-') {
					// '-' has three roles: part of "-=" or "--", the sign of a number, or binary
					// minus. The first '-' of a pair only flushes here; the second one decides.
					if (nextch == '=' || nextch == '-') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						// Second '-' of a pair: after a token starting with '@' it is a
						// post-decrement ("@i--"); before an '@' it is a pre-decrement ("--@i");
						// otherwise "--" starts a comment that runs to the end of the line.
						if (lastch == '-') {
							if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1).getRuletext())) {
								addTokentoList(expr,"--", line,ruleindex);
								bFirst = false;
							} else if (!isNextVariable(rule, index + 1)) {
								// removeToLineEnd counts from this '-' through the newline; adding
								// offset-1 leaves index on the newline and the loop step moves
								// past it, so the newline is consumed here and counted by hand
								// below. For "1 -- c", a newline and "b", the tokens are "1" and
								// "b".
								int offset = removeToLineEnd(rule, index);
								index += (offset - 1);
								bFirst = false;
								line++;
							} else {
								addTokentoList(expr,"--", line,ruleindex);
								bFirst = false;
							}

						} else {// all follow with number
							// A '-' directly followed by a digit, with no word pending, is a sign
							// when it comes first or after an operator, ',' or '(': "x = -5" gives
							// "x", "=", "-5". After an operand it stays a separate minus: "a -5"
							// gives "a", "-", "5", and "a-5" reaches the else branch below with
							// the same result.
							if (!bFirst && (nextch >= '0' && nextch <= '9')) {
								if (expr.size() > 0) {
									String e = expr.get(expr.size() - 1).getRuletext();
									if (e.equals("=") || e.equals("@=") || e.equals(":=") || e.equals("==")
											|| e.equals(",") || e.equals("+") || e.equals("-") || e.equals("*")
											|| e.equals("/") || e.equals("+=") || e.equals("-=") || e.equals("*=")
											|| e.equals("/=") || e.equals("%=") || e.equals("(") || e.equals(">")
											|| e.equals("<") || e.equals(">=") || e.equals("<=") || e.equals("!=")) {
										sbuf.append("-");
										// bFirst is set so the digits that follow join the '-' in
										// sbuf as one number token.
										bFirst = true;
									} else {
										addTokentoList(expr,"-", line,ruleindex);
									}

								} else {
									sbuf.append("-");
									bFirst = true;
								}

							} else {
								if (sbuf.length() > 0) {
									addTokentoList(expr,sbuf.toString(), line,ruleindex);
									sbuf = new StringBuffer();
									bFirst = false;
								}
								addTokentoList(expr,"-", line,ruleindex);
							}

						}
					}
				} else if (ch == '*') {
					// '*', '/' and '%' followed by '=' emit nothing here; the '=' branch then
					// reads lastch and produces "*=", "/=" or "%=".
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"*", line,ruleindex);
						bFirst = false;
					}

				} else if (ch == '/') {
					// A '/' that starts a comment was caught above, so any '/' reaching here is
					// division.
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"/", line,ruleindex);
						bFirst = false;
					}

				} else if (ch == '%') {
					// '%' is either the modulo operator or the edge of a %NAME% token. With a
					// pending word that began with '%', this '%' closes it, so "%VAR%" stays one
					// token. With another word pending, "a%b" gives "a", "%", "b". With nothing
					// pending, a following space or tab makes it an operator, and anything else
					// opens a %NAME% token.
					if (nextch != '=') {
						if (index < rule.length() - 1)
							nextch = rule.charAt(index + 1);
						if (sbuf.length() > 0) {

							if (sbuf.charAt(0) == '%') {
								sbuf.append(ch);
								addTokentoList(expr,sbuf.toString(), line,ruleindex);
								sbuf = new StringBuffer();
								bFirst = false;
							} else {
								addTokentoList(expr,sbuf.toString(), line,ruleindex);
								sbuf = new StringBuffer();
								bFirst = false;
								addTokentoList(expr,"%", line,ruleindex);
							}
						} else {
							if (nextch == ' ' || nextch == '\t') {
								addTokentoList(expr,"%", line,ruleindex);
								bFirst = false;
							} else
								sbuf.append(ch);

						}
					}

				} else if (ch == '&' && lastch == '&') {

					// The first '&' went to the word branch and sits at the end of sbuf; it is
					// removed, any word before it is flushed, and "&&" is emitted. "a&&b" and "a
					// && b" both give "a", "&&", "b", while a lone '&' stays inside its word.
					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
					}

					addTokentoList(expr,"&&", line,ruleindex);
					bFirst = false;

				} else if (ch == '|' && lastch == '|') {

					// Same handling for "||": the buffered first '|' is dropped and a lone '|'
					// stays part of the word.
					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
					}

					addTokentoList(expr,"||", line,ruleindex);
					bFirst = false;

				} else if (ch == '@' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					// '@', ':' and '!' before '=' are dropped here and recovered from lastch when
					// the '=' arrives, giving "@=", ":=" and "!=".
					continue;
				} else if (ch == ':' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '!' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '>') {
					// '>' and '<' likewise wait for a following '='; alone they are emitted as
					// comparison tokens.
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,">", line,ruleindex);
						bFirst = false;

					}
				} else if (ch == '<') {

					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"<", line,ruleindex);
						bFirst = false;

					}
				} else if (ch == '=') {
					// The first '=' of "==" is skipped so the second one can emit "==".
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
						}
						// lastch names the operator this '=' completes, since its first character
						// was skipped or only flushed. Any other predecessor, a space included,
						// leaves a plain "=", so "a > = b" gives ">" and "=" rather than ">=".
						if (lastch == '@') {
							addTokentoList(expr,"@=", line,ruleindex);
						} else if (lastch == ':') {
							addTokentoList(expr,":=", line,ruleindex);
						} else if (lastch == '=') {
							addTokentoList(expr,"==", line,ruleindex);
						} else if (lastch == '>') {
							addTokentoList(expr,">=", line,ruleindex);
						} else if (lastch == '<') {
							addTokentoList(expr,"<=", line,ruleindex);
						} else if (lastch == '!')
							addTokentoList(expr,"!=", line,ruleindex);
						else if (lastch == '+') {
							addTokentoList(expr,"+=", line,ruleindex);
						} else if (lastch == '-') {
							addTokentoList(expr,"-=", line,ruleindex);
						} else if (lastch == '*') {
							addTokentoList(expr,"*=", line,ruleindex);
						} else if (lastch == '/') {
							addTokentoList(expr,"/=", line,ruleindex);
						} else if (lastch == '%') {
							addTokentoList(expr,"%=", line,ruleindex);
						} else
							addTokentoList(expr,"=", line,ruleindex);

						bFirst = false;

					}
				} else if (ch == '"') {
					// An opening quote starts a literal in sbuf that the branch at the top of the
					// loop completes. A word already pending is not flushed first, so ab'c' is
					// collected as the one token ab'c'.
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '\'') {
					bSingleQuote = true;
					sbuf.append(ch);

				} else if (ch == ',') {
					// ',' and ';' end any pending word and are emitted as their own tokens.
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					addTokentoList(expr,",", line,ruleindex);

				} else if (ch == ';') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					addTokentoList(expr,";", line,ruleindex);

				} else if (ch == '{') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					// Braces are only counted and emitted; apart from ending the pending word they
					// change no other state.
					bInBlockParentCount++;
					addTokentoList(expr,"{",line,ruleindex);

				} else if (ch == '}') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount--;
					addTokentoList(expr,"}", line,ruleindex);

				} else if (bFirst || !(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {

					// This branch gets every ordinary character, and whitespace only while a word
					// is pending; whitespace with no word pending falls to the newline counter at
					// the end.
					if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
						// A trailing ';' in the pending text is split off as its own token after
						// the word.
						if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) == ';') {
							sbuf.deleteCharAt(sbuf.length() - 1);
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
							bFirst = false;
							addTokentoList(expr,";", line,ruleindex);
						}

						// When the next non-blank is '(' the word is kept open and the blanks
						// dropped, so "max (a)" still becomes the call token "max(a)"; a newline
						// among those blanks is still counted.
						char nextNonWhiteChar = findNextNonWhiteSpace(rule, index);
						if (nextNonWhiteChar == '(') {
							if (ch=='\n') {
								line++;
								ruleindex=0;	
							}
							
							continue;
						}
						// Otherwise whitespace ends the word.
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex);
							sbuf = new StringBuffer();
							bFirst = false;
						}
						// Each newline moves to the next line number and sets ruleindex to 0.
						// Newlines inside literals, block comments or glued calls never reach this
						// code and are not counted.
						if (ch=='\n') {
							line++;
							ruleindex=0;	
						}

					} else {
						// Any other character joins the current word, so letters, digits, '@' and
						// '.' all build one token until a separator or operator arrives.
						sbuf.append(ch);
						bFirst = true;
					}
				} else if (ch == '\n') {
					// Blank space between tokens only matters for line counting.
					line++;
					ruleindex=0;
				}
			}
		} // for end

		// Text still pending at the end, such as a final name or number, becomes the last token.
		if (sbuf.length() > 0) {
			addTokentoList(expr,sbuf.toString(), line,ruleindex);
			sbuf = new StringBuffer();
			bFirst = false;
		}

		// Balance checks run after the last token is built: open parentheses left over, an
		// unclosed block comment, or unbalanced braces each throw with the rule text in the
		// message.
		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (pcount > 0) {
			String s = "Missing right parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (bComment) {
			String s = "unmatched right parentheses ' */ ' at end of Comment " + rule;
			throw new Exception(s);
		}

		if (bInBlockParentCount > 0) {
			String s = "missing right parentheses ' } ' at end of block Comment " + rule;
			throw new Exception(s);
		}
		if (bInBlockParentCount < 0) {
			String s = "missing left parentheses '{ ' at start of block  Comment " + rule;
			throw new Exception(s);
		}
		return expr;
	}
	
	
	/**
	 * Tokenizes with the same rules as parseRuleToTokens but returns the token texts as plain
	 * strings and stamps no line or index, so the static counters are left untouched. Null or
	 * blank input gives an empty list, and imbalance throws the same messages.
	 */
	public static List<String> parseRule(String rule) throws Exception {
		List<String> expr = new ArrayList<>();

		if (rule == null)
			return expr;

		rule = rule.trim();

		if (rule.equals(""))
			return expr;

		StringBuffer sbuf = new StringBuffer();

		boolean bFirst = false;
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		int bInBlockParentCount = 0;
		int inParentheseCount = 0;

		int pcount = 0;
		char ch = (char) 0, lastch = (char) 0;

		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				} else {
					String s = "unmatched left parentheses '/*  ' at start of Comment " + rule;
					throw new Exception(s);
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			// In literal mode sbuf collects the quoted text: x = 'a b' gives "x", "=" and "'a b'",
			// with the space kept and the quotes part of the token.
			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;

				} else {
					sbuf.append(ch);

				}
				continue;
			} else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
				} else {
					sbuf.append(ch);
				}
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				continue;
			}
			if (ch == '(') {
				// "f(g(x))" stays one token: the inner '(' is appended because bFirst is still
				// true, and inParentheseCount keeps the outer depth 0, so only the last ')' emits.
				if (bFirst) {
					sbuf.append(ch);
					if (!bInParenthese) {
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					expr.add("(");
				}
				pcount++;
			} else if (ch == ')') {
				pcount--;
				if (pcount == 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				} else if (pcount < 0) {
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				} else if (pcount > 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						if (pcount == inParentheseCount)
							bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				}

			} else {
				if (bInParenthese) {
					sbuf.append(ch);
					if (ch == '"' && !bSingleQuote) {
						bDoubleQuote = true;
					} else if (ch == '\'' && !bDoubleQuote) {
						bSingleQuote = true;
					}
					continue;
				}
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);

				if (ch == '+') {
					if (nextch == '=' || nextch == '+') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '+') {
							expr.add("++");
							bFirst = false;

						} else {
							if (sbuf.length() > 0) {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							}
							expr.add("+");
						}
					}
				} else if (ch == '-') {
					if (nextch == '=' || nextch == '-') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '-') {
							// Trace "@i--": '@' is not followed by '=' so it starts the word "@i";
							// the first '-' flushes it, and the second sees "@i" as the last token
							// and emits "--".
							if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1))) {
								expr.add("--");
								bFirst = false;
							} else if (!isNextVariable(rule, index + 1)) {
								// Unlike parseRuleToTokens, the newline consumed by the comment
								// skip is not counted, since this method keeps no line numbers.
								int offset = removeToLineEnd(rule, index);
								index += (offset - 1);
								bFirst = false;
							} else {
								expr.add("--");
								bFirst = false;
							}

						} else {// all follow with number
							if (!bFirst && (nextch >= '0' && nextch <= '9')) {
								if (expr.size() > 0) {
									String e = expr.get(expr.size() - 1);
									if (e.equals("=") || e.equals("@=") || e.equals(":=") || e.equals("==")
											|| e.equals(",") || e.equals("+") || e.equals("-") || e.equals("*")
											|| e.equals("/") || e.equals("+=") || e.equals("-=") || e.equals("*=")
											|| e.equals("/=") || e.equals("%=") || e.equals("(") || e.equals(">")
											|| e.equals("<") || e.equals(">=") || e.equals("<=") || e.equals("!=")) {
										sbuf.append("-");
										bFirst = true;
									} else {
										expr.add("-");
									}

								} else {
									// A '-' before a digit as the very first token is a sign, so a
									// rule starting "-5" yields "-5".
									sbuf.append("-");
									bFirst = true;
								}

							} else {
								if (sbuf.length() > 0) {
									expr.add(sbuf.toString());
									sbuf = new StringBuffer();
									bFirst = false;
								}
								expr.add("-");
							}

						}
					}
				} else if (ch == '*') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("*");
						bFirst = false;
					}

				} else if (ch == '/') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("/");
						bFirst = false;
					}

				} else if (ch == '%') {
					if (nextch != '=') {
						if (index < rule.length() - 1)
							nextch = rule.charAt(index + 1);
						if (sbuf.length() > 0) {

							if (sbuf.charAt(0) == '%') {
								sbuf.append(ch);
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							} else {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
								expr.add("%");
							}
						} else {
							if (nextch == ' ' || nextch == '\t') {
								expr.add("%");
								bFirst = false;
							} else
								sbuf.append(ch);

						}
					}

				} else if (ch == '&' && lastch == '&') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("&&");
					bFirst = false;

				} else if (ch == '|' && lastch == '|') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("||");
					bFirst = false;

				} else if (ch == '@' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == ':' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '!' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '>') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(">");
						bFirst = false;

					}
				} else if (ch == '<') {

					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("<");
						bFirst = false;

					}
				} else if (ch == '=') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						if (lastch == '@') {
							expr.add("@=");
						} else if (lastch == ':') {
							expr.add(":=");
						} else if (lastch == '=') {
							expr.add("==");
						} else if (lastch == '>') {
							expr.add(">=");
						} else if (lastch == '<') {
							expr.add("<=");
						} else if (lastch == '!')
							expr.add("!=");
						else if (lastch == '+') {
							expr.add("+=");
						} else if (lastch == '-') {
							expr.add("-=");
						} else if (lastch == '*') {
							expr.add("*=");
						} else if (lastch == '/') {
							expr.add("/=");
						} else if (lastch == '%') {
							expr.add("%=");
						} else
							expr.add("=");

						bFirst = false;

					}
				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '\'') {
					bSingleQuote = true;
					sbuf.append(ch);

				} else if (ch == ',') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(",");

				} else if (ch == ';') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(";");

				} else if (ch == '{') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount++;
					expr.add("{");

				} else if (ch == '}') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount--;
					expr.add("}");

				} else if (!(bFirst || !(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'))) {

				} else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
					// Whitespace reaching here always ends a pending word unless a '(' follows;
					// blanks with no word pending were caught by the empty branch just above and
					// do nothing.
					if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) == ';') {
						sbuf.deleteCharAt(sbuf.length() - 1);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						expr.add(";");
					}

					char nextNonWhiteChar = findNextNonWhiteSpace(rule, index);
					if (nextNonWhiteChar == '(') {
						continue;
					}
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}

				} else {
					// Ordinary characters extend the current word and mark it as pending.
					sbuf.append(ch);
					bFirst = true;
				}
			}
		} // for end

		// Flushes a final word so a rule ending in a name or number keeps it.
		if (sbuf.length() > 0) {
			expr.add(sbuf.toString());
			sbuf = new StringBuffer();
			bFirst = false;
		}

		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (pcount > 0) {
			String s = "Missing right parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (bComment) {
			String s = "unmatched right parentheses ' */ ' at end of Comment " + rule;
			throw new Exception(s);
		}

		if (bInBlockParentCount > 0) {
			String s = "missing right parentheses ' } ' at end of block Comment " + rule;
			throw new Exception(s);
		}
		if (bInBlockParentCount < 0) {
			String s = "missing left parentheses '{ ' at start of block  Comment " + rule;
			throw new Exception(s);
		}
		return expr;
	}
	
	/**
	 * Follows the same steps as parseRule and yields the same string tokens for the same input,
	 * including the same exceptions for unbalanced parentheses, braces or comments.
	 */
	public static List<String> parseRuleOld(String rule) throws Exception {
		List<String> expr = new ArrayList<>();

		if (rule == null)
			return expr;

		rule = rule.trim();

		if (rule.equals(""))
			return expr;

		StringBuffer sbuf = new StringBuffer();

		boolean bFirst = false;
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		int bInBlockParentCount = 0;
		int inParentheseCount = 0;

		int pcount = 0;
		char ch = (char) 0, lastch = (char) 0;

		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				} else {
					String s = "unmatched left parentheses '/*  ' at start of Comment " + rule;
					throw new Exception(s);
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;

				} else {
					sbuf.append(ch);

				}
				continue;
			} else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
				} else {
					sbuf.append(ch);
				}
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				continue;
			}
			if (ch == '(') {
				if (bFirst) {
					sbuf.append(ch);
					if (!bInParenthese) {
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					expr.add("(");
				}
				pcount++;
			} else if (ch == ')') {
				pcount--;
				if (pcount == 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				} else if (pcount < 0) {
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				} else if (pcount > 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						if (pcount == inParentheseCount)
							bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				}

			} else {
				if (bInParenthese) {
					sbuf.append(ch);
					if (ch == '"' && !bSingleQuote) {
						bDoubleQuote = true;
					} else if (ch == '\'' && !bDoubleQuote) {
						bSingleQuote = true;
					}
					continue;
				}
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);

				if (ch == '+') {
					if (nextch == '=' || nextch == '+') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '+') {
							expr.add("++");
							bFirst = false;

						} else {
							if (sbuf.length() > 0) {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							}
							expr.add("+");
						}
					}
				} else if (ch == '-') {
					if (nextch == '=' || nextch == '-') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '-') {
							// As in parseRule, the previous string token decides whether a second
							// '-' is a post-decrement.
							if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1))) {
								expr.add("--");
								bFirst = false;
							} else if (!isNextVariable(rule, index + 1)) {
								int offset = removeToLineEnd(rule, index);
								index += (offset - 1);
								bFirst = false;
							} else {
								expr.add("--");
								bFirst = false;
							}

						} else {// all follow with number
							if (!bFirst && (nextch >= '0' && nextch <= '9')) {
								if (expr.size() > 0) {
									String e = expr.get(expr.size() - 1);
									if (e.equals("=") || e.equals("@=") || e.equals(":=") || e.equals("==")
											|| e.equals(",") || e.equals("+") || e.equals("-") || e.equals("*")
											|| e.equals("/") || e.equals("+=") || e.equals("-=") || e.equals("*=")
											|| e.equals("/=") || e.equals("%=") || e.equals("(") || e.equals(">")
											|| e.equals("<") || e.equals(">=") || e.equals("<=") || e.equals("!=")) {
										sbuf.append("-");
										bFirst = true;
									} else {
										expr.add("-");
									}

								} else {
									sbuf.append("-");
									bFirst = true;
								}

							} else {
								if (sbuf.length() > 0) {
									expr.add(sbuf.toString());
									sbuf = new StringBuffer();
									bFirst = false;
								}
								expr.add("-");
							}

						}
					}
				} else if (ch == '*') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("*");
						bFirst = false;
					}

				} else if (ch == '/') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("/");
						bFirst = false;
					}

				} else if (ch == '%') {
					if (nextch != '=') {
						if (index < rule.length() - 1)
							nextch = rule.charAt(index + 1);
						if (sbuf.length() > 0) {

							if (sbuf.charAt(0) == '%') {
								sbuf.append(ch);
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							} else {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
								expr.add("%");
							}
						} else {
							if (nextch == ' ' || nextch == '\t') {
								expr.add("%");
								bFirst = false;
							} else
								sbuf.append(ch);

						}
					}

				} else if (ch == '&' && lastch == '&') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("&&");
					bFirst = false;

				} else if (ch == '|' && lastch == '|') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("||");
					bFirst = false;

				} else if (ch == '@' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == ':' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '!' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '>') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(">");
						bFirst = false;

					}
				} else if (ch == '<') {

					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("<");
						bFirst = false;

					}
				} else if (ch == '=') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						if (lastch == '@') {
							expr.add("@=");
						} else if (lastch == ':') {
							expr.add(":=");
						} else if (lastch == '=') {
							expr.add("==");
						} else if (lastch == '>') {
							expr.add(">=");
						} else if (lastch == '<') {
							expr.add("<=");
						} else if (lastch == '!')
							expr.add("!=");
						else if (lastch == '+') {
							expr.add("+=");
						} else if (lastch == '-') {
							expr.add("-=");
						} else if (lastch == '*') {
							expr.add("*=");
						} else if (lastch == '/') {
							expr.add("/=");
						} else if (lastch == '%') {
							expr.add("%=");
						} else
							expr.add("=");

						bFirst = false;

					}
				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '\'') {
					bSingleQuote = true;
					sbuf.append(ch);

				} else if (ch == ',') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(",");

				} else if (ch == ';') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(";");

				} else if (ch == '{') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount++;
					expr.add("{");

				} else if (ch == '}') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount--;
					expr.add("}");

				} else if (!(bFirst || !(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'))) {

				} else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
					if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) == ';') {
						sbuf.deleteCharAt(sbuf.length() - 1);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						expr.add(";");
					}

					char nextNonWhiteChar = findNextNonWhiteSpace(rule, index);
					if (nextNonWhiteChar == '(') {
						continue;
					}
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}

				} else {
					sbuf.append(ch);
					bFirst = true;
				}
			}
		} // for end

		// The pending word is flushed before the balance checks, so a rule with a valid body but
		// unbalanced brackets still throws rather than returning partial tokens.
		if (sbuf.length() > 0) {
			expr.add(sbuf.toString());
			sbuf = new StringBuffer();
			bFirst = false;
		}

		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (pcount > 0) {
			String s = "Missing right parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (bComment) {
			String s = "unmatched right parentheses ' */ ' at end of Comment " + rule;
			throw new Exception(s);
		}

		if (bInBlockParentCount > 0) {
			String s = "missing right parentheses ' } ' at end of block Comment " + rule;
			throw new Exception(s);
		}
		if (bInBlockParentCount < 0) {
			String s = "missing left parentheses '{ ' at start of block  Comment " + rule;
			throw new Exception(s);
		}
		return expr;
	}
	
	/**
	 * Debug helper: tokenizes with parseRuleWithEscape, prints the token texts of each line joined
	 * without separators, then prints each token's toString on its own line. It resets the shared
	 * counters, because parseRuleWithEscape does.
	 */
	public static  void  testparsetoken(String rule)  throws Exception {
		List<Token> tokenList=parseRuleWithEscape(rule);
		StringBuffer sbuf = new StringBuffer();
		// Local counter that hides the static field; it holds the line of the previous token.
		int line=0;
		for (Token token: tokenList) {
			// A line is printed when the next token's line differs, under the number of the line
			// just finished. Lines without tokens print nothing, and an empty list prints only
			// "LINE [0] = > ".
			if(line!=token.getLine()) {
				System.out.println("LINE ["+line+"] = > "+sbuf.toString());
				sbuf = new StringBuffer();
			}
			sbuf.append(token.getRuletext());
			line=token.getLine();
		}
		System.out.println("LINE ["+line+"] = > "+sbuf.toString());
		for (Token token: tokenList) {
			System.out.println(token.toString()+" ");			
		}	
	}
	
	/**
	 * Returns the rule with block comments, -- line comments, tabs and carriage returns removed,
	 * and every other character, spaces and newlines included, kept in order; quoted literals pass
	 * through whole. Null or blank input gives "", and no balance checks are made.
	 */
	public static  String  parseRuleInit(String rule) {
		List<String> expr = new ArrayList<>();

		if (rule == null)
			return "";

		rule = rule.trim();

		if (rule.equals(""))
			return String.join("", expr);

		StringBuffer sbuf = new StringBuffer();

		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		char ch = (char) 0, lastch = (char) 0;

		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			// Literal text is buffered until its closing quote and then added whole; a literal
			// still open at the end is never added, since sbuf is not flushed after the loop.
			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);

					expr.add(sbuf.toString());
					sbuf = new StringBuffer();

					bDoubleQuote = false;

				} else
					sbuf.append(ch);
				continue;
			} else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();

					bSingleQuote = false;
				} else
					sbuf.append(ch);
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				continue;
			}

			char nextch = ' ';
			if (index < rule.length() - 1)
				nextch = rule.charAt(index + 1);
			// A '-' pair is resolved at the second '-': kept as "--" when the last collected piece
			// starts with '@' or the next non-blank is '@', otherwise the rest of the line,
			// newline included, is dropped. A single '-' is kept, and the first '-' of a pair adds
			// nothing.
			if (ch == '-') {
				if (nextch != '=' && nextch != '-' && lastch == '-') {
					if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1))) {
						expr.add("--");
					} else if (!isNextVariable(rule, index + 1)) {
						int offset = removeToLineEnd(rule, index);
						index += (offset - 1);
					} else {
						expr.add("--");
					}
				} else if (nextch != '-') {
					expr.add("-");
				}
			} 	else if (ch == '"') {
				bDoubleQuote = true;
				sbuf.append(ch);

			} else if (ch == '\'') {
				bSingleQuote = true;
				sbuf.append(ch);

			}	else if  (ch == '\t' || ch == '\r') {				
					// Tabs and carriage returns are dropped outside literals; spaces and line
					// feeds are kept.
					continue;	
			} else {
				// Every other character is added as its own piece at once, so outside literals
				// sbuf never holds more than one character.
				sbuf.append(ch);
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
				}

			}
		} // for end

		return String.join("", expr);
	}
	
	/**
	 * Tokenizes like parseRuleToTokens, returning Token objects, but first resets the static line
	 * and ruleindex to 0 and then stamps each token with its line and its position in that line.
	 * For "a = 1", a newline and "b", the tokens are a at (0,0), = at (0,1), 1 at (0,2) and b at
	 * (1,0).
	 */
	public static List<Token> parseRuleWithEscape(String rule) throws Exception {
		List<Token> expr = new ArrayList<>();

		if (rule == null)
			return expr;

		rule = rule.trim();

		if (rule.equals(""))
			return expr;

		StringBuffer sbuf = new StringBuffer();

		boolean bFirst = false;
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		int bInBlockParentCount = 0;
		int inParentheseCount = 0;

		int pcount = 0;
		char ch = (char) 0, lastch = (char) 0;
		setParseBase(0,0);
		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				} else {
					String s = "unmatched left parentheses '/*  ' at start of Comment " + rule;
					throw new Exception(s);
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);
					if (!bInParenthese) {
						// The post-increment gives this token the current index and moves the
						// counter on for the next token.
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;

				} else {
					sbuf.append(ch);

				}
				continue;
			} 
			else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					if (!bInParenthese) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
				} else {
					sbuf.append(ch);
				}
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				continue;
			}
			if (ch == '(') {
				if (bFirst) {
					sbuf.append(ch);
					if (!bInParenthese) {
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					addTokentoList(expr,"(", line,ruleindex++);
				}
				pcount++;
			} else if (ch == ')') {
				pcount--;
				if (pcount == 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,")", line,ruleindex++);
						bFirst = false;
					}
				} else if (pcount < 0) {
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				} else if (pcount > 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						if (pcount == inParentheseCount)
							bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,")", line,ruleindex++);
						bFirst = false;
					}
				}

			} else {
				if (bInParenthese) {
					sbuf.append(ch);
					if (ch == '"' && !bSingleQuote) {
						bDoubleQuote = true;
					} else if (ch == '\'' && !bDoubleQuote) {
						bSingleQuote = true;
					}
					continue;
				}
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);

				if (ch == '+') {
					if (nextch == '=' || nextch == '+') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '+') {
							addTokentoList(expr,"++", line,ruleindex++);
							bFirst = false;

						} else {
							if (sbuf.length() > 0) {
								addTokentoList(expr,sbuf.toString(), line,ruleindex++);
								sbuf = new StringBuffer();
								bFirst = false;
							}
							addTokentoList(expr,"+", line,ruleindex++);
						}
					}
				} else if (ch == '-') {
					if (nextch == '=' || nextch == '-') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '-') {
							// The previous Token's text decides whether a second '-' is a
							// post-decrement.
							if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1).getRuletext())) {
								addTokentoList(expr,"--", line,ruleindex++);
								bFirst = false;
							} else if (!isNextVariable(rule, index + 1)) {
								int offset = removeToLineEnd(rule, index);
								index += (offset - 1);
								bFirst = false;
								// The skipped comment ended a line, so the line number advances
								// and the index restarts at 0 for the next token.
								line++;
								ruleindex=0;
								
							} else {
								addTokentoList(expr,"--", line,ruleindex++);
								bFirst = false;
							}

						} else {// all follow with number
							if (!bFirst && (nextch >= '0' && nextch <= '9')) {
								if (expr.size() > 0) {
									String e = expr.get(expr.size() - 1).getRuletext();
									if (e.equals("=") || e.equals("@=") || e.equals(":=") || e.equals("==")
											|| e.equals(",") || e.equals("+") || e.equals("-") || e.equals("*")
											|| e.equals("/") || e.equals("+=") || e.equals("-=") || e.equals("*=")
											|| e.equals("/=") || e.equals("%=") || e.equals("(") || e.equals(">")
											|| e.equals("<") || e.equals(">=") || e.equals("<=") || e.equals("!=")) {
										sbuf.append("-");
										bFirst = true;
									} else {
										addTokentoList(expr,"-", line,ruleindex++);
									}

								} else {
									sbuf.append("-");
									bFirst = true;
								}

							} else {
								if (sbuf.length() > 0) {
									addTokentoList(expr,sbuf.toString(), line,ruleindex++);
									sbuf = new StringBuffer();
									bFirst = false;
								}
								addTokentoList(expr,"-", line,ruleindex++);
							}

						}
					}
				} else if (ch == '*') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"*", line,ruleindex++);
						bFirst = false;
					}

				} else if (ch == '/') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"/", line,ruleindex++);
						bFirst = false;
					}

				} else if (ch == '%') {
					if (nextch != '=') {
						if (index < rule.length() - 1)
							nextch = rule.charAt(index + 1);
						if (sbuf.length() > 0) {

							if (sbuf.charAt(0) == '%') {
								sbuf.append(ch);
								addTokentoList(expr,sbuf.toString(), line,ruleindex++);
								sbuf = new StringBuffer();
								bFirst = false;
							} else {
								addTokentoList(expr,sbuf.toString(), line,ruleindex++);
								sbuf = new StringBuffer();
								bFirst = false;
								addTokentoList(expr,"%", line,ruleindex++);
							}
						} else {
							if (nextch == ' ' || nextch == '\t') {
								addTokentoList(expr,"%", line,ruleindex++);
								bFirst = false;
							} else
								sbuf.append(ch);

						}
					}

				} else if (ch == '&' && lastch == '&') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
					}

					addTokentoList(expr,"&&", line,ruleindex++);
					bFirst = false;

				} else if (ch == '|' && lastch == '|') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
					}

					addTokentoList(expr,"||", line,ruleindex++);
					bFirst = false;

				} else if (ch == '@' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == ':' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '!' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '>') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,">", line,ruleindex++);
						bFirst = false;

					}
				} else if (ch == '<') {

					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						addTokentoList(expr,"<", line,ruleindex++);
						bFirst = false;

					}
				} else if (ch == '=') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
						}
						if (lastch == '@') {
							addTokentoList(expr,"@=", line,ruleindex++);
						} else if (lastch == ':') {
							addTokentoList(expr,":=", line,ruleindex++);
						} else if (lastch == '=') {
							addTokentoList(expr,"==", line,ruleindex++);
						} else if (lastch == '>') {
							addTokentoList(expr,">=", line,ruleindex++);
						} else if (lastch == '<') {
							addTokentoList(expr,"<=", line,ruleindex++);
						} else if (lastch == '!')
							addTokentoList(expr,"!=", line,ruleindex++);
						else if (lastch == '+') {
							addTokentoList(expr,"+=", line,ruleindex++);
						} else if (lastch == '-') {
							addTokentoList(expr,"-=", line,ruleindex++);
						} else if (lastch == '*') {
							addTokentoList(expr,"*=", line,ruleindex++);
						} else if (lastch == '/') {
							addTokentoList(expr,"/=", line,ruleindex++);
						} else if (lastch == '%') {
							addTokentoList(expr,"%=", line,ruleindex++);
						} else
							addTokentoList(expr,"=", line,ruleindex++);

						bFirst = false;

					}
				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '\'') {
					bSingleQuote = true;
					sbuf.append(ch);

				} else if (ch == ',') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					addTokentoList(expr,",", line,ruleindex++);

				} else if (ch == ';') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					addTokentoList(expr,";", line,ruleindex++);

				} else if (ch == '{') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount++;
					addTokentoList(expr,"{",line,ruleindex++);

				} else if (ch == '}') {
					if (sbuf.length() > 0) {
						addTokentoList(expr,sbuf.toString(), line,ruleindex++);
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount--;
					addTokentoList(expr,"}", line,ruleindex++);

				} else if (bFirst || !(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {

					if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
						if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) == ';') {
							sbuf.deleteCharAt(sbuf.length() - 1);
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
							bFirst = false;
							addTokentoList(expr,";", line,ruleindex++);
						}

						char nextNonWhiteChar = findNextNonWhiteSpace(rule, index);
						if (nextNonWhiteChar == '(') {
							// A newline before a '(' that joins a call still counts as a line
							// break, though the call token is stamped with the line where its name
							// began.
							if (ch=='\n') {
								line++;
								ruleindex=0;	
							}
							
							continue;
						}
						if (sbuf.length() > 0) {
							// Emitting the word here advances ruleindex before a newline resets
							// it, so the last token of a line keeps its own index.
							addTokentoList(expr,sbuf.toString(), line,ruleindex++);
							sbuf = new StringBuffer();
							bFirst = false;
						}
						if (ch=='\n') {
							line++;
							ruleindex=0;	
						}

					} else {
						sbuf.append(ch);
						bFirst = true;
					}
				} else if (ch == '\n') {
					line++;
					ruleindex=0;
				}
			}
		} // for end

		// The final word is stamped with the line and index reached at the end of the rule.
		if (sbuf.length() > 0) {
			addTokentoList(expr,sbuf.toString(), line,ruleindex++);
			sbuf = new StringBuffer();
			bFirst = false;
		}

		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (pcount > 0) {
			String s = "Missing right parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (bComment) {
			String s = "unmatched right parentheses ' */ ' at end of Comment " + rule;
			throw new Exception(s);
		}

		if (bInBlockParentCount > 0) {
			String s = "missing right parentheses ' } ' at end of block Comment " + rule;
			throw new Exception(s);
		}
		if (bInBlockParentCount < 0) {
			String s = "missing left parentheses '{ ' at start of block  Comment " + rule;
			throw new Exception(s);
		}
		return expr;
	}

	/**
	 * Follows the same steps as parseRule, returning string tokens and leaving the static counters
	 * untouched.
	 */
	public static List<String> parseRuleWithEscapeOld(String rule) throws Exception {
		List<String> expr = new ArrayList<>();

		if (rule == null)
			return expr;

		rule = rule.trim();

		if (rule.equals(""))
			return expr;

		StringBuffer sbuf = new StringBuffer();

		boolean bFirst = false;
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		int bInBlockParentCount = 0;
		int inParentheseCount = 0;

		int pcount = 0;
		char ch = (char) 0, lastch = (char) 0;

		for (int index = 0; index < rule.length(); index++) {

			lastch = ch;
			ch = rule.charAt(index);

			if (!bSingleQuote && !bDoubleQuote && ch == '/' && lastch == '*') {
				// end of comment
				if (bComment) {
					bComment = false;
					ch = (char) 0;
					lastch = (char) 0;
				} else {
					String s = "unmatched left parentheses '/*  ' at start of Comment " + rule;
					throw new Exception(s);
				}
				continue;
			}

			if (bComment) {
				continue;
			}

			if (bDoubleQuote) {
				if (ch == '"') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;

				} else {
					sbuf.append(ch);

				}
				continue;
			} else if (bSingleQuote) {

				if (ch == '\'') {
					sbuf.append(ch);
					if (!bInParenthese) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
				} else {
					sbuf.append(ch);
				}
				continue;
			}

			if (lastch == '/' && ch == '*') {
				bComment = true;
				continue;
			}

			// / *
			if (ch == '/' && index + 1 < rule.length() && rule.charAt(index + 1) == '*') {
				continue;
			}
			// As in the other tokenizers, '(' after a pending word glues a call token, and a '('
			// with nothing pending is its own token.
			if (ch == '(') {
				if (bFirst) {
					sbuf.append(ch);
					if (!bInParenthese) {
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					expr.add("(");
				}
				pcount++;
			} else if (ch == ')') {
				pcount--;
				if (pcount == 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				} else if (pcount < 0) {
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				} else if (pcount > 0) {
					if (bInParenthese) {
						sbuf.append(ch);
						if (pcount == inParentheseCount)
							bInParenthese = false;

					} else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(")");
						bFirst = false;
					}
				}

			} else {
				if (bInParenthese) {
					sbuf.append(ch);
					if (ch == '"' && !bSingleQuote) {
						bDoubleQuote = true;
					} else if (ch == '\'' && !bDoubleQuote) {
						bSingleQuote = true;
					}
					continue;
				}
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);

				if (ch == '+') {
					if (nextch == '=' || nextch == '+') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '+') {
							expr.add("++");
							bFirst = false;

						} else {
							if (sbuf.length() > 0) {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							}
							expr.add("+");
						}
					}
				} else if (ch == '-') {
					if (nextch == '=' || nextch == '-') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						} else
							bFirst = true;
					} else {
						if (lastch == '-') {
							// A second '-' after a token that starts with '@' is emitted as "--"
							// regardless of what follows.
							if (expr.size() > 0 && isStartWithVariable(expr.get(expr.size() - 1))) {
								expr.add("--");
								bFirst = false;
							} else if (!isNextVariable(rule, index + 1)) {
								int offset = removeToLineEnd(rule, index);
								index += (offset - 1);
								bFirst = false;
							} else {
								expr.add("--");
								bFirst = false;
							}

						} else {// all follow with number
							if (!bFirst && (nextch >= '0' && nextch <= '9')) {
								if (expr.size() > 0) {
									String e = expr.get(expr.size() - 1);
									if (e.equals("=") || e.equals("@=") || e.equals(":=") || e.equals("==")
											|| e.equals(",") || e.equals("+") || e.equals("-") || e.equals("*")
											|| e.equals("/") || e.equals("+=") || e.equals("-=") || e.equals("*=")
											|| e.equals("/=") || e.equals("%=") || e.equals("(") || e.equals(">")
											|| e.equals("<") || e.equals(">=") || e.equals("<=") || e.equals("!=")) {
										sbuf.append("-");
										bFirst = true;
									} else {
										expr.add("-");
									}

								} else {
									sbuf.append("-");
									bFirst = true;
								}

							} else {
								if (sbuf.length() > 0) {
									expr.add(sbuf.toString());
									sbuf = new StringBuffer();
									bFirst = false;
								}
								expr.add("-");
							}

						}
					}
				} else if (ch == '*') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("*");
						bFirst = false;
					}

				} else if (ch == '/') {
					if (nextch != '=') {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("/");
						bFirst = false;
					}

				} else if (ch == '%') {
					if (nextch != '=') {
						if (index < rule.length() - 1)
							nextch = rule.charAt(index + 1);
						if (sbuf.length() > 0) {

							if (sbuf.charAt(0) == '%') {
								sbuf.append(ch);
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
							} else {
								expr.add(sbuf.toString());
								sbuf = new StringBuffer();
								bFirst = false;
								expr.add("%");
							}
						} else {
							if (nextch == ' ' || nextch == '\t') {
								expr.add("%");
								bFirst = false;
							} else
								sbuf.append(ch);

						}
					}

				} else if (ch == '&' && lastch == '&') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("&&");
					bFirst = false;

				} else if (ch == '|' && lastch == '|') {

					if (sbuf.length() > 0) {
						sbuf.deleteCharAt(sbuf.length() - 1);
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
					}

					expr.add("||");
					bFirst = false;

				} else if (ch == '@' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == ':' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '!' && (index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
					continue;
				} else if (ch == '>') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add(">");
						bFirst = false;

					}
				} else if (ch == '<') {

					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						expr.add("<");
						bFirst = false;

					}
				} else if (ch == '=') {
					if ((index < rule.length() - 1) && rule.charAt(index + 1) == '=') {
						continue;
					} else {

						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
						}
						if (lastch == '@') {
							expr.add("@=");
						} else if (lastch == ':') {
							expr.add(":=");
						} else if (lastch == '=') {
							expr.add("==");
						} else if (lastch == '>') {
							expr.add(">=");
						} else if (lastch == '<') {
							expr.add("<=");
						} else if (lastch == '!')
							expr.add("!=");
						else if (lastch == '+') {
							expr.add("+=");
						} else if (lastch == '-') {
							expr.add("-=");
						} else if (lastch == '*') {
							expr.add("*=");
						} else if (lastch == '/') {
							expr.add("/=");
						} else if (lastch == '%') {
							expr.add("%=");
						} else
							expr.add("=");

						bFirst = false;

					}
				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '"') {
					bDoubleQuote = true;
					sbuf.append(ch);

				} else if (ch == '\'') {
					bSingleQuote = true;
					sbuf.append(ch);

				} else if (ch == ',') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(",");

				} else if (ch == ';') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					expr.add(";");

				} else if (ch == '{') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount++;
					expr.add("{");

				} else if (ch == '}') {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
					bInBlockParentCount--;
					expr.add("}");

				} else if (!(bFirst || !(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'))) {

				} else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
					// A trailing ';' in the pending text is split off before the word ends, as in
					// parseRule.
					if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) == ';') {
						sbuf.deleteCharAt(sbuf.length() - 1);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						expr.add(";");
					}

					char nextNonWhiteChar = findNextNonWhiteSpace(rule, index);
					if (nextNonWhiteChar == '(') {
						continue;
					}
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}

				} else {
					sbuf.append(ch);
					bFirst = true;
				}
			}
		} // for end

		// The pending word is flushed before the balance checks below.
		if (sbuf.length() > 0) {
			expr.add(sbuf.toString());
			sbuf = new StringBuffer();
			bFirst = false;
		}

		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (pcount > 0) {
			String s = "Missing right parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		if (bComment) {
			String s = "unmatched right parentheses ' */ ' at end of Comment " + rule;
			throw new Exception(s);
		}

		if (bInBlockParentCount > 0) {
			String s = "missing right parentheses ' } ' at end of block Comment " + rule;
			throw new Exception(s);
		}
		if (bInBlockParentCount < 0) {
			String s = "missing left parentheses '{ ' at start of block  Comment " + rule;
			throw new Exception(s);
		}
		return expr;
	}
	/**
	 * Instance accessor for the static line counter, so every DMRule instance reports the same
	 * value: the line reached by the last tokenizing call or set by setParseBase.
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Sets the starting line and index for the next Token objects. parseRuleWithEscape calls it
	 * with 0,0 itself; parseRuleToTokens does not, so a caller who wants its tokens numbered from
	 * a given line sets the base first.
	 */
	public static void setParseBase(int linee,int index) {
		line=linee;
		ruleindex=index;
	}

	/**
	 * Returns the shared index counter as last left by a tokenizer or by setParseBase.
	 */
	public static int getRuleindex() {
		return ruleindex;
	}

	/**
	 * Builds a Token from text, line and index and appends it to the list; the int arguments are
	 * boxed to Integer on the call, and the parameter line hides the static field here.
	 */
	public static void addTokentoList(List<Token> expre,String rule, Integer line,Integer index) {
		Token token=new Token(rule,line,index);
		expre.add(token);
	}

	/**
	 * Null or empty input returns a new empty ArrayDeque without creating a parser. Otherwise the
	 * tokens go through PostActionTokenizer into PostExpressActionParser, DMTransformerException
	 * is set as the parser's exception class before getStack is called, and that result is
	 * returned; any Exception raised passes to the caller.
	 */
	public static Deque<Token> listToDeque(List<Token> strlist) throws Exception {
		if (strlist == null || strlist.size()==0)
			return  new ArrayDeque<>();
		PostExpressActionParser parser= new PostExpressActionParser(new PostActionTokenizer(strlist));
		parser.setException(DMTransformerException.class);
        return parser.getStack();
	}


	private static boolean isNextVariable(String rule, int start) {

		char ch = (char) 0;
		for (int index = start; index < rule.length(); index++) {
			ch = rule.charAt(index);
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
				if (ch == '@') {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Counts characters from start up to and including the first newline, or to the end of the
	 * rule if there is none. For "--x", a newline and "y" with start 1, it counts '-', 'x' and the
	 * newline and returns 3; the caller's index += 2 lands on the newline, which the loop step
	 * then passes. With no newline, index ends on the last character and the loop stops.
	 */
	private static int removeToLineEnd(String rule, int start) {
		int offset = 0;
		char ch = (char) 0;
		for (int index = start; index < rule.length(); index++) {
			ch = rule.charAt(index);
			offset++;
			if (ch == '\n') {
				break;
			}
		}
		return offset;
	}

	/**
	 * True exactly for the characters convertEscapeChar maps: n, t, r and the backslash.
	 */
	private static boolean isEscapeChar(char ch) {
		if (ch == 'n' || ch == 't' || ch == 'r' || ch == '\\')
			return true;
		else
			return false;
	}

	/**
	 * Maps an escape letter to its control character: n to line feed (0x0A), t to tab (0x09), r to
	 * carriage return (0x0D). A backslash maps to itself (0x5C), and any other character is
	 * returned unchanged.
	 */
	private static char convertEscapeChar(char ch) {
		char ch2 = ch;

		if (ch == 'n') {
			ch2 = (char) 0x0A;
		} else if (ch == 't') {
			ch2 = (char) 0x09;
		} else if (ch == 'r') {
			ch2 = (char) 0x0D;
		} else if (ch == '\\') {
			ch2 = (char) 0x5C;
		}
		return ch2;
	}
}
