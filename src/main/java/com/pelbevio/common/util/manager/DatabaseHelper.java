/*
 * openDatabase makes sure the copy exists, then keeps a single open SQLiteDatabase handle. Asking
 * for the same file again returns that handle. Asking for a different file closes it first, so
 * only one of the bundled databases is open at a time. getDatabase and close only forward to
 * openDatabase and closeDatabase.
 */
package com.pelbevio.common.util.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the SQLite files bundled as raw resources (vaccine, pregnancycare, yuezican, bchao). On
 * first use the raw file is copied into the app's database directory under the given name, and
 * that copy is opened for reading and writing from then on, so the rows written stay.
 */
public class DatabaseHelper {

    private final Context context;
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    public SQLiteDatabase openDatabase(int rawResId, String dbFileName) {
        File dbFile = context.getDatabasePath(dbFileName);
        // The check is only for existence. Once the copy exists it is never refreshed from the raw
        // resource, even if the bundled file changes.
        if (!dbFile.exists()) {
            copyRawDatabase(rawResId, dbFile);
        }
        if (database != null && database.isOpen()) {
            if (database.getPath().equals(dbFile.getPath())) return database;
            // Any handle returned earlier for another file is now closed, including one a caller
            // still holds.
            database.close();
        }
        // Opened without a create flag, so if the copy failed and the file is missing, this call
        // throws instead of creating an empty database.
        database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        return database;
    }

    public SQLiteDatabase getDatabase(int rawResId, String dbFileName) {
        return openDatabase(rawResId, dbFileName);
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
            // Cleared so that the next openDatabase opens a fresh handle.
            database = null;
        }
    }

    public void close() {
        closeDatabase();
    }

    private void copyRawDatabase(int rawResId, File dbFile) {
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Writing to a ".tmp" file and renaming it afterwards means an interrupted copy leaves
        // nothing under dbFileName, and the next call copies again.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(rawResId);
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Closed before the rename so every byte is on disk. It is set to null so the finally
            // block won't close it a second time.
            out.close();
            out = null;
            tmpFile.renameTo(dbFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
