/*
 * Defines the SQL names and statements for a scores table that holds one integer score per level
 * id, plus the number of levels the table is seeded with.
 */
package com.rennenia.memory.db;

public interface HighScoresTable {
	
	// table
	public static final String TABLE_SCORES = "Scores";
			
	// columns
	public static final String COLUMN_SCORE_ID = "LevelID";
	public static final String COLUMN_SCORE_VALUE = "Score";
	
	// queries
	public static final String CREATE_TABLE_SCORES = "CREATE TABLE " + TABLE_SCORES + " ("
			+ COLUMN_SCORE_ID + " integer primary key, "
			+ COLUMN_SCORE_VALUE + " integer not null" +");";
	
	public static final String DELETE_SCORES = "DROP TABLE IF EXISTS " + TABLE_SCORES;
	
	public static final String SELECT_SCORES =  "SELECT " + COLUMN_SCORE_VALUE
			+ " FROM " + TABLE_SCORES;
	
	/**
	 * This INSERT is incomplete: callers append a row such as "(3, 0);" to get INSERT INTO Scores
	 * VALUES (3, 0);.
	 */
	public static final String ADD_SCORE =  "INSERT INTO " + TABLE_SCORES + " VALUES ";
	
	public static final String SELECT_SCORE_BY_ID =  "SELECT " + COLUMN_SCORE_VALUE + " FROM " + TABLE_SCORES
			+ " WHERE " + COLUMN_SCORE_ID + " = ?";

	int LEVELS_COUNT = 11;
}
