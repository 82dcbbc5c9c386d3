/*
 * Tests of the GDStorage plugin through the example App harness, covering file-system roots, asset
 * resolution, writes and truncation, the key-value store, log export and upload, and
 * plain-database import. Failures are answered as short numeric code strings or as message texts,
 * and the tests check those exact strings. Several checks read the container through the secure
 * File class, which is passed where a java.io.File is taken, so it extends that class. The
 * key-value test starts new App instances to show the dictionary outlives a single plugin
 * instance.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.file.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage plugin's handler chain, from the example app. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Takes any java.io.File, so both plain files and secure container Files can be read.
     */
    private static String read(java.io.File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void requestFileSystemGivesTheRootsAndChecksItsArguments() throws Exception {
        App app = App.start();
        // Type 1 gives the GDFileSystem root and type 0 the GDFileSystemTmp root, each as a JSON
        // entry.
        JSONObject persistent = new JSONObject(app.exec("GDStorage", "requestFileSystem", "[1, 0]").get(0).message);
        assertEquals("GDFileSystem", persistent.getString("name"));
        JSONObject root = persistent.getJSONObject("root");
        assertTrue(root.getBoolean("isDirectory"));
        // Compared with the secure File's own path for /GDDocuments, so the check follows whatever
        // mapping File applies.
        assertEquals(new File("/GDDocuments").getPath(), root.getString("fullPath"));
        assertEquals("GDFileSystemTmp",
                new JSONObject(app.exec("GDStorage", "requestFileSystem", "[0, 0]").get(0).message).getString("name"));

        // An unknown type answers "1", while a negative size or the largest long size answers
        // "10".
        assertEquals("1", app.exec("GDStorage", "requestFileSystem", "[2, 0]").get(0).message);
        assertEquals("10", app.exec("GDStorage", "requestFileSystem", "[1, -1]").get(0).message);
        assertEquals("10", app.exec("GDStorage", "requestFileSystem", "[1, 9223372036854775807]").get(0).message);
    }

    @Test
    public void resolveCopiesTheAssetIntoTheContainer() throws Exception {
        App app = App.start();
        // Resolving an asset path copies the asset into the container and answers the entry of
        // that copy.
        JSONObject entry = new JSONObject(app.exec("GDStorage", "resolveLocalFileSystemURI", "['data/guide.txt']")
                .get(0).message);
        assertTrue(entry.getBoolean("isFile"));
        assertEquals("guide.txt", entry.getString("name"));
        assertEquals(new String(app.activity.getAssets().open("www/data/guide.txt").readAllBytes(),
                StandardCharsets.UTF_8), read(new File(entry.getString("fullPath"))));

        // A percent-encoded parent step answers "5", a directory answers "9", and a missing asset
        // answers "1".
        assertEquals("5", app.exec("GDStorage", "resolveLocalFileSystemURI", "['data/%2E%2E/x']").get(0).message);
        assertEquals("9", app.exec("GDStorage", "resolveLocalFileSystemURI", "['data']").get(0).message);
        assertEquals("1", app.exec("GDStorage", "resolveLocalFileSystemURI", "['data/none.txt']").get(0).message);
    }

    @Test
    public void writeAndTruncateContainerFiles() throws Exception {
        App app = App.start();
        File notes = new File("/notes.txt");
        assertTrue(notes.createNewFile());
        String url = "file://" + notes.getPath();

        // write answers the number of bytes written, here 5 for "hello" at offset 0.
        assertEquals("5", app.exec("GDStorage", "write", "['" + url + "', 'hello', 0, false]").get(0).message);
        // With the last argument true, eight characters of data yield six bytes written at offset
        // 5, and the file then reads "hello world".
        assertEquals("6", app.exec("GDStorage", "write", "['/notes.txt', 'IHdvcmxk', 5, true]").get(0).message);
        assertEquals("hello world", read(notes));
        // Offset 6 is the "w", so "there" overwrites "world" exactly.
        app.exec("GDStorage", "write", "['/notes.txt', 'there', 6, false]");
        assertEquals("hello there", read(notes));
        // Writing "bye" at offset 0 leaves only "bye", so content past the written end is dropped.
        app.exec("GDStorage", "write", "['/notes.txt', 'bye', 0, false]");
        assertEquals("bye", read(notes));

        // Truncating to 2 keeps the first two bytes, "by".
        assertTrue(app.exec("GDStorage", "truncate", "['/notes.txt', 2]").get(0).ok());
        assertEquals("by", read(notes));

        // A missing file answers "1", a content URL answers "9", and truncate without a length is
        // refused.
        assertEquals("1", app.exec("GDStorage", "write", "['/none.txt', 'x', 0, false]").get(0).message);
        assertEquals("9", app.exec("GDStorage", "write", "['content://x', 'x', 0, false]").get(0).message);
        assertEquals("Invalid argument passed", app.exec("GDStorage", "truncate", "['/notes.txt']").get(0).message);
    }

    @Test
    public void keyValueStoreSurvivesANewPluginInstance() throws Exception {
        App app = App.start();
        app.exec("GDStorage", "setItem", "['a', '1']");
        app.exec("GDStorage", "setItem", "['b', '2']");
        app.exec("GDStorage", "removeStorageItem", "['a']");
        // After removing a, only b remains, and the dictionary is answered as a JSON object
        // string.
        assertEquals("{\"b\":\"2\"}", app.exec("GDStorage", "getDictionary", "[]").get(0).message);

        // A new App means a new plugin instance, yet the stored items are still there.
        App again = App.start();
        assertEquals("{\"b\":\"2\"}", again.exec("GDStorage", "getDictionary", "[]").get(0).message);
        again.exec("GDStorage", "clearStorage", "[]");
        assertEquals("{}", App.start().exec("GDStorage", "getDictionary", "[]").get(0).message);
    }

    @Test
    public void logsAreExportedAndUploaded() throws Exception {
        App app = App.start();
        // Export writes gd_runtime.log into the app's files folder, and that log mentions the
        // authorization done during start.
        assertTrue(app.exec("GDStorage", "exportLogFileToDocumentsFolder", "[]").get(0).ok());
        assertTrue(read(new java.io.File(app.activity.getFilesDir(), "gd_runtime.log")).contains("authorized"));

        assertTrue(app.exec("GDStorage", "uploadLogs", "[]").get(0).ok());
        // Upload leaves exactly one file in the app's logserver folder, holding the same log text.
        java.io.File[] uploaded = app.activity.getDir("logserver", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(read(uploaded[0]).contains("authorized"));
    }

    @Test
    public void plainDatabaseIsImportedIntoTheSecureStore() throws Exception {
        App app = App.start();
        java.io.File plain = new java.io.File(app.activity.getCacheDir(), "plain.db");
        // A plain, unencrypted Android database is built in the cache folder as the import source.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(plain, null);
        db.execSQL("CREATE TABLE t (v TEXT)");
        db.execSQL("INSERT INTO t VALUES ('kept')");
        db.close();

        // Arguments are the plain source path and the container destination, and the answer is the
        // destination's file entry.
        JSONObject entry = new JSONObject(app.exec("GDStorage", "sqlite3enc_import",
                "['" + plain.getPath() + "', '/db/imported.db']").get(0).message);
        assertEquals("imported.db", entry.getString("name"));
        assertEquals("/db/imported.db", entry.getString("fullPath"));
        // GDSQLite can open the imported copy and read the original row from it.
        app.exec("GDSQLite", "open", "[{'name': '/db/imported.db'}]");
        String rows = app.exec("GDSQLite", "executeSqlBatch", "[{'dbargs': {'dbname': '/db/imported.db'}, 'executes':"
                + " [{'qid': 1, 'sql': 'SELECT v FROM t', 'params': [], 'query': true}]}]").get(0).message;
        assertTrue(rows.contains("\"v\":\"kept\""));

        // A missing source fails, and a single argument is malformed; neither leaves a destination
        // file behind.
        assertEquals("Can't import database", app.exec("GDStorage", "sqlite3enc_import",
                "['" + new java.io.File(app.activity.getCacheDir(), "none.db") + "', '/db/x.db']").get(0).message);
        assertEquals("Malformed params", app.exec("GDStorage", "sqlite3enc_import", "['x']").get(0).message);
        assertFalse(new File("/db/x.db").exists());
    }

    @Test
    public void unknownActionEndsAtTheChainsEnd() throws Exception {
        // An action that none of the handlers in the chain takes ends with ERROR and this message.
        App.Result result = App.start().exec("GDStorage", "readEverything", "[]").get(0);
        assertEquals("ERROR", result.status);
        assertEquals("Invalid method name passed", result.message);
    }
}
