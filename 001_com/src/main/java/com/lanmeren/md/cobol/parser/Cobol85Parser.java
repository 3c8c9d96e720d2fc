/*
 * Turns COBOL 85 source text into one indexed token sequence, then matches that sequence against a
 * grammar of definition tokens to build a node tree. parse() removes the sequence and indicator
 * columns and drops lines whose indicator is '*'. It splits the remaining text on whitespace and
 * punctuation, storing each word's token in tokens and any literal or numeric text in phrases
 * under the same consecutive index. analyse() then matches the definitions from index 0,
 * collecting results in the shared nodes list. It discards all three structures when it ends, so
 * each analyse() needs a fresh parse() before it.
 */
package com.lanmeren.md.cobol.parser;

import com.lanmeren.common.log.Log;
import com.lanmeren.md.parser.Node;
import com.lanmeren.md.parser.ParserUtils;
import com.lanmeren.md.parser.RuleToken;
import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cobol85Parser {
	/**
	 * Token for each position; keys are consecutive from 0 and kept sorted, so position n+1
	 * follows position n.
	 */
	private Map<Integer, Cobol85IdentityToken> tokens = null;
	/**
	 * Original text for positions holding a literal string or a numeric or level token; other
	 * positions have no entry here.
	 */
	private Map<Integer, String> phrases = null;

	/**
	 * Allowed column-7 indicator characters; only '*' is treated as a comment line below.
	 */
	private final String indicatorField = "([ABCdD\\-/* ])";
	private final Pattern whiteSpacePattern = Pattern.compile("\\s{1,}");
	/**
	 * Fixed format: columns 1-6 sequence, column 7 indicator, 4-character area A, 61-character
	 * area B, rest ignored; only lines of at least 72 characters match.
	 */
	private final Pattern fixHeaderPattern = Pattern.compile("(.{6})"+indicatorField+"(.{4})(.{61})(.*)");
	/**
	 * Variant format: after the six sequence columns and the indicator, the whole remainder of the
	 * line is code.
	 */
	private final Pattern variantHeaderPattern = Pattern.compile("(.{6})"+indicatorField+"(.*)");
	/**
	 * Any ASCII punctuation except - _ / . + : $ and comma, so a hyphenated name such as WS-NAME
	 * stays one word while parentheses and quotes split it.
	 */
	private final Pattern punctPattern = Pattern.compile("(?![-_/.+:$,])\\p{Punct}");
	private final Pattern dotEndPattern = Pattern.compile("[.]$");

	/**
	 * Grammar roots tried in order by analyse(); the first one that matches supplies the result.
	 */
	private Cobol85DefinitionToken[] definitions = {Cobol85DefinitionToken.COBOL85};
	/**
	 * Stack of matched nodes; definition matching truncates it on failure and collapses the
	 * children into one node on success.
	 */
	private List<TokenNode<? extends Token>> nodes;

	private void initialize() {
		nodes = new ArrayList<TokenNode<? extends Token>>();
		phrases = new ConcurrentSkipListMap<Integer, String>();
		tokens = new ConcurrentSkipListMap<Integer, Cobol85IdentityToken>();
	}

	private void cleanup() {
		if (null != tokens) {
			tokens.clear();
			tokens = null;
		}

		if (null != phrases) {
			phrases.clear();
			phrases = null;
		}

		if (null != nodes) {
			nodes.clear();
			nodes = null;
		}
	}

	/**
	 * Each physical line goes to parseLine with the running index, so tokens from successive lines
	 * share one number sequence.
	 */
	public Cobol85Parser parse(String content) {
		initialize();
		String line = null;
		int index = 0;
		//variant format only and possibile should be init for every source file
		boolean variantFormat = false; 

		try (BufferedReader reader = new BufferedReader(new StringReader(content))){
			while ((line = reader.readLine()) != null) {
				Matcher matcher = null;
				String indicator = null;
				String contentA = null;
				String contentB = null;
				String contentAll = null;

				// Once a line fits only the variant layout, the rest of the content is read as
				// variant, so one line under 72 characters switches the mode for all lines after
				// it.
				if (!variantFormat) {
					matcher = fixHeaderPattern.matcher(line);
					if (matcher.matches()) {
						indicator = matcher.group(2);
						contentA = matcher.group(3);
						contentB = matcher.group(4);
						if ("*".equals(indicator)) {
							// comment line;
							continue;
						}
						// Areas A and B are joined without a separator, so text running from area
						// A into area B stays one word; an IllegalArgumentException here ends the
						// read through the outer catch.
						index = parseLine(index, contentA+contentB);
						continue;
					}
				}
				
				matcher = variantHeaderPattern.matcher(line);
				if (matcher.matches()) {
					variantFormat = true;
					indicator = matcher.group(2);
					contentAll = matcher.group(3);
					if ("*".equals(indicator)) {
						// comment line;
						continue;
					}

					try {
						index = parseLine(index, contentAll);
					} catch (IllegalArgumentException e) {
						Log.trace("parse line error", e);
						// In variant format a line that cannot be split, such as one with an
						// unclosed quote, stops reading; tokens gathered so far are kept.
						break;
					}
				} else {
					// Lines too short for either header, or with an indicator outside the allowed
					// set, are parsed whole, including columns 1-7.
					index = parseLine(index, line);
				}
			}
		} catch (IOException|RuntimeException e) {
			// Failures are only logged; parse() still returns this with whatever tokens were
			// stored.
			Log.error("read cobol content error", e);
		}

		return this;
	}

	/**
	 * Splits off only the first word; parse(int, String[]) recurses on the remainder, so "MOVE A
	 * TO B." yields MOVE, then works on "A TO B.", and so on.
	 */
	private int parseLine(int index, String line) {
		return parse(index, whiteSpacePattern.split(line, 2));
	}

	private int parse(int index, String[] array) {
		switch (array.length) {
		case 1:
		case 2:
			// Leading whitespace gives an empty first element, which is skipped.
			if (!array[0].isEmpty()) {
				try {
					index = parseIdentityToken(index, array[0]);
				} catch (IllegalArgumentException e) {
					Log.trace("invalid identity token", e);
					// A word that is not a known token is split further on a trailing period and
					// on punctuation.
					index = parseDotEndPunctuation(index, array[0]);
				}
			}

			return array.length==1?index:parse(index, whiteSpacePattern.split(array[1], 2));
		default:
			return index;
		}
	}

	/**
	 * Lookup order: exact enum name after upper-casing, then the LEVEL_NUMBER pattern, then
	 * LITERAL_INTEGER, then the registered special names; an unknown word leaves as the
	 * IllegalArgumentException thrown by Cobol85Utils.
	 */
	private int parseIdentityToken(int index, String phrase) throws IllegalArgumentException {
		Cobol85IdentityToken token = null;		
		try {
			token = Cobol85IdentityToken.valueOf(phrase.toUpperCase());
		} catch (IllegalArgumentException e) {
			Log.trace("invalid identity token", e);
			if (Cobol85IdentityToken.LEVEL_NUMBER.match(phrase.toCharArray())) {
				token = Cobol85IdentityToken.LEVEL_NUMBER;
			} else if(Cobol85IdentityToken.LITERAL_INTEGER.match(phrase.toCharArray())) {
				token = Cobol85IdentityToken.LITERAL_INTEGER;
			} else {
				token = Cobol85Utils.getCobol85IdentityToken(phrase.toUpperCase());
			}
		}

		if (null != token) {
			switch (token) {
			case LITERAL_INTEGER:
			case LEVEL_66:
			case LEVEL_77:
			case LEVEL_78:
			case LEVEL_88:
			case LEVEL_NUMBER:
				// Numeric and level tokens keep their text so that match() can later build an
				// IntegerNode or LongNode from it.
				phrases.put(index, phrase);
				addToken(index++, token);				
				break;
			default:
				addToken(index++, token);
				break;
			}
		} else { 
			addPhrases(index++, phrase);
		}
		return index;
	}

	/**
	 * For a word like "B." the prefix "B" is stored first and the period token after it; a word
	 * without a trailing period goes straight to parsePunctuation.
	 */
	private int parseDotEndPunctuation(int index, String phrase) {
		Matcher m = dotEndPattern.matcher(phrase);
		if (m.find()) {
			Cobol85IdentityToken token = null;
			String matched = m.group();
			char[] matchedChar = matched.toCharArray();

			for (Cobol85IdentityToken t : Cobol85Utils.getPunctuationTokens()) {
				if (t.match(matchedChar)) {
					token = t;
					break;
				}
			}

			if (token == Cobol85IdentityToken.PUNCT_PERIOD) {
				try {
					// m.start() is the offset of the period, so this substring is the word without
					// it.
					index = parseIdentityToken(index, phrase.substring(0, m.start()));
				} catch (IllegalArgumentException e) {
					Log.trace("invalid identity token", e);
					index = parsePunctuation(index, phrase.substring(0, m.start()));
				}			
			} 

			addToken(index++, token);
			return index;
		}
		
		if (!phrase.isEmpty()) {
			index = parsePunctuation(index, phrase);
		}

		return index;
	}

	/**
	 * Handles the first splitting punctuation character, then recurses on what follows, so "X(5)"
	 * gives X, the token for (, the result for "5", then the token for ).
	 */
	private int parsePunctuation(int index, String phrase) {
		Matcher m = punctPattern.matcher(phrase);

		if (m.find()) {
			Cobol85IdentityToken token = null;
			String matched = m.group();
			char[] matchedChar = matched.toCharArray();

			for (Cobol85IdentityToken t : Cobol85Utils.getPunctuationTokens()) {
				if (t.match(matchedChar)) {
					token = t;
					break;
				}
			}

			if (m.start() > 0) {
				try {
					index = parseIdentityToken(index, phrase.substring(0, m.start()));
				} catch (IllegalArgumentException e) {
					Log.trace("invalid identity token", e);
					// A prefix that is no known token is kept as a literal string and is not
					// searched for punctuation again.
					addPhrases(index++, phrase.substring(0, m.start()));
				}
			}

			int end = m.end();
			String endPharse = phrase.substring(end);

			if (token != null) {
				addToken(index++, token);
				switch (token) {
				case PUNCT_S_QUOTE:
				case PUNCT_D_QUOTE:
					boolean foundEndQuote = false;
					// Keeps using the same matcher past the opening quote, so the closing quote
					// must lie in this same whitespace-free word; "'AB'" gives quote, literal
					// "AB", quote.
					while (m.find()) {
						matched = m.group();
						if (foundEndQuote = token.match(matched.toCharArray())) {
							addPhrases(index++, phrase.substring(end, m.start()));
							addToken(index++, token);
							endPharse = phrase.substring(m.end());
							break;
						}
					}
	
					if (!foundEndQuote) {
						// Reaches parse(String), which stops the read either in its variant-line
						// catch or in its outer catch.
						throw new IllegalArgumentException(String.format("cannot find end quote [%s] in [%s]", new String(token.getNameCharArray()), phrase));
					}

					return parsePunctuation(index, endPharse);
				default:
					return parsePunctuation(index, endPharse);
				}
			} else {
				// A punctuation character with no token keeps itself and the rest of the word as
				// two literal strings, without further splitting.
				addPhrases(index++, matched);
				if (!endPharse.isEmpty()) {
					addPhrases(index++, endPharse);
				}
			}
		} else if (!phrase.isEmpty()) {
			addPhrases(index++, phrase);
		}

		return index;
	}

	private void addToken(int index, Cobol85IdentityToken token) {
		tokens.put(index, token);
	}
	
	/**
	 * Every stored phrase without a numeric token is marked LITERAL_STRING at the same index,
	 * which match() relies on to find its text.
	 */
	private void addPhrases(int index, String phrase) {
		phrases.put(index, phrase);
		addToken(index, Cobol85IdentityToken.LITERAL_STRING);
	}

	/**
	 * The node class must declare a (Cobol85DefinitionToken, TokenNode[]) constructor; any
	 * reflective failure comes out as IllegalArgumentException.
	 */
	private Cobol85DefinitionNode createDefinitionNode(Class<? extends Cobol85DefinitionNode> clz, Cobol85DefinitionToken token, TokenNode<? extends Token>[] nodes) throws IllegalArgumentException{
		try {
			Constructor<? extends Cobol85DefinitionNode> constructor = clz.getDeclaredConstructor(Cobol85DefinitionToken.class, TokenNode[].class);
			constructor.setAccessible(true);
			return constructor.newInstance(token, nodes);
		} catch (Exception e) {
			Log.trace("cannot create definition node", e);
			throw new IllegalArgumentException("undefined definition node, " + token);
		}
	}

	/**
	 * Returns the index after the consumed tokens, or -1 when there is no token at index or it
	 * does not satisfy rule; exclude tests a match without adding a node.
	 */
	private int match(Cobol85IdentityToken rule, int index, boolean exclude) {
		if (!tokens.containsKey(index)) {
			return -1;
		}

		int cursor = index;
		Cobol85IdentityToken token = tokens.get(cursor++);
		String phrase;
		
		switch (rule) {
		case LITERAL_STRING:
			phrase = null;
			switch (token) {
			// A quoted literal takes three slots (quote, text, quote) and yields one StringNode
			// holding the text.
			case PUNCT_S_QUOTE:
			case PUNCT_D_QUOTE:
				phrase = phrases.get(cursor);
				Cobol85IdentityToken stringToken = tokens.get(cursor++);
				Cobol85IdentityToken endQuote = tokens.get(cursor++);
				if (token == endQuote && stringToken == Cobol85IdentityToken.LITERAL_STRING ) {
					addNode(new StringNode(stringToken, phrase));
					return cursor;
				}
				phrase = phrases.get(cursor-1);
				addNode(new StringNode(token, phrase));
				return cursor;
			case LITERAL_STRING:
				phrase = phrases.get(cursor-1);
				addNode(new StringNode(token, phrase));
				return cursor;
			default:
				break;
			}
			break;
		case LITERAL_INTEGER:
			if (rule == token) {
				if (!exclude) {
					phrase = phrases.get(cursor-1);
					addNode(new LongNode(token, phrase));
				}
				return cursor;
			}
			break;
		case LEVEL_66:
		case LEVEL_77:
		case LEVEL_78:
		case LEVEL_88:
		case LEVEL_NUMBER:
			if (rule == token) {
				if (!exclude) {
					phrase = phrases.get(cursor-1);
					addNode(new IntegerNode(token, phrase));
				}
				return cursor;
			}
			break;
		default:
			if (rule == token) {
				if (!exclude) {
					addNode(new Cobol85IdentityNode(token));
				}
				return cursor;
			}
			break;
		}
		return -1;
	}

	private String getPrinableTokens() {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<Integer, Cobol85IdentityToken> entry : tokens.entrySet()) {
			sb.append("\n\t").append(entry.getKey()).append(" = ").append(entry.getValue());
		}

		return sb.toString();
	}

	private String getPrinableNodes() {
		StringBuilder builder = new StringBuilder();

		for (TokenNode<? extends Token> entry : nodes) {
			builder.append("\n\t").append(entry);
			if (entry instanceof Cobol85DefinitionNode) {
				appendPrintableDefinitionNodes(1, builder, Cobol85DefinitionNode.class.cast(entry));
			}
		}

		return builder.toString();
	}

	private void appendPrintableDefinitionNodes(int layers, StringBuilder builder, Cobol85DefinitionNode node) {
		for (TokenNode<? extends Token> entry : node.getNodes()) {
			builder.append("\n\t");
			for (int layer=0; layer<layers; layer++) {builder.append("\t");}
			builder.append(entry);
			if (entry instanceof Cobol85DefinitionNode) {
				appendPrintableDefinitionNodes(layers+1, builder, Cobol85DefinitionNode.class.cast(entry));
			}
		}
	}

	/**
	 * Returns the single node that the first matching root collapsed its children into; tokens
	 * after the match are not checked.
	 */
	public Node analyse() {
		try {
			int nextIndex = 0;
	
			for (Cobol85DefinitionToken def : definitions) {
				if ((nextIndex = match(def, nextIndex, false)) >= 0) {
					return nodes.get(0);
				}
	
				// Drops partial nodes before the next root is tried.
				nodes.clear();
			}
	
			throw new IllegalArgumentException("cannot analyse parsed tokens:" + getPrinableTokens());
		} catch (IllegalArgumentException e) {
			Log.trace("analysis node error", e);
			throw e;
		} catch (Exception e) {
			Log.trace("analysis node error", e);
			throw new IllegalArgumentException("cannot analyse parsed tokens:" + getPrinableTokens(), e);
		} finally {
			Log.trace(Cobol85Parser.class, "tokens:" + getPrinableTokens());
			Log.trace(Cobol85Parser.class, "nodes:" + getPrinableNodes());
			// Runs on success and on failure alike, so tokens and phrases are gone after any
			// analyse().
			cleanup();
		}
	}

    /**
     * Interprets one rule array, where RULE tokens set the criteria for the tokens after them.
     * RULE_MUST needs each token in turn, and RULE_CHOICE takes the first alternative that matches
     * and stops. RULE_OPTIONAL returns the index reached instead of -1, and RULE_ANY repeats the
     * array zero or more times. RULE_EXCLUDE_ANY skips tokens until a listed one appears and
     * leaves that token unconsumed.
     */
    private int match(Token[] rules, int index) {
        printOut(rules, index);
        RuleToken criteria = RuleToken.RULE_MUST;
        int nextIndex = index;

        // a RULE token sets the criteria applied to the tokens following it
        scan:
        for (int pos=0; pos<rules.length; pos++) {
            switch (rules[pos].getType()) {
                case RULE:
                    criteria = ParserUtils.castToken(RuleToken.class, rules[pos]);
                    break;
                default:
                    switch (criteria) {
                        case RULE_EXCLUDE_ANY:
                            nextIndex = match(rules[pos], index, true);
                            break;
                        default:
                            nextIndex = match(rules[pos], index, false);
                            break;
                    }
                    switch (criteria) {
                        case RULE_EXCLUDE_ANY:
                        case RULE_CHOICE:
                            if (nextIndex < 0) {
                                continue;
                            }
                            break;
                        case RULE_ANY:
                            if (nextIndex < 0) {
                                continue;
                            }
                            if (nextIndex > index) {
                                index = nextIndex;
                                continue;
                            }
                            // A match that consumed nothing would repeat forever, so it counts as
                            // no match.
                            nextIndex = -1;
                            break;
                        default:
                            if (nextIndex < 0) {
                                break;
                            }
                            index = nextIndex;
                            continue;
                    }
                    break scan;
            }
        }

        switch (criteria) {
            case RULE_EXCLUDE_ANY:
                // The end of the input also ends the skipping.
                if (nextIndex >=0 || !tokens.containsKey(index)) {
                    return index;
                }
                // Skips one token and retries; [RULE_EXCLUDE_ANY, PUNCT_PERIOD] at 3 over A B .
                // returns 5, the index of the period.
                index++;
                return match(rules, index);
            case RULE_ANY:
                if (nextIndex >=0) {
                    // Repeats the whole array from the new index; [RULE_ANY, X] at 5 over X X Y
                    // returns 7 after two passes.
                    return match(rules, nextIndex);
                }
                return index;
            case RULE_CHOICE:
                if (nextIndex < 0) {
                    return nextIndex;
                }
                break;
            case RULE_MUST:
                if (nextIndex < 0) {
                    return nextIndex;
                }
                break;
            case RULE_OPTIONAL:
                if (nextIndex < 0) {
                    return index;
                }
                break;
            default:
                break;
        }
        return nextIndex;
    }
	
	/**
	 * Dispatches by token kind; RULE tokens and other kinds never match here.
	 */
	private int match(Token rule, int index, boolean exclude) {
		int nextIndex = -1;
		
		switch (rule.getType()) {
		case DEFINITION:
			nextIndex = match(ParserUtils.castToken(Cobol85DefinitionToken.class, rule), index, exclude);
			break;
		case IDENTITY:
			nextIndex = match(ParserUtils.castToken(Cobol85IdentityToken.class, rule), index, exclude);
			break;
		default:
			break;
		}
		
		return nextIndex;
	}

	/**
	 * Applies each sub-rule array in sequence, starting at index; on any failure it removes the
	 * nodes added since startPos, so a failed alternative leaves no nodes behind.
	 */
	private int match(Cobol85DefinitionToken rule, int index, boolean exclude) {
		int nextIndex = index;
		int startPos  = 0;
		int endPos    = 0;
		startPos  	  = nodes.size();

		for (Token[] subRules : rule.getTokens()) {
			nextIndex = match(subRules, nextIndex);
			if (nextIndex < 0) {
				printErr(subRules, index);
				nodes.subList(startPos, nodes.size()).clear();
				return nextIndex;
			}
		}

		if (!exclude) {
			endPos = nodes.size();
			TokenNode<? extends Token>[] sub = nodes.subList(startPos, endPos).toArray(new TokenNode[0]);
			try {
				// On success the children are replaced by one definition node; if that node cannot
				// be built, the children stay flat and the match still succeeds.
				Cobol85DefinitionNode node = createDefinitionNode(rule.getNodeClass(), rule, sub);
				nodes.removeAll(Arrays.asList(sub));
				addNode(node);
			} catch (IllegalArgumentException e) {
				Log.trace("cannot find match definition node.", e);
			}
		}

		return nextIndex;
	}

	private void addNode(TokenNode<? extends Token> node) {
		nodes.add(node);
	}

	private void printOut(Token[] rules, int index) {
		Log.trace(getClass(), getPrintString(rules, index));
	}

	private void printErr(Token[] rules, int index) {
		Log.trace(getClass(), "not " + getPrintString(rules, index));
	}

	private String getPrintString(Token[] rules, int index) {
		StringBuilder builder = new StringBuilder();
		builder.append("match([").append(index).append("]):")
				.append(tokens.get(Integer.valueOf(index)))
				.append("=[");

		for (Token token : rules) {
			builder.append(token.toString()).append(",");
		}

		// Drops the comma after the last rule.
		builder.setLength(builder.length()-1);
		builder.append("]");

		return builder.toString();
	}
}
