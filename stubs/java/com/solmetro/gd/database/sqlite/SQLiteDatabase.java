// Stand-in for the runtime's encrypted database (the runtime is not part of this project): a
// database path is a container path (see com.solmetro.gd.file.File) and the work is handed on to
// android.database.sqlite; no encryption is simulated. Failures surface as this package's
// SQLiteException. importDatabase copies a plain SQLite file into the store.
package com.solmetro.gd.database.sqlite;

import android.database.Cursor;
import android.database.SQLException;

import com.solmetro.gd.file.File;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class SQLiteDatabase {
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Copies the plain SQLite database file at srcPath into the store at destPath. */
    public static boolean importDatabase(String srcPath, String destPath) {
        java.io.File source = new java.io.File(srcPath);
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = Files.newInputStream(source.toPath())) {
            if (in.read(header) != header.length || !Arrays.equals(header, SQLITE_HEADER)) {
                return false;
            }
            File dest = new File(destPath);
            dest.getParentFile().mkdirs();
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /** Runs the query at once, so that a failing one throws here. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            Cursor cursor = database.rawQuery(sql, selectionArgs);
            cursor.getCount();
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(database.compileStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
