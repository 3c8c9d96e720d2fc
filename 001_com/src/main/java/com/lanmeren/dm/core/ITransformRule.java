package com.lanmeren.dm.core;

import com.lanmeren.dm.transformer.TRNodeObject;

import java.util.List;
import java.util.Map;

/**
 * A transform rule function (TRxxx): initialised with its argument texts, then applied to each
 * record.
 */
public interface ITransformRule {

	void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException;

	Object transform(IDMRecord record) throws DMTransformerException;

	boolean isAggregation();

	void setSecondPhase(boolean secondPhase);

	void uninitialize();

	/** The type of the rule's result. */
	default String getReturnType() {
		return "String";
	}

	/**
	 * True when there is no record, or when null values are kept (DMContext
	 * "TransformRuleKeepNull") and the record's value at the column is null.
	 */
	static boolean isRecordCulmnNull(int column, IDMRecord record) {
		if (record == null)
			return true;
		return Boolean.TRUE.equals(DMContext.get("TransformRuleKeepNull")) && column >= 0 && column < record.size()
				&& record.getDataObject(column) == null;
	}
}
