package com.solmetro.gd.cordova.plugins.helpers;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;

/**
 * Imports a plain SQLite database file into the secure store.
 */
public class GDSQLiteImporterHelper {

    /** True once the plain database at srcFileName is in the secure store at destFileName. */
    public boolean importDatabase(String srcFileName, String destFileName) {
        return SQLiteDatabase.importDatabase(srcFileName, destFileName);
    }
}
