package com.solmetro.gd.cordova.plugins.database;

import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.solmetro.gd.cordova.core.utils.GDFileUtils;
import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileSystemDelegate;
import com.solmetro.gd.database.sqlite.SQLiteException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents GD SQLite plugin. It handles all the supported operations
 */
public class GDSQLitePlugin extends GDBasePlugin {
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String INSERT = "insert";
    private static final String BEGIN = "begin";
    private static final String COMMIT = "commit";
    private static final String ROLLBACK = "rollback";
    private static final String EXECUTES = "executes";
    private static final String QUERY = "query";
    private static final String DB_NAME = "dbname";
    private static final int DEFAULT_INSERT_ID = -1;

    // all open db is saved here
    private final Map<String, DBHelper> openedDBs = new HashMap<String, DBHelper>();

    private GDDBHelper.GDDBHelperCreator dbCreator = new GDDBHelper.GDDBHelperCreator();

    protected GDFileSystemDelegate gdFileSystem = new GDFileSystemDelegate();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // An unknown action makes getMethodForName throw, and the exception is reported through
        // handleException like any other failure.
        try {
            final GDSQLitePlugin.SupportMethods method = SupportMethods.getMethodForName(action);
            switch (method) {
                case OPEN_METHOD:
                    handleOpenMethod(args, callbackContext);
                    break;
                case CLOSE_METHOD:
                    handleCloseMethod(args, callbackContext);
                    break;
                case DELETE_METHOD:
                    handleDeleteMethod(args, callbackContext);
                    break;
                case BACKGROUND_EXECUTE_SQL_BATCH_METHOD:
                    handleBackGroundExecuteSqBatchMethod(args, callbackContext);
                    break;
                default:
                    // never get here
                    break;
            }
        } catch (Throwable error) {
            return super.handleException(error, callbackContext);
        }
        // Returns true as soon as dispatch is done. The batch action replies later from a pool
        // thread.
        return true;
    }

    /**
     * Deletes a DB and sends a result to callback
     *
     * @param args            - action args
     * @param callbackContext - callback
     * @throws JSONException if something wrong
     */
    private void handleDeleteMethod(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The map key is the name or path exactly as passed, while the file is resolved through
        // getRealPath. The entry is closed and dropped only after the file is deleted.
        String dbPath = extractDBPathFromArguments((JSONObject) args.get(0));
        File file = gdFileSystem.createFile(GDFileUtils.getRealPath(dbPath, cordova));
        if (file.exists()) {
            if (file.delete()) {
                synchronized (openedDBs) {
                    if (openedDBs.containsKey(dbPath)) {
                        openedDBs.remove(dbPath).close();
                    }
                }
                callbackContext.success("DB deleted");
            } else {
                callbackContext.error("DB delete failed");
            }
        } else {
            callbackContext.error("DB doesn't exist");
        }

    }

    /**
     * Handles back ground execution of SQL batch
     *
     * @param args            - arguments
     * @param callbackContext - callback params to send result back
     */
    private void handleBackGroundExecuteSqBatchMethod(final JSONArray args, final CallbackContext callbackContext) {
        // Runs off the calling thread. Results come back only through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                backGroundExecuteSqBatchMethod(args, callbackContext);
            }
        });

    }

    /**
     * Executes internal implementation of SQL batch execution
     *
     * @param args            - arguments
     * @param callbackContext - callback params to send result back
     */
    private void backGroundExecuteSqBatchMethod(JSONArray args, CallbackContext callbackContext) {
        DBHelper database = null;
        try {
            boolean transactionFailed = false;
            JSONObject options = args.getJSONObject(0);
            JSONArray executes = (JSONArray) options.get(EXECUTES);
            JSONObject dbargs = (JSONObject) options.get("dbargs");
            // An unknown or missing dbname gives null here. Every item then gets a "Not existing
            // DB" error with qid -1, and the call still reports success.
            database = extractDatabaseObjectFromDbArgs(dbargs);
            JSONArray results = new JSONArray();
            // The whole batch shares one transaction, begun only if none is already active.
            beginTransaction(database);
            for (int i = 0; i < executes.length(); i++) {
                JSONObject res = handleOneSqlFromBatch((JSONObject) executes.get(i), database);
                results.put(res);
            }
            if (!transactionFailed) {
                transactionSuccesfull(database);
            }
            // Success is sent even when some items failed, because per-item errors are carried
            // inside results.
            callbackContext.success(results);
        } catch (JSONException e) {
            callbackContext.error("Malformed params");
        } catch (Exception e) {
            callbackContext.error("SQL Error !!!");
        } finally {
            // Runs on every path, including JSON errors, so no transaction is left open on the
            // database. It does nothing when database is null or nothing is active.
            endTransaction(database);
        }
    }

    /**
     * Extracting DBHelper object from JSON arguments
     *
     * @param dbargs JSONObject with name of DB
     * @return DBHelper based on name or null
     */
    private DBHelper extractDatabaseObjectFromDbArgs(JSONObject dbargs) {
        try {
            DBHelper database = null;
            if (dbargs.has(DB_NAME)) {
                String dbPath = (String) dbargs.get(DB_NAME);
                // Reads openedDBs under its lock, as open, close and delete do.
                synchronized (openedDBs) {
                    if (this.openedDBs.containsKey(dbPath)) {
                        database = openedDBs.get(dbPath);
                    }
                }
            }
            return database;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Ends transaction for DB if there is transactions active
     *
     * @param database DBHelper
     */
    private void endTransaction(DBHelper database) {
        if (database != null) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Flag that batch execution is successful
     *
     * @param database DBHelper object
     */
    private void transactionSuccesfull(DBHelper database) {
        if (database != null) {
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
            }
        }
    }

    /**
     * Start transaction on DB if there is no active transaction
     *
     * @param database DBHelper object
     */
    private void beginTransaction(DBHelper database) {
        if (database != null) {
            if (!database.inTransaction()) {
                database.beginTransaction();
            }
        }
    }

    /**
     * Executes signle SQL statement from batch
     *
     * @param item     - SQL params
     * @param database DBHelper object to execute query
     * @return results of execution or error for this query
     * @throws JSONException if something goes wrong
     */
    private JSONObject handleOneSqlFromBatch(JSONObject item, DBHelper database) throws JSONException {
        if (database == null) {
            JSONObject returnValue = new JSONObject();
            returnValue.put("qid", DEFAULT_INSERT_ID);
            returnValue.put("error", "Not existing DB");
            return returnValue;
        }
        // The item must carry a "query" key to be run, but the SQL text is read from "sql". qid
        // and params are read with no presence check, so a missing one throws.
        if (item.has(QUERY)) {
            String query = (String) item.get("sql");
            int qid = item.getInt("qid");
            JSONArray queryParams = (JSONArray) item.get("params");
            return processQuery(database, qid, query, queryParams);
        } else {
            JSONObject returnValue = new JSONObject();
            returnValue.put("qid", DEFAULT_INSERT_ID);
            returnValue.put("error", "You must specify a query to execute");
            return returnValue;
        }
    }

    /**
     * Main switch ta handle SQL statement
     *
     * @param database    DBHelper
     * @param qid         SLQ query ID
     * @param query       SQL query
     * @param queryParams SQL params
     * @return executed query result (return value, row affected and others)
     * @throws JSONException if something goes wrong
     */
    private JSONObject processQuery(DBHelper database, int qid, String query, JSONArray queryParams) throws JSONException {
        JSONObject returnValue = new JSONObject();

        // Dispatch uses a plain prefix match on the lower-cased text. Leading whitespace or a
        // comment sends any statement to the raw query branch.
        String queryAction = query.toLowerCase();
        try {
            // Below HONEYCOMB, UPDATE and DELETE fall through to processRawQuery and report rows
            // instead of rowsAffected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    (queryAction.startsWith(UPDATE) || queryAction.startsWith(DELETE))) {

                JSONObject result = processUpdateOrDeleteQuery(database, query, queryParams);
                returnValue.put("result", result);
                returnValue.put("qid", qid);
            } else if (queryAction.startsWith(INSERT) && queryParams != null) {

                JSONObject result = processInsertQuery(database, query, queryParams);
                returnValue.put("result", result);
                returnValue.put("qid", qid);
            } else if (queryAction.startsWith(BEGIN)) {
                returnValue.put("result", "[]");
                returnValue.put("qid", qid);
            } else if (queryAction.startsWith(COMMIT)) {
                returnValue.put("result", "[]");
                returnValue.put("qid", qid);
            } else if (queryAction.startsWith(ROLLBACK)) {
                returnValue.put("result", "[]");
                returnValue.put("qid", qid);
            } else {
                JSONObject result = processRawQuery(database, query, queryParams);
                returnValue.put("result", result);
                returnValue.put("qid", qid);
            }
        } catch (SQLiteException e) {
            // Ends the batch transaction without marking it successful. Later items in the same
            // batch then run outside any transaction, and the final transactionSuccesfull call
            // finds nothing active.
            if (database.inTransaction()) {
                database.endTransaction();
            }
            returnValue.put("qid", qid);
            returnValue.put("error", "SQL error!");

        } catch (Exception e) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            returnValue.put("qid", qid);
            returnValue.put("error", "Exception error!");
        }
        return returnValue;
    }

    /**
     * Executes raw SQL query and returns fetched from DB results
     *
     * @param database    DBHelper
     * @param query       - SQL query
     * @param queryParams - query parameters
     * @return results
     * @throws JSONException if something goes wrong
     */
    private JSONObject processRawQuery(DBHelper database, String query, JSONArray queryParams) throws JSONException {
        String[] params = null;
        if (queryParams != null) {
            params = new String[queryParams.length()];

            for (int j = 0; j < queryParams.length(); j++) {
                if (queryParams.isNull(j)) {
                    // A null argument is passed as an empty string, not SQL NULL, because rawQuery
                    // takes only strings.
                    params[j] = "";
                } else {
                    params[j] = queryParams.getString(j);
                }
            }
        }
        Cursor cursor = database.rawQuery(query, params);
        JSONObject result = processCursor(cursor);
        cursor.close();
        return result;
    }

    /**
     * Executes insert query on a given DB
     *
     * @param database    DBHelper object
     * @param query       - SQL query
     * @param queryParams query parameters
     * @return query results
     * @throws JSONException if something goes wrong
     */
    private JSONObject processInsertQuery(DBHelper database, String query, JSONArray queryParams)
            throws JSONException {
        long insertId = database.executeInsert(query, queryParams);
        // The helper reports -1 on failure. For example, insertId 7 gives rowsAffected 1 and
        // insertId -1 gives 0.
        int rowsAffected = insertId == DEFAULT_INSERT_ID ? 0 : 1;
        JSONObject result = new JSONObject();
        result.put("rowsAffected", rowsAffected);
        result.put("insertId", insertId);
        return result;
    }

    /**
     * Executes SQL update or delete query on a given DB
     *
     * @param database    DBHelper object
     * @param query       - SQL query
     * @param queryParams query parameters
     * @return query results
     * @throws JSONException if something goes wrong
     */
    private JSONObject processUpdateOrDeleteQuery(DBHelper database, String query, JSONArray queryParams)
            throws JSONException {

        int rowsAffected = database.executeUpdateDelete(query, queryParams);
        JSONObject result = new JSONObject();
        result.put("rowsAffected", rowsAffected);
        return result;
    }

    /**
     * Process cursor to extract data
     *
     * @param cursor query call results
     * @return JSONObject with all data
     * @throws JSONException if something goes wrong
     */
    private JSONObject processCursor(Cursor cursor) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        // Starts as an empty array, so a query with no rows returns {"rows": []}. It is replaced
        // only when the cursor has rows.
        result.put("rows", array);
        if (cursor.moveToFirst()) {
            JSONArray fullresult = new JSONArray();
            String key;
            int colCount = cursor.getColumnCount();
            do {
                JSONObject row = new JSONObject();
                for (int i = 0; i < colCount; ++i) {
                    key = cursor.getColumnName(i);
                    // Below HONEYCOMB, getType is not used and every column is read as a string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(key, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(key, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(key, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(key, cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // Blobs are returned Base64-encoded. The DEFAULT flag inserts line
                                // breaks into long values.
                                row.put(key, new String(Base64.encode(cursor.getBlob(i), Base64.DEFAULT)));
                                break;
                            // Column types outside these five are left out of the row.
                            default:
                                break;
                        }
                    } else {
                        row.put(key, cursor.getString(i));
                    }
                }
                fullresult.put(row);
            } while (cursor.moveToNext());
            result.put("rows", fullresult);
        }
        return result;
    }

    /**
     * Method implementation for DB open action
     *
     * @param args            - params
     * @param callbackContext send response back
     * @throws JSONException if something goes wrong
     */
    private void handleOpenMethod(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String dbPath = extractDBPathFromArguments((JSONObject) args.get(0));
        synchronized (openedDBs) {
            // Opening a path that is already in the map only answers "DB opened", with no new
            // handle. The same file reached through a different string gets a second handle.
            if (dbPath != null && openedDBs.containsKey(dbPath)) {
                callbackContext.success("DB opened");
            } else {
                try {
                    DBHelper dbInstance = this.dbCreator.createGDDBHelper(dbPath);
                    this.openedDBs.put(dbPath, dbInstance);
                    callbackContext.success();
                } catch (SQLiteException e) {
                    callbackContext.error("Can't open DB");
                } catch (Exception e) {
                    callbackContext.error("Can't open DB");
                }
            }
        }
    }

    /**
     * Extracts path from arguments for open/close/delete methods
     *
     * @param args - JSON with DB name or path
     * @return string of full path
     * @throws JSONException if something wrong
     */
    private String extractDBPathFromArguments(JSONObject args) throws JSONException {
        // "name" takes precedence over "path". If neither is present, the result is null.
        if (args.has("name")) {
            return (String) args.get("name");
        } else if (args.has("path")) {
            return (String) args.get("path");
        }
        return null;
    }

    /**
     * DB close method
     */
    private void handleCloseMethod(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String dbPath = extractDBPathFromArguments((JSONObject) args.get(0));
        synchronized (openedDBs) {
            if (dbPath != null && openedDBs.containsKey(dbPath)) {
                try {
                    DBHelper dbInstance = openedDBs.get(dbPath);
                    if (dbInstance.isOpen()) {
                        dbInstance.close();
                    }
                    // The entry is removed even if the handle was already closed.
                    openedDBs.remove(dbPath);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error("Error during DB close");
                }
            } else {
                callbackContext.error("Trying to close not existing DB");
            }
        }
    }


    /**
     * List of supported methods
     */
    private enum SupportMethods {
        OPEN_METHOD("open"),
        CLOSE_METHOD("close"),
        DELETE_METHOD("delete"),
        BACKGROUND_EXECUTE_SQL_BATCH_METHOD("executeSqlBatch");

        private final String methodName;

        SupportMethods(String methodName) {
            this.methodName = methodName;
        }

        private static SupportMethods getMethodForName(String methodName) {
            for (SupportMethods method : values()) {
                if (method.methodName.equals(methodName)) {
                    return method;
                }
            }
            // Names are matched case-sensitively against the action string.
            throw new GDBasePlugin.InvalidMethodNamePassedException();
        }
    }
}
