/*
 * Manages one app database whose creation statements are supplied at runtime, and renames legacy
 * shared tables to names suffixed with the logged-in user's id. initialize stores the context,
 * name and statements in static fields and builds the instance. getInstance rebuilds the instance
 * from those fields when needed, so initialize must run first. migrateTables checks each of three
 * legacy tables and renames one only when no per-user table of that name exists yet.
 */
package com.pelbevio.common.util.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static Context appContext;

    private static String dbName;

    private static String[] sqls;

    /**
     * The version stays at 1, so onUpgrade is never triggered.
     */
    private static int dbVersion = 1;

    private static AppDatabaseHelper instance;
    private String tag = getClass().getSimpleName();

    /**
     * The loop reads the static statement array set by initialize, so that array must be assigned
     * before any construction. getWritableDatabase opens the database, which runs onCreate the
     * first time it is created, and the statements are then run again on every construction.
     */
    private AppDatabaseHelper(Context context, String name, String[] createTablesSql) {
        super(context, name, null, dbVersion);
        for (String sql : sqls) {
            if (!TextUtils.isEmpty(sql)) {
                getWritableDatabase().execSQL(sql);
            }
        }
    }

    public static void initialize(Context context, String name, String[] createTablesSql) {
        appContext = context;
        dbName = name;
        sqls = createTablesSql;
        instance = new AppDatabaseHelper(context, name, createTablesSql);
    }

    public static AppDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new AppDatabaseHelper(appContext, dbName, sqls);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Null or empty entries are skipped.
        for (String sql : sqls) {
            if (!TextUtils.isEmpty(sql)) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Does nothing when no user is logged in, meaning the user id is null or empty.
     */
    public void migrateTables() {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        //需要处理迁移的表
        String[] needUpdateTableNames = {"chatmessage_tb", "readnoticelog_tb", "messageReceiveLog_tb"};
        String userId = UserSession.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            renameTables(sqLiteDatabase, userId, needUpdateTableNames);
        }
    }

    /**
     * For example, "chatmessage_tb" and user "42" give "chatmessage_tb_42". UserSession builds its
     * table names the same way, so renamed tables are found there.
     */
    private String buildTableName(String userId, String originTableName) {
        //根据当前登录用户id 重新构建表名
        StringBuffer currentUserChatMessageTable = new StringBuffer(originTableName);
        currentUserChatMessageTable.append("_");
        currentUserChatMessageTable.append(userId);
        return currentUserChatMessageTable.toString();
    }

    private void renameTables(SQLiteDatabase sqLiteDatabase, String userId, String[] originTableNames) {
        for (String originTableName : originTableNames) {
            String currentUserChatMessageTable = buildTableName(userId,originTableName);
            try {
                // If the per-user table already exists, the legacy table is left as it is, so
                // existing per-user data is never replaced.
                String checkRenameTableSql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
                Cursor checkRenameTable = sqLiteDatabase.rawQuery(checkRenameTableSql, new String[]{currentUserChatMessageTable});
                try {
                    if (checkRenameTable.moveToNext()) {
                        int count = checkRenameTable.getInt(0);
                        if (count <= 0) {
                            String originChatMessageTableSql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
                            Cursor originChatMessageTableCursor = sqLiteDatabase.rawQuery(originChatMessageTableSql, new String[]{originTableName});
                            try {
                                if (originChatMessageTableCursor.moveToNext()) {
                                    int originChatMessageTableCount = originChatMessageTableCursor.getInt(0);
                                    if (originChatMessageTableCount > 0) {
                                        //数据库中已有旧表，需要重命名表名
                                        sqLiteDatabase.execSQL("ALTER TABLE " + originTableName + " RENAME TO " + currentUserChatMessageTable);
                                    }
                                }
                            } finally {
                                originChatMessageTableCursor.close();
                            }
                        }
                    }
                } finally {
                    checkRenameTable.close();
                }
            }catch (Exception e){
            }
        }
    }
}
