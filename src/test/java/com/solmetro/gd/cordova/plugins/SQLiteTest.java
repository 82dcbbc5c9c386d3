/*
 * Tests of the GDSQLite plugin through the example App harness. A database is opened, one batch
 * runs DDL, writes, queries and a failing statement, and the database is then closed and deleted.
 * The two helpers build the executeSqlBatch argument, a single object holding dbargs.dbname and an
 * executes list. Results come back as a JSON array in the same order as the executes list, each
 * holding a result or an error.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.file.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GDSQLite from the example app. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTest {

    /**
     * The items are joined into the executes array of one batch for one database.
     */
    private static String batch(String db, String... items) {
        return "[{'dbargs': {'dbname': '" + db + "'}, 'executes': [" + String.join(", ", items) + "]}]";
    }

    /**
     * The SQL is wrapped in escaped double quotes because statements may contain single quotes,
     * and query true is set because items without it are refused.
     */
    private static String item(int qid, String sql, String params) {
        return "{'qid': " + qid + ", 'sql': \"" + sql + "\", 'params': " + params + ", 'query': true}";
    }

    @Test
    public void batchRunsStatementsAndAnswersTypedRows() throws Exception {
        App app = App.start();
        assertTrue(app.exec("GDSQLite", "open", "[{'name': '/db/app.db'}]").get(0).ok());
        // Opening a database that is already open is answered "DB opened" rather than an error.
        assertEquals("DB opened", app.exec("GDSQLite", "open", "[{'name': '/db/app.db'}]").get(0).message);

        JSONArray results = new JSONArray(app.exec("GDSQLite", "executeSqlBatch", batch("/db/app.db",
                item(1, "CREATE TABLE t (s TEXT, i INTEGER, r REAL, n TEXT, b BLOB)", "[]"),
                item(2, "INSERT INTO t VALUES (?, ?, ?, ?, X'010203')", "['one', 1, 1.5, null]"),
                item(3, "INSERT INTO t VALUES (?, ?, ?, ?, NULL)", "['two', 2, 2.5, 'x']"),
                item(4, "UPDATE t SET i = i + 10", "[]"),
                item(5, "DELETE FROM t WHERE s = ?", "['two']"),
                item(6, "SELECT * FROM t", "[]"),
                item(7, "SELECT * FROM missing", "[]"),
                item(8, "SELECT 4102444800000 AS ms, 0.1 AS d", "[]"))).get(0).message);

        // Indexes follow the executes order, not qid: index 2 is the second insert, whose rowid is
        // 2.
        assertEquals(2, results.getJSONObject(2).getJSONObject("result").getLong("insertId"));
        assertEquals(1, results.getJSONObject(2).getJSONObject("result").getInt("rowsAffected"));
        // The UPDATE touches both rows, giving 2; the DELETE then removes only 'two', giving 1.
        assertEquals(2, results.getJSONObject(3).getJSONObject("result").getInt("rowsAffected"));
        assertEquals(1, results.getJSONObject(4).getJSONObject("result").getInt("rowsAffected"));
        JSONArray rows = results.getJSONObject(5).getJSONObject("result").getJSONArray("rows");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("one", row.get("s"));
        // The first row's i was 1, and the UPDATE added 10, so it is 11.
        assertEquals(11, row.get("i"));
        assertEquals(1.5, row.getDouble("r"), 0);
        // A JSON null parameter is stored as SQL NULL and comes back as JSON null.
        assertTrue(row.isNull("n"));
        // The BLOB column comes back as a string, compared after trimming whitespace at its ends.
        assertEquals("AQID", row.getString("b").trim());
        // A failing statement answers its qid and an error, and the batch goes on to the next
        // item.
        assertEquals(7, results.getJSONObject(6).getInt("qid"));
        assertEquals("SQL error!", results.getJSONObject(6).getString("error"));
        JSONObject wide = results.getJSONObject(7).getJSONObject("result").getJSONArray("rows").getJSONObject(0);
        // A value beyond the int range is kept as a long, and 0.1 comes back as the same double.
        assertEquals(4102444800000L, wide.getLong("ms"));
        assertEquals(0.1, wide.getDouble("d"), 0);

        assertTrue(app.exec("GDSQLite", "close", "[{'name': '/db/app.db'}]").get(0).ok());
        assertEquals("DB deleted", app.exec("GDSQLite", "delete", "[{'name': '/db/app.db'}]").get(0).message);
        // delete removes the database file from the container.
        assertFalse(new File("/db/app.db").exists());
    }

    @Test
    public void errorsAreAnswered() throws Exception {
        App app = App.start();
        JSONObject unknownDb = new JSONArray(app.exec("GDSQLite", "executeSqlBatch",
                batch("/db/none.db", item(1, "SELECT 1", "[]"))).get(0).message).getJSONObject(0);
        // An unknown database gives an error inside each item's entry, while malformed call
        // arguments are answered directly.
        assertEquals("Not existing DB", unknownDb.getString("error"));
        assertEquals("Malformed params", app.exec("GDSQLite", "executeSqlBatch", "[{}]").get(0).message);
        assertEquals("Trying to close not existing DB", app.exec("GDSQLite", "close", "[{'name': 'x'}]").get(0).message);
        assertEquals("DB doesn't exist", app.exec("GDSQLite", "delete", "[{'name': '/db/none.db'}]").get(0).message);
        assertEquals("Invalid method name passed", app.exec("GDSQLite", "vacuum", "[]").get(0).message);

        app.exec("GDSQLite", "open", "[{'name': '/db/q.db'}]");
        JSONObject noQuery = new JSONArray(app.exec("GDSQLite", "executeSqlBatch",
                batch("/db/q.db", "{'qid': 1, 'sql': 'SELECT 1', 'params': []}")).get(0).message).getJSONObject(0);
        // An item without query true gets this error in its entry.
        assertEquals("You must specify a query to execute", noQuery.getString("error"));
    }
}
