/*
 * Answers city lookups from the SQLite city database. Each public method builds one SQL statement
 * with bound arguments and hands it to query. query first has DbManager copy the database into
 * place, then opens it read-only and maps each row's name, pinyin and code columns to a City. It
 * closes the cursor and the database before returning, so no connection is kept and every lookup
 * reopens the file.
 */
package com.pelbevio.common.citypicker.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelbevio.common.citypicker.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the city database (table city: name, pinyin, code, province) that DbManager installs.
 */
public class CityDbManager {

    private final DbManager dbManager;

    public CityDbManager(Context context) {
        dbManager = new DbManager(context);
    }

    /** Every city, ordered by pinyin. */
    public List<City> getAllCities() {
        return query("SELECT name, pinyin, code FROM city ORDER BY pinyin", new String[0]);
    }

    /** The cities whose name or pinyin contains the keyword, ordered by pinyin. */
    public List<City> searchCities(String keyword) {
        // Wraps the keyword so LIKE matches it anywhere. For "州" the pattern is "%州%", and it is
        // bound to both placeholders.
        String like = "%" + keyword + "%";
        return query("SELECT name, pinyin, code FROM city WHERE name LIKE ? OR pinyin LIKE ? ORDER BY pinyin",
                new String[]{like, like});
    }

    public List<City> findCitiesByCode(String code) {
        // A null code gives an empty list without opening the database.
        if (code == null) {
            return new ArrayList<>();
        }
        return query("SELECT name, pinyin, code FROM city WHERE code = ?", new String[]{code});
    }

    public List<City> findCitiesByName(String name) {
        if (name == null) {
            return new ArrayList<>();
        }
        return query("SELECT name, pinyin, code FROM city WHERE name = ?", new String[]{name});
    }

    private List<City> query(String sql, String[] args) {
        List<City> cities = new ArrayList<>();
        dbManager.initDatabase();
        // When the copy did not produce a file, an empty list comes back. openDatabase without a
        // create flag would throw on a missing file.
        if (!dbManager.getDatabaseFile().exists()) {
            return cities;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbManager.getDatabaseFile().getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                cities.add(new City(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed even when the query throws; in that case the exception
            // propagates and the partly filled list is dropped.
            db.close();
        }
        return cities;
    }
}
