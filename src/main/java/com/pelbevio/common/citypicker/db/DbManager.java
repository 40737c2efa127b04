package com.pelbevio.common.citypicker.db;

import android.content.Context;

import com.pelbevio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the city database: copies it from res/raw into the app's database folder the first
 * time, so CityDbManager can open it.
 */
public class DbManager {

    static final String DB_NAME = "citypicker_city.db";

    private final Context context;

    public DbManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The installed database file. */
    File getDatabaseFile() {
        return context.getDatabasePath(DB_NAME);
    }

    /** Copies the city database into place unless it is there already. */
    public void initDatabase() {
        File dbFile = getDatabaseFile();
        if (dbFile.exists() && dbFile.length() > 0) {
            return;
        }
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(R.raw.citypicker_city);
            out = new FileOutputStream(dbFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            dbFile.delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
