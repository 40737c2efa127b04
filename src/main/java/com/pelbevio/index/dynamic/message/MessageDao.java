/*
 * Runs SQLite reads, updates and deletes on the current user's message log table. Each one selects
 * rows addressed to that user with message type SINGLE and with one or two body types chosen by an
 * int code. buildQueryArgs produces the positional arguments in the order the placeholders are
 * written: user id, SINGLE, an optional read flag, then the body types.
 */
package com.pelbevio.index.dynamic.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelbevio.common.util.manager.UserSession;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
    /**
     * Returns the number of rows removed.
     */
    public static int deleteMessages(SQLiteDatabase db, int type) {
        int deleteRow = db.delete(UserSession.getMessageReceiveLogTable(),
                "TO_ID =? and MSG_TYPE =? and ( MSG_BODY_TYPE=? or MSG_BODY_TYPE=? )",
                buildQueryArgs(type, false));
        return deleteRow;
    }

    /**
     * Writes cv's columns to matching rows whose IS_READ equals "1".
     */
    public static void updateMessages(SQLiteDatabase db, ContentValues cv, int type) {
        db.update(UserSession.getMessageReceiveLogTable(),
                cv,
                "TO_ID =? and MSG_TYPE =? and IS_READ =? and (MSG_BODY_TYPE=? or MSG_BODY_TYPE=? )",
                buildQueryArgs(type, true));
    }

    /**
     * For example, type 1 with isUnRead true builds "... IS_READ =? and (MSG_BODY_TYPE=? or
     * MSG_BODY_TYPE =? )" with arguments user id, SINGLE, 1, CAMPUSACTIVITYCOMMENT and
     * CAMPUSACTIVITYLIKED. The limited text is appended with no separator, so it must supply its
     * own leading space.
     */
    public static Cursor queryMessages(SQLiteDatabase db, int type, boolean isUnRead, String limited) {
        String getUnReadMailModuleSql = "select * from " + UserSession.getMessageReceiveLogTable() + " where "
                + "TO_ID" + " =? and "
                + "MSG_TYPE" + " =? and "
                + (isUnRead ? "IS_READ =? and (" : "( ")
                + "MSG_BODY_TYPE" + "=? )";
        if (type != 0) {
            // replace the closing parenthesis with a second body type alternative
            getUnReadMailModuleSql = getUnReadMailModuleSql.substring(0, getUnReadMailModuleSql.length() - 1)
                    + "or MSG_BODY_TYPE =? )";
        }
        getUnReadMailModuleSql = getUnReadMailModuleSql + limited;

        Cursor cursor = db.rawQuery(getUnReadMailModuleSql, buildQueryArgs(type, isUnRead));
        return cursor;
    }

    public static String[] buildQueryArgs(int type, boolean isUnRead) {
        List<String> args = new ArrayList<>();
        args.add(UserSession.getUserId());
        args.add("SINGLE");

        if (isUnRead) {
            args.add("1");
        }

        // Type 0 selects NEWMAIL, type 1 selects campus-activity comments and likes, and type 2
        // selects growth-record comments and likes.
        if (type == 0) {
            args.add("NEWMAIL");
        } else if (type == 1) {
            args.add("CAMPUSACTIVITYCOMMENT");
            args.add("CAMPUSACTIVITYLIKED");
        } else if (type == 2) {
            args.add("GROWTHRECORDCOMMENT");
            args.add("GROWTHRECORDLIKED");
        }

        return args.toArray(new String[0]);
    }
}
