/*
 * Keeps per-level scores in one SQLite database through a single shared helper. Creating the
 * database, or calling clearScores, drops and rebuilds the table and inserts LEVELS_COUNT rows
 * with ids 0 to LEVELS_COUNT-1 and score 0, so reads and updates expect those rows to exist.
 * getScore and getScores read values, and updateScore overwrites one row. Each of these three
 * closes the database it opened.
 */
package com.rennenia.memory.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Scores extends SQLiteOpenHelper implements HighScoresTable {

    public static final String DATABASE_NAME = "memorygame_db";
    public static final int DATABASE_VERSION = 1;

    private static Scores instance = null;

    /**
     * Builds the helper on the first call and returns the same one on later calls; it keeps the
     * application context so the helper does not hold on to the caller's Activity.
     */
    public static Scores getInstance(Context ctx) {
        if (instance != null) {
            return instance;
        }

        instance = new Scores(ctx.getApplicationContext());
        return instance;
    }

    private Scores(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets this sequence also act as a full reset; on a new database the DROP
        // IF EXISTS does nothing.
        db.execSQL(DELETE_SCORES);
        db.execSQL(CREATE_TABLE_SCORES);

        for (int i = 0; i < LEVELS_COUNT; i++) {
            db.execSQL(ADD_SCORE + "(" + i + ", 0);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void clearScores() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(DELETE_SCORES);
        database.execSQL(CREATE_TABLE_SCORES);

        for (int i = 0; i < LEVELS_COUNT; i++) {
            database.execSQL(ADD_SCORE + "(" + i + ", 0);");
        }
    }

    public int getScore(int level_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_SCORE_BY_ID, new String[]{String.valueOf(level_id)});

        int result = 0;
        if ( cursor != null ) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return result;
    }

    public int[] getScores() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_SCORES, new String[0]);

        int[] result = new int[LEVELS_COUNT];
        if (cursor != null) {
            // The array is resized to the actual row count, so its length can differ from
            // LEVELS_COUNT. Values come in whatever order SQLite returns the rows, since the query
            // has no ORDER BY.
            result = new int[cursor.getCount()];
            cursor.moveToFirst();

            for (int i = 0; i < result.length; i++) {
                if ( cursor.isAfterLast() ) {
                    break;
                }
                result[i] = cursor.getInt(0);
                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();
        return result;
    }

    public void updateScore(int level_id, int new_score) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put(COLUMN_SCORE_VALUE, new_score);
        db.update(TABLE_SCORES, val, COLUMN_SCORE_ID + " = ?", new String[]{String.valueOf(level_id)});
        db.close();
    }

}
