package com.solmetro.gd.cordova.plugins.database;

import android.database.Cursor;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;
import com.solmetro.gd.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Default implementation of DBHelper interface for use with GD DB
 *
 */
public class GDDBHelper implements DBHelper {

    /**
     * Assigned only in the constructor. Every method delegates to this handle, so after close()
     * the helper keeps pointing at the closed database.
     */
    private SQLiteDatabase database;

    /**
     * Private constructor
     *
     * @param sqlDatabase instance of SQLiteDatabase
     */
    private GDDBHelper(SQLiteDatabase sqlDatabase) {
        this.database = sqlDatabase;
    }

    @Override
    public boolean inTransaction() {
        return database.inTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public Cursor rawQuery(String sqlQuery, String[] queryArgument) {
        return database.rawQuery(sqlQuery, queryArgument);
    }

    @Override
    public long executeInsert(String sqlQuery, JSONArray queryArgument) throws JSONException {
        // A fresh statement is compiled on each call, and the JSON arguments are bound to it by
        // position. It is closed once run.
        SQLiteStatement statement = prepareSQLStatement(sqlQuery, queryArgument);
        try {
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    @Override
    public int executeUpdateDelete(String sqlQuery, JSONArray queryArgument) throws JSONException {
        SQLiteStatement statement = prepareSQLStatement(sqlQuery, queryArgument);
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * Prepare SQL statement with arguments
     *
     * @param sqlQuery      - SQL query to execute
     * @param queryArgument - query arguments
     * @return SQLiteStatement compiled and bind statement
     * @throws JSONException if something wrong with JSON query
     */
    private SQLiteStatement prepareSQLStatement(String sqlQuery, JSONArray queryArgument) throws JSONException {
        SQLiteStatement statement = database.compileStatement(sqlQuery);
        return bindParameters(statement, queryArgument);
    }

    /**
     * Bind SQL parameters from JSON
     *
     * @param sqLiteStatement sql query compiled statement
     * @param queryArguments  - query params from JSON
     * @throws JSONException if something wrong with JSON query
     */
    private SQLiteStatement bindParameters(SQLiteStatement sqLiteStatement, JSONArray queryArguments) throws JSONException {
        // A null array binds nothing, so the statement runs with no bound parameters.
        if (queryArguments != null) {
            for (int i = 0; i < queryArguments.length(); i++) {
                // Float and Double are checked before the general Number case because getLong
                // would truncate them: 2.5 would bind as 2.
                if (queryArguments.get(i) instanceof Float || queryArguments.get(i) instanceof Double) {
                    // SQLite placeholders are numbered from 1, so JSON element i binds to
                    // placeholder i + 1.
                    sqLiteStatement.bindDouble(i + 1, queryArguments.getDouble(i));
                } else if (queryArguments.get(i) instanceof Number) {
                    sqLiteStatement.bindLong(i + 1, queryArguments.getLong(i));
                } else if (queryArguments.isNull(i)) {
                    sqLiteStatement.bindNull(i + 1);
                } else {
                    // Everything else, such as booleans and strings, binds as its string form, so
                    // true binds as "true".
                    sqLiteStatement.bindString(i + 1, queryArguments.getString(i));
                }
            }
        }
        return sqLiteStatement;
    }

    /**
     * Creator class for GDDBHelper objects
     */
    public static class GDDBHelperCreator {
        /**
         * @param dbFullPath full path to the db
         * @return a new DBHelper instance
         */
        public DBHelper createGDDBHelper(String dbFullPath) {
            // Any exception from opening the file propagates to the caller.
            return new GDDBHelper(openOrCreateDatabase(dbFullPath));
        }

        /**
         * Opens the database at the given path, creating it if needed
         */
        public SQLiteDatabase openOrCreateDatabase(String dbFullPath) {
            return SQLiteDatabase.openOrCreateDatabase(dbFullPath, null);
        }
    }
}
