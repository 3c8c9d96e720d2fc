/*
 * Declares a COBOL 85 grammar as a table of enum constants, each pairing a node class with rows of
 * tokens that mix keywords from Cobol85IdentityToken, rule markers from RuleToken and other
 * constants of this enum. Entries build from small clauses upward to COBOL85 at the end, which
 * strings the four divisions and a STOP RUN paragraph together. A constant can name only entries
 * declared above it, because Java rejects a forward reference by simple name in enum constant
 * arguments, so a new entry must sit below everything it uses. The three getters hand the stored
 * rows, the node class and the DEFINITION type to callers through the DefinitionToken interface.
 */
package com.lanmeren.md.cobol.parser;

import static com.lanmeren.md.cobol.parser.Cobol85IdentityToken.*;
import static com.lanmeren.md.parser.RuleToken.*;

import com.lanmeren.md.parser.DefinitionToken;
import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenType;

/**
 * Every constant goes through the varargs constructor; an entry written as new Token[][] { {...} }
 * passes the whole array at once, which is the same as passing a single Token[] row.
 */
public enum Cobol85DefinitionToken implements DefinitionToken<Cobol85DefinitionNode> {

	/**
	 * Used as the third row of DEFINE_IDENTIFICATION_DIVISION, directly after the division header.
	 */
	DEFINE_PROGRAM_ID_PARAGRAPH(Cobol85DefinitionNode.class, new Token[][] { {
			PROGRAM_ID, 
			PUNCT_PERIOD, 
			LITERAL_STRING, 
			PUNCT_PERIOD } }),
	
	/**
	 * The tokens after RULE_EXCLUDE_ANY are exactly the keywords that open DEFINE_DATA_DIVISION,
	 * DEFINE_ENVIRONMENT_DIVISION, DEFINE_PROCEDURE_DIVISION and DEFINE_STOP_RUN_PARAGRAPH, so a
	 * change to any of those headers should be weighed against this list as well.
	 */
	DEFINE_EXCLUDE_PARAGRAPH(Cobol85DefinitionNode.class, new Token[][] { {
			RULE_EXCLUDE_ANY, 
			DATA, 
			ENVIRONMENT, 
			PROCEDURE, 
			STOP, 
			RUN } }),
	
	DEFINE_STOP_RUN_PARAGRAPH(Cobol85DefinitionNode.class, new Token[][] { {
			STOP, 
			RUN, 
			PUNCT_PERIOD } }),
	
	/**
	 * One of only two entries whose node class is not Cobol85DefinitionNode. Its single
	 * RULE_CHOICE row offers six token kinds, the level-number tokens beside LITERAL_INTEGER,
	 * wherever DEFINE_RECORD_CLAUSE_FORMAT_1, the picture type or the picture cardinality asks for
	 * an integer.
	 */
	DEFINE_INTEGER_CONSTANT(IntegerConstantNode.class, new Token[][] { 
		{ 
			RULE_CHOICE, 
			LEVEL_66,
			LEVEL_77,
			LEVEL_78,
			LEVEL_88,
			LEVEL_NUMBER,
			LITERAL_INTEGER } }),
	
	DEFINE_EXTERNAL_CLAUSE_AS_OR_BY(Cobol85DefinitionNode.class, 
			new Token[] {
					RULE_CHOICE, 
					AS, 
					BY },
			new Token[] { 
					LITERAL_STRING } ),
	
	
	/**
	 * Has no RECORD keyword of its own, since DEFINE_RECORD_CLAUSE supplies it before choosing
	 * between this and format 2. Only the first DEFINE_INTEGER_CONSTANT row lacks a rule marker;
	 * the third row groups TO with a second integer constant under one RULE_OPTIONAL.
	 */
	DEFINE_RECORD_CLAUSE_FORMAT_1(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					CONTAINS }, 
			
			new Token[] { 
					DEFINE_INTEGER_CONSTANT }, 
			
