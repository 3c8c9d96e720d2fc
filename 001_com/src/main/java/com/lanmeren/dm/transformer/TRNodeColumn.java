/*
 * Leaf node of a rule expression that reads one column of the current record. Init resolves the
 * token's column name against the column metadata once and keeps the index and metadata. Each oper
 * call then reads that index from the given record and wraps the cell in a TRNodeObject.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeColumn extends TRNode
{
	/**
	 * Index of the source column found by DMRule.findColumn. It stays -1 until init succeeds, and
	 * init throws rather than leave it at -1.
	 */
	private int source_col = -1;
  private DMMetaColumn cmeta = null;
  public boolean bKeepNull = false;
	
	public TRNodeColumn()
	{
		nodeType = TYPE_COLUMN; // column node
	}
  
  public TRNodeColumn( boolean b )
  {
    nodeType = TYPE_COLUMN; // column node
    bKeepNull = b;
  }
	
	@Override
	public void init(Token s)
	{
	}
	
	@Override
	public void init( int column, Token s, List<DMMetaColumn> columnMeta, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> map ) throws DMTransformerException
	{
		this.column = column;
		mapVariable = map;
		source_col = DMRule.findColumn( columnMeta, s.getRuletext() );
		if( source_col == -1 )
		{
			String msg = Messages.getString("Error.Transform.ExpressionInitial",nodeName, (column+1),"cannot find the column name '" + s + "' in meta-column" );
			throw new DMTransformerException( msg );
		}
    cmeta = DMRule.getColumnMeta( columnMeta , s.getRuletext() );
	}
	
	@Override
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
    // binary column: read raw bytes
    if( cmeta.getType() == 8 )
    {
      // For this metadata type the raw bytes are wrapped unchanged, and unlike the other branch a
      // null is never replaced.
      byte[] b = record.getDataBytes( source_col );
      return new TRNodeObject( b,bKeepNull );
    }
    else
    {
		  Object value = record.getData( source_col );
      // Unless bKeepNull is set, a null cell becomes "", so downstream operators see an empty
      // string.
      if( !bKeepNull && value == null ) value = "";
      return new TRNodeObject( value,bKeepNull );
    }	
	}
	
}
