/*
 * Declares checks of a rule set string against column metadata: one check takes DMMetaColumn lists
 * and the other takes StreamMetaColumn lists. Failures surface as DMTransformerException.
 */
package com.lanmeren.trinity.dao;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.trinity.streamjob.core.StreamMetaColumn;

import java.util.List;

public interface ITransRule {
	
	public void testRule(String ruleSet, List<DMMetaColumn> metaColumns) throws DMTransformerException ;
	
	public void testStreamJobRule(String ruleSet, List<StreamMetaColumn> metaColumns) throws DMTransformerException;
}
