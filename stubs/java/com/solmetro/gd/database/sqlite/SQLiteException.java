// Stand-in for the runtime's encrypted database (the runtime is not part of this project).
package com.solmetro.gd.database.sqlite;

/** A failure of the secure store's database engine. */
public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
