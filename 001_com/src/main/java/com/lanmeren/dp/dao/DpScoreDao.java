/*
 * Keeps a score tree in DpScore, with database nodes under "root", table nodes under their
 * database, and profile nodes under their table or database. Each node is created on first use
 * with weight 1 and limits of 60 and 80. Saving a profile score first makes sure its ancestors
 * exist. It then inserts the profile node, or, if the node already exists, writes a history row
 * built from it before overwriting its score, dimension and time.
 */
package com.lanmeren.dp.dao;

import com.lanmeren.common.Mapper;
import com.lanmeren.common.NameValue;
import com.lanmeren.dp.dto.DpScore;
import com.lanmeren.dp.dto.DpScoreHistory;

import java.util.Date;

import net.sf.zalbetec.Persist;

/**
 * @description About data profiler score.
 * 
 */
public class DpScoreDao {

	Persist persist;
	public static final double DEFAULT_LOWER_LIMIT = 60.0;
	public static final double DEFAULT_UPPER_LIMIT = 80.0;
	
	public DpScoreDao(Persist persist){
		this.persist = persist;
	}

	/**
	 * Save the profile score(profile) into DpScore table.
	 * Previous exist record will move into history table.
	 */
	public void saveProfileScore(String databaseUid, String tableUid, String profileUid, java.util.Date scoreTime, NameValue value) {
		String parentUid = null;
		// A null tableUid marks a database-level profile, which hangs directly under the database;
		// otherwise the table node is ensured under the database and becomes the parent.
		if(tableUid == null) // It's database profile
		{
			ensureDatabase(databaseUid, scoreTime);
			parentUid = databaseUid;
		}
		else    // It's table profile
		{
			ensureDatabase(databaseUid, scoreTime);
			ensureTable(tableUid, databaseUid, scoreTime);
			parentUid = tableUid;
		}
		DpScore score = getDpScore(profileUid);



		// didn't exist, set as default upper & lower limit, default weight
		if(score == null)
		{
			score = new DpScore();
			score.setScoreUid(profileUid);
			score.setWeight(1);
			score.setScoreType("P");
			score.setParentUid(parentUid);
			score.setLowerLimit(DEFAULT_LOWER_LIMIT);
			score.setUpperLimit(DEFAULT_UPPER_LIMIT);
			score.setDimension(value.name);
			// value.value must hold a Double, since the cast throws ClassCastException for any
			// other type.
			score.setScore((Double)value.value);
			score.setScoreTime(scoreTime);
			persist.insert(score);
		}
		else
		{
			DpScoreHistory sh = new DpScoreHistory();
			// A DpScoreHistory built from the stored row through Mapper.copyBean is inserted
			// before the live row changes; weight, limits and parent stay as stored.
			Mapper.copyBean(sh, score);
			persist.insert(sh);
			// exist, use existing upper & lower limit
			score.setDimension(value.name);
			score.setScore((Double)value.value);
			score.setScoreTime(scoreTime);
			persist.update(score);
		}
	}
	private void ensureDatabase(String databaseUid, Date scoreTime) {
		if( getDpScore(databaseUid) == null )
		{
			// Ancestor nodes are created without score or dimension; only their type, parent,
			// weight, limits and time are set.
			DpScore databaseScore = new DpScore();
			databaseScore.setScoreUid(databaseUid);
			databaseScore.setWeight(1);
			databaseScore.setScoreType("D");
			databaseScore.setParentUid("root");
			databaseScore.setLowerLimit(DEFAULT_LOWER_LIMIT);
			databaseScore.setUpperLimit(DEFAULT_UPPER_LIMIT);
			databaseScore.setScoreTime(scoreTime);
			persist.insert(databaseScore);
		}
	}
	private void ensureTable(String tableUid, String databaseUid, Date scoreTime) {
		if( getDpScore(tableUid) == null )
		{
			DpScore tableScore = new DpScore();
			tableScore.setScoreUid(tableUid);
			tableScore.setWeight(1);
			tableScore.setScoreType("T");
			tableScore.setParentUid(databaseUid);
			tableScore.setLowerLimit(DEFAULT_LOWER_LIMIT);
			tableScore.setUpperLimit(DEFAULT_UPPER_LIMIT);
			tableScore.setScoreTime(scoreTime);
			persist.insert(tableScore);
		}
	}
	
	/**
	 * Get score entry by ScoreUid.
	 */
	public DpScore getDpScore(String scoreUid)
	{
		// Looks up by primary key, where scoreUid holds a database, table or profile uid depending
		// on the node.
		return persist.readByPrimaryKey(DpScore.class, scoreUid);
	}
}
