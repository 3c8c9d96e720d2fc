/*
 * Checks a transform rule string by parsing it. A parse failure whose message contains one of the
 * listed init-exception texts counts as a pass; any other failure reaches the caller as a
 * DMTransformerException.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.trinity.dao.ITransRule;
import com.lanmeren.trinity.streamjob.core.StreamMetaColumn;
import com.lanmeren.trinity.streamjob.transformer.core.StreamJobTRParser;

import java.util.HashMap;
import java.util.List;

/**
 * ITransRule implementation 
 *
 */
public class TransRuleImpl implements ITransRule {

	@Override
	public void testRule(String trrule, List<DMMetaColumn> metaCol) throws DMTransformerException {
		try {
			// The parse is only used for its exceptions; its result is discarded.
			TRParserNew.parse(-1, trrule, metaCol, null, null, new HashMap<>());
		} catch (DMTransformerException tex) {
			// A null message is turned into an empty string so that the indexOf checks cannot
			// throw.
			String msg = tex.getMessage() == null ? "" : tex.getMessage();
			if (msg.indexOf("Transform rule 'query' init exception: could not find the joiner reference name") != -1 ||
				msg.indexOf("Transform rule 'sproc' init exception: could not find the store procedure reference name") != -1 ||
				msg.indexOf("Transform rule 'join' init exception: could not find the joiner reference name") != -1 ||
				msg.indexOf("Transform rule 'lookup' init exception: lookup table pool is") != -1) {
				
				return;
			} else {
				throw tex;
			}			
		}
	}

	@Override
	public void testStreamJobRule(String trrule, List<StreamMetaColumn> metaCol) throws DMTransformerException {
		try {
			StreamJobTRParser.parse(-1, trrule, metaCol, null);
			
		} catch (Exception e) {
			String msg = e.getMessage() == null ? "" : e.getMessage();
			if (msg.indexOf("Transform rule 'query' init exception: could not find the joiner reference name") != -1 ||
				msg.indexOf("Transform rule 'sproc' init exception: could not find the store procedure reference name") != -1 ||
				msg.indexOf("Transform rule 'join' init exception: could not find the joiner reference name") != -1 ||
				msg.indexOf("Transform rule 'lookup' init exception: lookup table pool is") != -1 ||
				msg.indexOf("Transform rule 'ds") != -1 && msg.indexOf("init exception:") != -1) {
				
				return;
			} else {
				throw new DMTransformerException(e);
			}			
		}
	}

}