			new Token[] { 
					RULE_OPTIONAL,
					TO,
					DEFINE_INTEGER_CONSTANT 
			}, 
			
			new Token[] { 
					RULE_OPTIONAL, 
					CHARACTERS }), 
	
	/**
	 * Unlike format 1, both values here are LITERAL_STRING rather than DEFINE_INTEGER_CONSTANT,
	 * and TO travels with the second value under a single RULE_OPTIONAL.
	 */
	DEFINE_RECORD_CLAUSE_FORMAT_2_FROM(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					FROM }, 
			
			new Token[] { 
					LITERAL_STRING
			
			}, 
			
			new Token[] { 
					RULE_OPTIONAL, 
					TO,
					LITERAL_STRING 
			}, 
			
			new Token[] { 
					RULE_OPTIONAL, 
					CHARACTERS }),
	
	DEFINE_RECORD_CLAUSE_FORMAT_2_DEPENDING(Cobol85DefinitionNode.class, 
			new Token[] { 
					DEPENDING
			}, 
			new Token[] { 
					RULE_OPTIONAL,
					ON 
			},
			
			new Token[] { 
					LITERAL_STRING 
			}), 
	
	/**
	 * VARYING is the only row without a leading rule marker; the FROM and DEPENDING parts are the
	 * entries declared just above, each behind RULE_OPTIONAL.
	 */
	DEFINE_RECORD_CLAUSE_FORMAT_2(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					IS }, 
			
			new Token[] { 
					VARYING }, 
			
			new Token[] { 
					RULE_OPTIONAL,
					IN}, 
			
			new Token[] { 
					RULE_OPTIONAL,
					SIZE
			},
			
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_RECORD_CLAUSE_FORMAT_2_FROM
			},
			
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_RECORD_CLAUSE_FORMAT_2_DEPENDING }),
	
	/**
	 * Starts with RECORD, like DEFINE_RECORD_CLAUSE, and is reused together with
	 * DEFINE_RECORDS_ARE_CLAUSE in both DEFINE_LABEL_RECORDS_CLAUSE and DEFINE_DATA_RECORD_CLAUSE.
	 */
	DEFINE_RECORD_IS_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RECORD }, 
			new Token[] { 
					RULE_OPTIONAL, 
					IS }),
	
	DEFINE_RECORDS_ARE_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RECORDS }, 
			new Token[] { 
					RULE_OPTIONAL, 
					ARE }),
	
	/**
	 * DEFINE_REPORT_CLAUSE adds no keyword of its own, so the REPORT or REPORTS token in this
	 * entry and the next is what opens that clause.
	 */
	DEFINE_REPORT_IS_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					REPORT }, 
			new Token[] { 
					RULE_OPTIONAL, 
					IS }),
	
	DEFINE_REPORTS_ARE_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					REPORTS }, 
			new Token[] { 
					RULE_OPTIONAL, 
					ARE }),

	
	/**
	 * The three LINAGE sub-entries each end in an unmarked LITERAL_STRING row; the top and bottom
	 * forms have identical LINES and AT rows, so only FOOTING, TOP or BOTTOM tells the three
	 * apart.
	 */
	DEFINE_LINAGE_CLAUSE_FOOTING(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					WITH }, 
			new Token[] { 
					FOOTING }, 
			new Token[] { 
					RULE_OPTIONAL,
					AT }, 
			new Token[] { 
					LITERAL_STRING }),
	
	DEFINE_LINAGE_CLAUSE_LINES_TOP(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					LINES }, 
			new Token[] { 
					RULE_OPTIONAL,
					AT }, 
			new Token[] { 
					TOP }, 
			new Token[] { 
					LITERAL_STRING }),
	
	DEFINE_LINAGE_CLAUSE_LINES_BOTTOM(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_OPTIONAL,
					LINES }, 
			new Token[] { 
					RULE_OPTIONAL,
					AT }, 
			new Token[] { 
					BOTTOM }, 
			new Token[] { 
					LITERAL_STRING }),
	
	/**
	 * DEFINE_DATA_EXTERNAL_CLAUSE further down has the same first two rows but no AS-or-BY row.
	 */
	DEFINE_EXTERNAL_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					EXTERNAL }, 
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_EXTERNAL_CLAUSE_AS_OR_BY} ),
	
	DEFINE_GLOBAL_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					GLOBAL } ),
	
	/**
	 * The third row groups a LITERAL_STRING with TO under one RULE_OPTIONAL, ahead of the required
	 * LITERAL_STRING of the fourth row; DEFINE_DATA_OCCURES_CLAUSE uses the same shape for its
	 * count.
	 */
	DEFINE_BLOCK_CONTAINS_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					BLOCK }, 
			new Token[] {
					RULE_OPTIONAL,
					CONTAINS }, 
			new Token[] { 
					RULE_OPTIONAL,
					LITERAL_STRING,
					TO }, 
			new Token[] { 
					LITERAL_STRING }, 
			new Token[] { 
					RULE_CHOICE, 
					RECORDS,
					CHARACTERS } ),
	
	DEFINE_RECORD_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RECORD }, 
			new Token[] { 
					RULE_CHOICE, 
					DEFINE_RECORD_CLAUSE_FORMAT_1,
					DEFINE_RECORD_CLAUSE_FORMAT_2 } ),

	/**
	 * The middle row reuses the RECORD IS and RECORDS ARE entries, so LABEL comes before RECORD or
	 * RECORDS and then STANDARD, OMITTED or a LITERAL_STRING.
	 */
	DEFINE_LABEL_RECORDS_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					LABEL }, 
			new Token[] { 
					RULE_CHOICE, 
					DEFINE_RECORD_IS_CLAUSE, 
					DEFINE_RECORDS_ARE_CLAUSE }, 
			new Token[] { 
					RULE_CHOICE, 
					STANDARD, 
					OMITTED, 
					LITERAL_STRING }),
	
	/**
	 * Every token sits in one row with no rule marker, so IS is listed as required here, unlike
	 * the optional IS rows of the neighbouring clauses.
	 */
	DEFINE_VALUE_OF_CLAUSE(Cobol85DefinitionNode.class, new Token[][]
		{ {
			VALUE, 
			OF, 
			LITERAL_STRING, 
			IS, 
			LITERAL_STRING } } ),
	
	DEFINE_DATA_RECORD_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					DATA }, 
			new Token[] {
					RULE_CHOICE, 
					DEFINE_RECORD_IS_CLAUSE, 
					DEFINE_RECORDS_ARE_CLAUSE},
			new Token[] {
					LITERAL_STRING}),
	
	/**
	 * Of seven rows only LINAGE and the LITERAL_STRING row carry no marker; the footing, top and
	 * bottom parts follow in that fixed row order.
	 */
	DEFINE_LINAGE_CLAUSE(Cobol85DefinitionNode.class,
			new Token[] { 
					LINAGE }, 
			new Token[] { 
					RULE_OPTIONAL,
					IS }, 
			new Token[] { 
					LITERAL_STRING }, 
			new Token[] { 
					RULE_OPTIONAL,
					LINES }, 
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_LINAGE_CLAUSE_FOOTING }, 
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_LINAGE_CLAUSE_LINES_TOP }, 
			new Token[] { 
					RULE_OPTIONAL,
					DEFINE_LINAGE_CLAUSE_LINES_BOTTOM }),
	
	DEFINE_CODE_SET_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					CODE_SET }, 
			new Token[] {
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					LITERAL_STRING }),

	DEFINE_REPORT_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					DEFINE_REPORT_IS_CLAUSE, 
					DEFINE_REPORTS_ARE_CLAUSE }, 
			new Token[] { 
					LITERAL_STRING } ),
	
	DEFINE_RECORDING_MODE_CLAUSE(Cobol85DefinitionNode.class,
			new Token[] { 
					RECORDING }, 
			new Token[] { 
					RULE_OPTIONAL,
					MODE }, 
			new Token[] {
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					LITERAL_STRING }),
	
	/**
	 * A RULE_CHOICE over eleven file description clauses, which DEFINE_FD_DESCRIPTION_ENTRY
	 * repeats under RULE_ANY; a new file clause is added by listing its entry here, below the
	 * entry's own declaration.
	 */
	DEFINE_FD_DESCRIPTION_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[][] {{
				RULE_CHOICE,
				DEFINE_EXTERNAL_CLAUSE,
				DEFINE_GLOBAL_CLAUSE,				
				DEFINE_BLOCK_CONTAINS_CLAUSE,
				DEFINE_RECORD_CLAUSE,
				DEFINE_LABEL_RECORDS_CLAUSE,
				DEFINE_VALUE_OF_CLAUSE,
				DEFINE_DATA_RECORD_CLAUSE,
				DEFINE_LINAGE_CLAUSE,
				DEFINE_CODE_SET_CLAUSE,
				DEFINE_REPORT_CLAUSE,
				DEFINE_RECORDING_MODE_CLAUSE } } ),
	
	/**
	 * VALUE and VALUES are split into two entries, each with its own optional IS or ARE, so that
	 * DEFINE_DATA_VALUE_CLAUSE can list them in one RULE_CHOICE row.
	 */
	DEFINE_DATA_VALUE_CLAUSE_VALUE_FORMAT_1(Cobol85DefinitionNode.class, 
			new Token[] { VALUE }, 
			new Token[] { RULE_OPTIONAL, IS }),
	
	DEFINE_DATA_VALUE_CLAUSE_VALUE_FORMAT_2(Cobol85DefinitionNode.class, 
			new Token[] { VALUES }, 
			new Token[] { RULE_OPTIONAL, ARE }),
	
	DEFINE_DATA_VALUE_CLAUSE_THROUGH(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					THROUGH, 
					THRU }, 
			new Token[] { 
					LITERAL_STRING }),

	
	DEFINE_DATA_USAGE_CLAUSE_USAGE(Cobol85DefinitionNode.class, 
			new Token[] { USAGE }, 
			new Token[] { RULE_OPTIONAL, IS }),

	/**
	 * This and the next two entries appear only in DEFINE_DATA_OCCURES_CLAUSE, KEY IS behind
	 * RULE_ANY and the other two behind RULE_OPTIONAL.
	 */
	DEFINE_DATA_OCCURES_CLAUSE_DEPENDING(Cobol85DefinitionNode.class, 
			new Token[] { DEPENDING }, 
			new Token[] { RULE_OPTIONAL, ON }, 
			new Token[] { LITERAL_STRING }),
	
	DEFINE_DATA_OCCURES_CLAUSE_KEY_IS(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					ASCENDING, 
					DESCENDING }, 
			new Token[] { 
					RULE_OPTIONAL, 
					KEY }, 
			new Token[] { 
					RULE_OPTIONAL, 
					IS }, 
			new Token[] { 
					LITERAL_STRING }
	),
	
	DEFINE_DATA_OCCURES_CLAUSE_INDEXED(Cobol85DefinitionNode.class, 
			new Token[] { INDEXED }, 
			new Token[] { RULE_OPTIONAL, BY }, 
			new Token[] { LITERAL_STRING }),
	
	/**
	 * Six punctuation tokens in one RULE_CHOICE row, offered as a picture type beside integers and
	 * words.
	 */
	DEFINE_DATA_PICTURE_CLAUSE_PUNCTUATION(Cobol85DefinitionNode.class, new Token[][] { {
			RULE_CHOICE, 
			PUNCT_DOLLARCHAR, 
			PUNCT_SLASH, 
			PUNCT_COMMA, 
			PUNCT_COLON, 
			PUNCT_PLUS, 
			PUNCT_MINUS } }),
	
	/**
	 * Gives a lone LITERAL_STRING an entry of its own, which
	 * DEFINE_DATA_PICTURE_CLAUSE_STRING_TYPE lists beside DEFINE_INTEGER_CONSTANT and the
	 * punctuation entry.
	 */
	DEFINE_COBOL_WORD(Cobol85DefinitionNode.class, new Token[][] { {
			LITERAL_STRING } }),

	DEFINE_DATA_PICTURE_CLAUSE_STRING_TYPE(Cobol85DefinitionNode.class, new Token[][] { {
			RULE_CHOICE,
			DEFINE_INTEGER_CONSTANT,
			DEFINE_COBOL_WORD,
			DEFINE_DATA_PICTURE_CLAUSE_PUNCTUATION } }),

	DEFINE_DATA_PICTURE_CLAUSE_STRING_CARDINALITY(Cobol85DefinitionNode.class, new Token[][] { {
			PUNCT_L_PARENTHESES,
			DEFINE_INTEGER_CONSTANT,
			PUNCT_R_PARENTHESES } }),

	/**
	 * One picture piece is a type from DEFINE_DATA_PICTURE_CLAUSE_STRING_TYPE plus an optional
	 * parenthesised integer constant; DEFINE_DATA_PICTURE_CLAUSE repeats the piece under RULE_ANY,
	 * so a picture is written as a run of such pieces.
	 */
	DEFINE_DATA_PICTURE_CLAUSE_STRING(Cobol85DefinitionNode.class, 
			new Token[] { DEFINE_DATA_PICTURE_CLAUSE_STRING_TYPE }, 
			new Token[] { RULE_OPTIONAL, DEFINE_DATA_PICTURE_CLAUSE_STRING_CARDINALITY }),
	
	DEFINE_DATA_PICTURE_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { RULE_CHOICE, PICTURE, PIC}, 
			new Token[] { RULE_OPTIONAL, IS }, 
			new Token[] { RULE_ANY, DEFINE_DATA_PICTURE_CLAUSE_STRING }),
	
	DEFINE_DATA_VALUE_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					DEFINE_DATA_VALUE_CLAUSE_VALUE_FORMAT_1,
					DEFINE_DATA_VALUE_CLAUSE_VALUE_FORMAT_2 }, 
			new Token[] {
					RULE_OPTIONAL,
					DEFINE_DATA_VALUE_CLAUSE_THROUGH}),
	
	/**
	 * The first row stacks two RULE_OPTIONAL markers, one before USAGE and one before IS, in a
	 * single row; the second row is a RULE_CHOICE over fifteen usage keywords.
	 */
	DEFINE_DATA_USAGE_CLAUSE(Cobol85DefinitionNode.class,
			new Token[] {
					RULE_OPTIONAL, 
					USAGE,
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					RULE_CHOICE, 
					COMP, 
					COMP_1, 
					COMP_2, 
					COMP_3,
					COMP_4, 
					COMPUTATIONAL, 
					COMPUTATIONAL_1, 
					COMPUTATIONAL_2, 
					COMPUTATIONAL_3,
					COMPUTATIONAL_4,
					DISPLAY,
					DISPLAY_1,
					INDEX,
					PACKED_DECIMAL,
					POINTER }),
	
	DEFINE_DATA_REDEFINES_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			REDEFINES,
			LITERAL_STRING } } ),
	
	DEFINE_DATA_EXTERNAL_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					RULE_OPTIONAL, 
					IS }, 
			new Token[] { 
					EXTERNAL } ),
	
	
	DEFINE_DATA_GLOBAL_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					RULE_OPTIONAL, 
					IS }, 
			new Token[] { 
					GLOBAL } ),

	DEFINE_DATA_SIGN_CLAUSE(Cobol85DefinitionNode.class,
			new Token[] {
					RULE_OPTIONAL },
			new Token[] {
					RULE_OPTIONAL, 
					SIGN,
					RULE_OPTIONAL,
					IS }, 
			new Token[] {
					RULE_CHOICE, 
					LEADING,
					TRAILING }, 
			new Token[] {
					RULE_OPTIONAL,
					SEPARATE,
					RULE_OPTIONAL,
					CHARACTER }),
	
	DEFINE_DATA_OCCURES_CLAUSE(Cobol85DefinitionNode.class,
			new Token[] {
					OCCURS },
			new Token[] {
					RULE_OPTIONAL, 
					LITERAL_STRING,
					TO },
			new Token[] {
					LITERAL_STRING },
			new Token[] {
					RULE_OPTIONAL, 
					TIMES },
			new Token[] {
					RULE_OPTIONAL, 
					DEFINE_DATA_OCCURES_CLAUSE_DEPENDING },
			new Token[] {
					RULE_ANY, 
					DEFINE_DATA_OCCURES_CLAUSE_KEY_IS },
			new Token[] {
					RULE_OPTIONAL, 
					DEFINE_DATA_OCCURES_CLAUSE_INDEXED }),
	
	/**
	 * The second row puts RULE_OPTIONAL and RULE_CHOICE together in front of LEFT and RIGHT, so
	 * both markers apply to one row.
	 */
	DEFINE_DATA_SYNCHRONIZED_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					SYNCHRONIZED, 
					SYNC }, 
			new Token[] {
					RULE_OPTIONAL,
					RULE_CHOICE,
					LEFT,
					RIGHT}),	
	
	DEFINE_DATA_JUSTIFIED_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					JUSTIFIED, 
					JUST }, 
			new Token[] {
					RULE_OPTIONAL,
					RIGHT}),	
	
	DEFINE_DATA_BLANK_WHEN_ZERO_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] { BLANK }, 
			new Token[] {
					RULE_OPTIONAL, 
					WHEN }, 
			new Token[] {
					RULE_CHOICE, 
					ZERO,
					ZEROS,
					ZEROES }),
	
	DEFINE_DATA_DESCRIPTION_CONDITION_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			LEVEL_NUMBER} } ),
	
	DEFINE_DATA_DESCRIPTION_RENAME_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			LEVEL_NUMBER} } ),

	
	/**
	 * A RULE_CHOICE over eleven data clauses, repeated under RULE_ANY by the level-number and
	 * level 77 entries.
	 */
	DEFINE_DATA_DESCRIPTION_ENTRY_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			RULE_CHOICE, 					   
			DEFINE_DATA_PICTURE_CLAUSE,
			DEFINE_DATA_VALUE_CLAUSE,
			DEFINE_DATA_USAGE_CLAUSE,
			DEFINE_DATA_REDEFINES_CLAUSE,
			DEFINE_DATA_EXTERNAL_CLAUSE,
			DEFINE_DATA_GLOBAL_CLAUSE,
			DEFINE_DATA_SIGN_CLAUSE,
			DEFINE_DATA_OCCURES_CLAUSE,
			DEFINE_DATA_SYNCHRONIZED_CLAUSE,
			DEFINE_DATA_JUSTIFIED_CLAUSE,
			DEFINE_DATA_BLANK_WHEN_ZERO_CLAUSE
			} } ),

	
	/**
	 * A LEVEL_NUMBER, then a data name as LITERAL_STRING or FILLER, then any number of entry
	 * clauses; the level 77 entry below has the same tail but a fixed LITERAL_STRING name with no
	 * FILLER option.
	 */
	DEFINE_DATA_DESCRIPTION_LEVEL_NUMBER_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					LEVEL_NUMBER }, 
			new Token[] {
					RULE_CHOICE, 
					LITERAL_STRING,
					FILLER },
			new Token[] {
					RULE_ANY, 
					DEFINE_DATA_DESCRIPTION_ENTRY_CLAUSE } ),
	
	DEFINE_DATA_DESCRIPTION_LEVEL_66_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			LEVEL_66,
			LITERAL_STRING,
			DEFINE_DATA_DESCRIPTION_RENAME_CLAUSE} } ),
	
	DEFINE_DATA_DESCRIPTION_LEVEL_77_CLAUSE(Cobol85DefinitionNode.class, 
			new Token[] {
					LEVEL_77,
					LITERAL_STRING},
			new Token[] {
					RULE_ANY, 
					DEFINE_DATA_DESCRIPTION_ENTRY_CLAUSE } ),
	
	DEFINE_DATA_DESCRIPTION_LEVEL_88_CLAUSE(Cobol85DefinitionNode.class, new Token[][] { {
			LEVEL_88,
			LITERAL_STRING,
			DEFINE_DATA_DESCRIPTION_CONDITION_CLAUSE} } ),
	
	
	/**
	 * Four level forms in one RULE_CHOICE row followed by the period that ends each data item.
	 */
	DEFINE_DATA_DESCRIPTION_ENTRY(Cobol85DefinitionNode.class,
				new Token[] { 
						RULE_CHOICE, 
						DEFINE_DATA_DESCRIPTION_LEVEL_NUMBER_CLAUSE,
						DEFINE_DATA_DESCRIPTION_LEVEL_66_CLAUSE,
						DEFINE_DATA_DESCRIPTION_LEVEL_77_CLAUSE,
						DEFINE_DATA_DESCRIPTION_LEVEL_88_CLAUSE}, 
				new Token[] { PUNCT_PERIOD }),
	
	/**
	 * FD or SD, a file name, any number of file description clauses and a closing period; each
	 * file section paragraph starts with exactly one such entry before its data entries.
	 */
	DEFINE_FD_DESCRIPTION_ENTRY(Cobol85DefinitionNode.class,
			new Token[] { 
					RULE_CHOICE,
					FD,
					SD	
			}, 
			new Token[] { 
					LITERAL_STRING 
			}, 
			new Token[] { 
					RULE_ANY,
					DEFINE_FD_DESCRIPTION_CLAUSE 
				}, 
			new Token[] {
					PUNCT_PERIOD 
			}),
	
	DEFINE_FILE_SECTION_DESCRIPTION_PARAGRAPH(Cobol85DefinitionNode.class, 
			new Token[] { 
					DEFINE_FD_DESCRIPTION_ENTRY }, 
			new Token[] { 
					RULE_ANY, 
					DEFINE_DATA_DESCRIPTION_ENTRY }),
	
	/**
	 * After the FILE SECTION header, any number of paragraphs, each an FD or SD entry followed by
	 * its data description entries.
	 */
	DEFINE_FILE_SECTION_PARAGRAPH(Cobol85DefinitionNode.class, 
			new Token[] { 
					FILE,
					SECTION,
					PUNCT_PERIOD }, 
			new Token[] { 
					RULE_ANY,
					DEFINE_FILE_SECTION_DESCRIPTION_PARAGRAPH }),
	
	/**
	 * Working-storage, report and linkage sections give their bodies as DEFINE_EXCLUDE_PARAGRAPH
	 * under RULE_ANY rather than the data description entries the file section uses.
	 */
	DEFINE_WORKING_STORAGE_SECTION_PARAGRAPH(Cobol85DefinitionNode.class, 
			new Token[] { 
					WORKING_STORAGE,
					SECTION,
					PUNCT_PERIOD }, 
			new Token[] { 
					RULE_ANY, 
					DEFINE_EXCLUDE_PARAGRAPH }),
	
	DEFINE_REPORT_SECTION_PARAGRAPH(Cobol85DefinitionNode.class, 
			new Token[] { 
					REPORT,
					SECTION,
					PUNCT_PERIOD }, 
			new Token[] { 
					RULE_ANY, 
					DEFINE_EXCLUDE_PARAGRAPH }),

	DEFINE_LINKAGE_SECTION_PARAGRAPH(Cobol85DefinitionNode.class, 
			new Token[] { 
					LINKAGE,
					SECTION,
					PUNCT_PERIOD }, 
			new Token[] { 
					RULE_ANY, 
					DEFINE_EXCLUDE_PARAGRAPH }),
	
	/**
	 * ID and IDENTIFICATION are offered as one choice; the program-id and exclude paragraphs
	 * follow as required rows with no marker.
	 */
	DEFINE_IDENTIFICATION_DIVISION(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_CHOICE, 
					ID, 
					IDENTIFICATION}, 
			new Token[] { 
					DIVISION, 
					PUNCT_PERIOD }, 
			new Token[] { 
					DEFINE_PROGRAM_ID_PARAGRAPH }, 
			new Token[] { 
					DEFINE_EXCLUDE_PARAGRAPH }),
	
	DEFINE_ENVIRONMENT_DIVISION(Cobol85DefinitionNode.class, 
			new Token[] { 
					ENVIRONMENT, 
					DIVISION, 
					PUNCT_PERIOD }, 
			new Token[] { 
					DEFINE_EXCLUDE_PARAGRAPH }),
	
	
	/**
	 * Uses DataDivisionNode as its node class; the file, working-storage and linkage sections
	 * follow in that fixed row order, each behind RULE_OPTIONAL.
	 */
	DEFINE_DATA_DIVISION(DataDivisionNode.class, 
			new Token[] { 
					DATA, 
					DIVISION, 
					PUNCT_PERIOD }, 
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_FILE_SECTION_PARAGRAPH },
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_WORKING_STORAGE_SECTION_PARAGRAPH }, 
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_LINKAGE_SECTION_PARAGRAPH }),
	
	DEFINE_PROCEDURE_DIVISION(Cobol85DefinitionNode.class, 
			new Token[] { 
					PROCEDURE, 
					DIVISION, 
					PUNCT_PERIOD }, 
			new Token[] { 
					DEFINE_EXCLUDE_PARAGRAPH }),

	/**
	 * The root entry, placed last because it names all four divisions; DEFINE_DATA_DIVISION is its
	 * only row without RULE_OPTIONAL.
	 */
	COBOL85(Cobol85DefinitionNode.class, 
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_IDENTIFICATION_DIVISION }, 
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_ENVIRONMENT_DIVISION }, 
			new Token[] { DEFINE_DATA_DIVISION },
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_PROCEDURE_DIVISION }, 
			new Token[] { 
					RULE_OPTIONAL, 
					DEFINE_STOP_RUN_PARAGRAPH }),
	
	/**
	 * The lone semicolon closes the constant list, which Java requires before the fields and
	 * constructors that follow.
	 */
	;

	/**
	 * Holds the rows exactly as the varargs array was passed in; getTokens returns this same
	 * array.
	 */
	private Token[][] tokens;
	private Class<? extends Cobol85DefinitionNode> nodeClz;

	/**
	 * Stores both arguments as given, with no check on either.
	 */
	Cobol85DefinitionToken(Class<? extends Cobol85DefinitionNode> nodeClz, Token[]... tokens) {
		this.tokens = tokens;
		this.nodeClz = nodeClz;
	}

	/**
	 * Leaves nodeClz null, so getNodeClass returns null for an entry built this way.
	 */
	Cobol85DefinitionToken(Token[]... tokens) {
		this.tokens = tokens;
	}

	@Override
	public TokenType getType() {
		// Every constant reports DEFINITION, whatever its node class.
		return TokenType.DEFINITION;
	}

	@Override
	public Token[][] getTokens() {
		// Returns the stored array itself, so a change a caller makes to a row is seen by every
		// later user of this constant.
		return tokens;
	}

	@Override
	public Class<? extends Cobol85DefinitionNode> getNodeClass() {
		return nodeClz;
	}
}
