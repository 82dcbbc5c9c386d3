package com.solmetro.gd.cordova.plugins.database;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Interface for database operations.
 *
 */
public interface DBHelper {
    /**
     * Get the status if there is transaction pending
     */
    boolean inTransaction();

    /**
     * Ends current transaction
     */
    void endTransaction();

    /**
     * Start the database transaction
     */
    void beginTransaction();

    /**
     * Flag that current transaction is successfull
     */
    void setTransactionSuccessful();

    /**
     * Driectly execute SQL statement with arguments
     *
     * @param sqlQuery      - SQL query to execute
     * @param queryArgument - query arguments
     * @return cursor with the query results
     */
    Cursor rawQuery(String sqlQuery, String[] queryArgument);

    /**
     * Executes insert query
     *
     * @param sqlQuery      - SQL query
     * @param queryArgument - arguments for query
     * @return last inserted ID or -1 if error occurred
     * @throws JSONException if something wrong with JSON query
     */
    long executeInsert(String sqlQuery, JSONArray queryArgument) throws JSONException;

    /**
     * Executes update or delete query
     *
     * @param sqlQuery      - SQL query
     * @param queryArgument - arguments for query
     * @return number of affected rows
     * @throws JSONException if something wrong with JSON query
     */
    int executeUpdateDelete(String sqlQuery, JSONArray queryArgument) throws JSONException;

    /**
     * Checks if DB wrapper is currently open
     *
     * @return true if open
     */
    boolean isOpen();

    /**
     * Close the database
     */
    void close();
}
