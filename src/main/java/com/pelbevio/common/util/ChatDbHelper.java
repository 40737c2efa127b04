/*
 * Static helpers for a chat feature's local SQLite store and message JSON. They read and write
 * circle info, circle members, chat messages and notice-read records, and they sort messages by
 * their type strings. Query methods turn cursor rows into JSONObject, JSONArray or ContentValues.
 * The in-memory head image and nickname lookups expect arrays built by the member queries, which
 * use upper-case column names as keys. The chat message and read-notice table names come from
 * UserSession on each call. The circle, member, join and revoke writers wrap their update in a
 * transaction and mark it successful only when a row changed.
 */
package com.pelbevio.common.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.manager.UserSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDbHelper
{
  /**
   * Label that getRoleName returns for role tag 1. The field is package-visible and not final, so
   * other code in this package can replace it.
   */
  static String roleName = "管理员";
  private static String pushManagerTag = "ChatMsgPushManager";

  /**
   * Only tag 1 maps to roleName. Every other tag yields null, so callers must handle a missing
   * label.
   */
  public static String getRoleName(int roleTag)
  {
    if(roleTag == 1)
    return roleName;
    else
    return null;
  }

  /**
   * Returns the date shifted by the given minutes, formatted as year-month-day with 24-hour time
   * to the second, in the default time zone. Zero minutes returns null rather than the unshifted
   * date, and negative values shift backwards. For example, 23:50 plus 20 minutes formats as 00:10
   * on the following day.
   */
  public static String formatDateAfterMinutes(Date date, int minutes)
  {
    if (minutes == 0) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Field 12 is Calendar.MINUTE; add carries the overflow into hours and days.
    calendar.add(12, minutes);
    Date shiftedDate = calendar.getTime();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return dateFormat.format(shiftedDate);
  }

  /**
   * Matches on the lower-case "id" key, so it suits server-style JSON rather than the upper-case
   * arrays from the member queries. A null or empty array returns false. A missing id reads as 0,
   * so memberId 0 matches any entry that lacks one.
   */
  public static boolean containsMemberId(JSONArray members, int memberId) {
    if ((members != null) && (members.length() > 0)) {
      for (int i = 0; i < members.length(); i++) {
        JSONObject member = members.optJSONObject(i);
        int id = member.optInt("id");
        if (memberId == id) {
          return true;
        }
      }
    }
    return false;
  }

  public static JSONObject parseMessageBody(JSONObject message) {
    // Unwraps a nested object that was sent as a quoted string. For example, "x":"{...}" becomes
    // "x":{...}, so the body parses as one object: backslashes and line breaks go, then the quotes
    // around the object. Returns null when the result still isn't valid JSON.
    String body = message.optString("body").replaceAll("[\\\\\\n]", "").replace(":\"{", ":{").replace("}\"", "}");
    JSONObject bodyJson = null;
    try {
      bodyJson = new JSONObject(body);
    }
    catch (Exception e) {
    }
    return bodyJson;
  }

  /**
   * True only when the matching entry has status 2, has a muteEndTime, and FriendlyDateUtils
   * reports a positive millisMuteInFuture for it. Any other status counts as not muted even if
   * muteEndTime is present.
   */
  public static boolean isMemberMuted(JSONArray members, int memberId) {
    if ((members != null) && (members.length() > 0)) {
      for (int i = 0; i < members.length(); i++) {
        JSONObject member = members.optJSONObject(i);
        int id = member.optInt("id");
        if ((memberId == id) && (member.optInt("status") == 2) && (member.has("muteEndTime"))) {
          JSONObject muteData = FriendlyDateUtils.muteDurationInfo(member.optString("muteEndTime"));
          if ((muteData != null) && (muteData.optLong("millisMuteInFuture") > 0L))
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds one JSON object per circlemember_tb row for the circle and reads the columns by
   * position 0 to 3. The table's column order must therefore stay ID, CIRCLEID, NICKNAME, HEADIMG.
   * An unknown circle yields an empty array, not null.
   */
  public static JSONArray queryCircleMembers(SQLiteDatabase db, int circleId)
  {
    JSONArray members = new JSONArray();
    Cursor cursor = db.rawQuery("select * from circlemember_tb where CIRCLEID =? ", new String[] { String.valueOf(circleId) });

    while (cursor.moveToNext()) {
      JSONObject member = new JSONObject();
      try {
        member.putOpt("ID", Integer.valueOf(cursor.getInt(0)));
        member.putOpt("CIRCLEID", Integer.valueOf(cursor.getInt(1)));
        // putOpt skips null values, so a row with a null nickname or head image produces an object
        // without that key.
        member.putOpt("NICKNAME", cursor.getString(2));
        member.putOpt("HEADIMG", cursor.getString(3));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      members.put(member);
    }
    cursor.close();
    return members;
  }

  /**
   * Uses the same mapping as queryCircleMembers across every circle, so a member of several
   * circles appears once per circle.
   */
  public static JSONArray queryAllCircleMembers(SQLiteDatabase db) {
    JSONArray members = new JSONArray();
    Cursor cursor = db.rawQuery("select * from circlemember_tb", new String[0]);

    while (cursor.moveToNext()) {
      JSONObject member = new JSONObject();
      try {
        member.putOpt("ID", Integer.valueOf(cursor.getInt(0)));
        member.putOpt("CIRCLEID", Integer.valueOf(cursor.getInt(1)));
        member.putOpt("NICKNAME", cursor.getString(2));
        member.putOpt("HEADIMG", cursor.getString(3));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      members.put(member);
    }
    cursor.close();
    return members;
  }

  /**
   * Linear scan over arrays built by the member queries, using the upper-case ID and HEADIMG keys.
   * The scan continues after a match, so the last match wins: if member 7 appears in two circles,
   * the second entry's image is returned. Returns null when nothing matches or members is null.
   */
  public static String getMemberHeadImg(JSONArray members, int memberId) {
    String headImg = null;
    if (members != null) {
      int i = 0;
      while (i < members.length()) {
        JSONObject member = members.optJSONObject(i);
        int id = member.optInt("ID");
        if (id == memberId)
          headImg = member.optString("HEADIMG");
        i++;
      }
    }
    return headImg;
  }

  /**
   * Uses the same last-match-wins scan as getMemberHeadImg but returns NICKNAME.
   */
  public static String getMemberNickName(JSONArray members, int memberId) {
    String nickName = null;
    if (members != null) {
      int i = 0;
      while (i < members.length()) {
        JSONObject member = members.optJSONObject(i);
        int id = member.optInt("ID");
        if (id == memberId)
          nickName = member.optString("NICKNAME");
        i++;
      }
    }
    return nickName;
  }

  /**
   * Looks up a member by ID across all circles. Each matching row overwrites member, so the last
   * row SQLite returns decides the result. Returns null when the id is unknown.
   */
  public static JSONObject queryMemberById(SQLiteDatabase db, int memberId)
  {
    JSONObject member = null;
    Cursor cursor = db.rawQuery("select * from circlemember_tb where ID =? ", new String[] { String.valueOf(memberId) });
    while (cursor.moveToNext()) {
      member = new JSONObject();
      try {
        member.put("NICKNAME", cursor.getString(cursor.getColumnIndex("NICKNAME")));
        member.put("HEADIMG", cursor.getString(cursor.getColumnIndex("HEADIMG")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    cursor.close();
    return member;
  }

  /**
   * Restricts the lookup to one circle. ID is copied from the argument, and the other two columns
   * are found by name, so column order does not matter here.
   */
  public static JSONObject queryMemberInCircle(SQLiteDatabase db, int circleId, int memberId)
  {
    JSONObject member = null;
    Cursor cursor = db.rawQuery("select * from circlemember_tb where CIRCLEID =? AND ID =? ", new String[] { String.valueOf(circleId), String.valueOf(memberId) });
    while (cursor.moveToNext()) {
      member = new JSONObject();
      try {
        member.put("ID", memberId);
        member.put("NICKNAME", cursor.getString(cursor.getColumnIndex("NICKNAME")));
        member.put("HEADIMG", cursor.getString(cursor.getColumnIndex("HEADIMG")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    cursor.close();
    return member;
  }

  /**
   * Returns NAME and HEADIMG, or null when circleInfo_tb has no row with that ID. The method is
   * synchronized on the class, so it cannot interleave with saveCircleInfo or the other
   * synchronized helpers.
   */
  public static synchronized JSONObject queryCircleInfo(SQLiteDatabase db, int circleId) {
    Cursor cursor = db.rawQuery("select * from circleInfo_tb where ID =? ", new String[] { String.valueOf(circleId) });
    JSONObject circleInfo = null;
    while (cursor.moveToNext()) {
      circleInfo = new JSONObject();
      try {
        circleInfo.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")));
        circleInfo.put("HEADIMG", cursor.getString(cursor.getColumnIndex("HEADIMG")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    cursor.close();
    return circleInfo;
  }

  /**
   * Reads the upper-case MSG_TYPE key. A missing type becomes an empty string and gives false.
   */
  public static boolean isResponseMessage(JSONObject message) {
    String msgType = message.optString("MSG_TYPE");
    return (msgType.equals("GROUP_RESP")) || (msgType.equals("JOIN_RESP")) || (msgType.equals("SINGLE_RESP")) || (msgType.equals("REVOKE_RESP"));
  }

  /**
   * Returns one object with MEMBERID and READDATE for each read-log row matching the circle and
   * notice id. The loop starts before the first row and advances the cursor exactly getCount
   * times.
   */
  public static JSONArray queryReadNoticeMembers(SQLiteDatabase db, int circleId, String noticeMessageId) {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getReadNoticeLogTable() + " where CIRCLEID =? and MESSAGEID =?", new String[] { String.valueOf(circleId), noticeMessageId });
    int count = cursor.getCount();
    JSONArray readMembers = new JSONArray();
    for (int i = 0; i < count; i++) {
      cursor.moveToNext();
      JSONObject readMember = new JSONObject();
      try {
        readMember.put("MEMBERID", cursor.getInt(cursor.getColumnIndex("MEMBERID")));
        readMember.put("READDATE", cursor.getString(cursor.getColumnIndex("READDATE")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      readMembers.put(readMember);
    }
    cursor.close();
    return readMembers;
  }

  /**
   * Runs the same query as queryReadNoticeMembers but keeps only member ids. The array is sized
   * from the row count, so no rows gives a zero-length array.
   */
  public static int[] queryReadNoticeMemberIds(SQLiteDatabase db, int circleId, String noticeMessageId)
  {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getReadNoticeLogTable() + " where CIRCLEID =? and MESSAGEID =?", new String[] { String.valueOf(circleId), noticeMessageId });
    int count = cursor.getCount();
    int[] memberIds = new int[count];
    for (int i = 0; i < count; i++) {
      cursor.moveToNext();
      memberIds[i] = cursor.getInt(cursor.getColumnIndex("MEMBERID"));
    }
    cursor.close();
    return memberIds;
  }

  /**
   * Accepts either shape of notice-read message. From ContentValues, the notice id comes from
   * MSG_CONTENT and the circle from CIRCLE_ID. From JSON, the id is BODY.BODY_STR and the circle
   * is MSG_TO. In both shapes MSG_FROM becomes the reader and MSG_TIME the read date.
   */
  public static boolean saveReadNoticeRecord(SQLiteDatabase db, Object readNoticeMessage) {
    ContentValues contentValues = new ContentValues();
    if ((readNoticeMessage instanceof ContentValues)) {
      ContentValues messageValues = (ContentValues)readNoticeMessage;
      contentValues.put("MESSAGEID", messageValues.getAsString("MSG_CONTENT"));
      contentValues.put("CIRCLEID", messageValues.getAsInteger("CIRCLE_ID"));
      contentValues.put("MEMBERID", messageValues.getAsInteger("MSG_FROM"));
      contentValues.put("READDATE", messageValues.getAsString("MSG_TIME"));
    }
    else if ((readNoticeMessage instanceof JSONObject)) {
      JSONObject messageJson = (JSONObject)readNoticeMessage;
      contentValues.put("MESSAGEID", messageJson.optJSONObject("BODY").optString("BODY_STR"));
      contentValues.put("CIRCLEID", Integer.valueOf(messageJson.optInt("MSG_TO")));
      contentValues.put("MEMBERID", Integer.valueOf(messageJson.optInt("MSG_FROM")));
      contentValues.put("READDATE", messageJson.optString("MSG_TIME"));
    }
    // insert returns -1 on failure, so the result is true only when a row id was assigned. No
    // check for an existing record is made here; hasReadNoticeRecord can be called first.
    long rowId = db.insert(UserSession.getReadNoticeLogTable(), "", contentValues);
    if (rowId > -1L) {
      Log.d("NOTICE", "阅读记录保存成功");
      Log.d("NOTICE", "阅读记录:" + contentValues.toString());
    } else {
      Log.d("NOTICE", "阅读记录保存失败");
    }
    return rowId > -1L;
  }

  /**
   * True when the member has any read record for the notice id. The circle is not part of the
   * match.
   */
  public static boolean hasReadNoticeRecord(SQLiteDatabase db, int memberId, String noticeMessageId) {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getReadNoticeLogTable() + " where MESSAGEID =? and MEMBERID =?", new String[] { noticeMessageId, String.valueOf(memberId) });
    int count = cursor.getCount();
    cursor.close();
    return count > 0;
  }

  /**
   * The key joins the circle id with the allMute string resource; for example, circle 12 gives
   * "12" followed by that text. Each circle therefore has its own flag in the app delegate, and
   * isAllMuted rebuilds the same key to read it.
   */
  public static void setAllMuted(BaseActivity activity, int circleId, boolean muted) {
    String allMuteKey = circleId + activity.getResources().getString(R.string.allMute);
    activity.getAppDelegate().put(allMuteKey, Boolean.valueOf(muted));
  }

  public static boolean isAllMuted(BaseActivity activity, int circleId) {
    String allMuteKey = circleId + activity.getResources().getString(R.string.allMute);
    return activity.getAppDelegate().getBoolean(allMuteKey);
  }

  /**
   * bodyType must not be null, because equals is called on it; the same holds for the other type
   * checks. HOMEWORK, COOKBOOK and SCHOOLTABLE are also resource types in isResourceBodyType.
   */
  public static boolean isMediaBodyType(String bodyType)
  {
    return (bodyType.equals("IMG")) || (bodyType.equals("SOUND")) || (bodyType.equals("VIDEO")) || (bodyType.equals("HOMEWORK")) || (bodyType.equals("COOKBOOK")) || (bodyType.equals("NOTICE"))
        || (bodyType.equals("SCHOOLTABLE"));
  }

  /**
   * Plain TXT belongs to this set along with the sign-in, membership and mute events.
   */
  public static boolean isSystemBodyType(String bodyType)
  {
    return (bodyType.equals("TXT")) || (bodyType.equals("SIGNIN")) || (bodyType.equals("REFUSE")) || (bodyType.equals("KICK")) || (bodyType.equals("MUTE")) || (bodyType.equals("UNMUTE"))
        || (bodyType.equals("QUIT")) || (bodyType.equals("ALLMUTE")) || (bodyType.equals("UNALLMUTE")) || (bodyType.equals("AGENTSIGNIN")) || (bodyType.equals("WATCHNOTICE"))
        || (bodyType.equals("WELCOME")) || (bodyType.equals("EKEYSIGNIN"));
  }

  public static boolean isRevokeType(String messageType) {
    return messageType.equals("REVOKE");
  }

  /**
   * True for a SINGLE message with a social body type. Both keys must be present, because a
   * missing value gives null and equals then throws.
   */
  public static boolean isSingleSocialMessage(ContentValues message) {
    String messageType = message.getAsString("MSG_TYPE");
    String bodyType = message.getAsString("MSG_BODY_TYPE");
    return (messageType.equals("SINGLE")) && (isSocialBodyType(bodyType));
  }

  public static boolean isSocialBodyType(String bodyType) {
    return (bodyType.equals("NEWMAIL")) || (bodyType.equals("CAMPUSACTIVITYLIKED")) || (bodyType.equals("CAMPUSACTIVITYCOMMENT")) || (bodyType.equals("GROWTHRECORDLIKED")) || (bodyType.equals("GROWTHRECORDCOMMENT"));
  }

  /**
   * Any JOIN message counts, whatever its body. A SINGLE message counts only with a REFUSE body.
   * bodyType is compared only when the type is SINGLE.
   */
  public static boolean isJoinRefusal(ContentValues message) {
    String messageType = message.getAsString("MSG_TYPE");
    String bodyType = message.getAsString("MSG_BODY_TYPE");
    return (messageType.equals("JOIN")) || ((messageType.equals("SINGLE")) && (bodyType.equals("REFUSE")));
  }

  /**
   * Checks existence by MSG_ID within one circle; the same id in another circle does not count.
   */
  public static boolean hasMessage(SQLiteDatabase db, String msgId, int circleId) {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getChatMessageTable() + " where MSG_ID =? and CIRCLE_ID =?", new String[] { msgId, String.valueOf(circleId) });
    int count = cursor.getCount();
    cursor.close();
    return count > 0;
  }

  /**
   * Works like hasMessage, but the row must also have the given body type.
   */
  public static boolean hasMessageOfBodyType(SQLiteDatabase db, String msgId, int circleId, String bodyType) {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getChatMessageTable() + " where MSG_ID =? and MSG_BODY_TYPE =? and CIRCLE_ID =?", new String[] { msgId, bodyType, String.valueOf(circleId) });
    int count = cursor.getCount();
    cursor.close();
    return count > 0;
  }

  /**
   * Copies the first matching row by column position 0 to 13, so the chat table's column order
   * must match these keys. Returns null when no row matches. IS_HEARD, IS_READ and STATUS are read
   * as strings.
   */
  public static synchronized ContentValues queryMessage(SQLiteDatabase db, String msgId, int circleId)
  {
    ContentValues message = null;
    Cursor cursor = db.rawQuery("select * from " + UserSession.getChatMessageTable() + " where MSG_ID =? and CIRCLE_ID =?", new String[] { msgId, String.valueOf(circleId) });
    if (cursor.moveToFirst()) {
      message = new ContentValues();
      message.put("ID", Integer.valueOf(cursor.getInt(0)));
      message.put("MSG_ID", cursor.getString(1));
      message.put("SUPER_ID", cursor.getString(2));
      message.put("MSG_FROM", Integer.valueOf(cursor.getInt(3)));
      message.put("TO_ID", Integer.valueOf(cursor.getInt(4)));
      message.put("CIRCLE_ID", Integer.valueOf(cursor.getInt(5)));
      message.put("MSG_TYPE", cursor.getString(6));
      message.put("MSG_BODY_TYPE", cursor.getString(7));
      message.put("MSG_CONTENT", cursor.getString(8));
      message.put("VOICE_DURATION", cursor.getString(9));
      message.put("IS_HEARD", cursor.getString(10));
      message.put("IS_READ", cursor.getString(11));
      message.put("STATUS", cursor.getString(12));
      message.put("MSG_TIME", cursor.getString(13));
    }
    cursor.close();
    return message;
  }

  /**
   * Sets IS_READ to 0 on rows with that MSG_ID whose IS_READ is "1", across all circles, and
   * returns the number changed. If the database is already in a transaction, nothing is updated
   * and 0 is returned, which looks the same as an already-read message.
   */
  public static int markMessageAsRead(SQLiteDatabase db, String messageId) {
    int count = 0;
    ContentValues contentValues = new ContentValues();
    contentValues.put("IS_READ", Integer.valueOf(0));
    if (!db.inTransaction()) {
      db.beginTransaction();
      count = db.update(UserSession.getChatMessageTable(), contentValues, "MSG_ID =? AND IS_READ =?", new String[] { messageId, "1" });
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    return count;
  }

  /**
   * Rows from joinUserId in joinCircleId with MSG_TYPE JOIN and STATUS 0 get IS_READ 0 and STATUS
   * 5. Any null argument returns false without touching the database. When no row matches, the
   * transaction ends without success and false is returned.
   */
  public static synchronized boolean markJoinRequestHandled(SQLiteDatabase db, String joinUserId, String joinCircleId)
  {
    boolean result = true;
    if ((db == null) || (joinUserId == null) || (joinCircleId == null)) {
      result = false;
    } else if ((joinUserId == null) || (joinCircleId == null)) {
      result = false;
    } else {
      ContentValues contentValues = new ContentValues();
      contentValues.put("IS_READ", Integer.valueOf(0));
      contentValues.put("STATUS", Integer.valueOf(5));
      int count = 0;
      db.beginTransaction();
      count = db.update(UserSession.getChatMessageTable(), contentValues, "MSG_FROM =? AND CIRCLE_ID =? AND MSG_TYPE =? AND STATUS =? ", new String[] { joinUserId, joinCircleId, "JOIN", String.valueOf(0) });
      if (count > 0) {
        db.setTransactionSuccessful();
        db.endTransaction();
      } else {
        db.endTransaction();
        result = false;
      }
    }
    return result;
  }

  /**
   * With operationMessageInDB false, message is the incoming revoke notice and its MSG_CONTENT
   * names the target. With true, message is the stored row and its own MSG_ID is used. MSG_FROM
   * and CIRCLE_ID must be present, because intValue is called on them.
   */
  public static synchronized boolean revokeMessage(SQLiteDatabase db, ContentValues message, boolean operationMessageInDB)
  {
   
    boolean result = false;
    String msgId;
    
    if (!operationMessageInDB)
      msgId = message.getAsString("MSG_CONTENT");
    else{
      msgId = message.getAsString("MSG_ID");
    }
    int fromId = message.getAsInteger("MSG_FROM").intValue();
    int circleId = message.getAsInteger("CIRCLE_ID").intValue();
    // Checking first means an unknown id returns false without opening a transaction.
    boolean hasTheMessage = hasMessage(db, msgId, circleId);
    if (hasTheMessage) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("MSG_TYPE", "REVOKE");
      // IS_HEARD is overwritten with the MSG_FROM id of the revoking message.
      contentValues.put("IS_HEARD", Integer.valueOf(fromId));
      int count = 0;
      db.beginTransaction();
      count = db.update(UserSession.getChatMessageTable(), contentValues, "CIRCLE_ID =? and MSG_ID =? ", new String[] { String.valueOf(circleId), msgId });
      if (count > 0) {
        db.setTransactionSuccessful();
        result = true;
      }
      db.endTransaction();
    }
    return result;
  }

  /**
   * Finds a REVOKE row with this MSG_ID in the circle, then loads, through queryMessage, the
   * message whose MSG_ID equals that row's MSG_CONTENT. Returns null when either lookup finds
   * nothing.
   */
  public static ContentValues queryRevokedMessage(SQLiteDatabase db, String msgId, int circleId)
  {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getChatMessageTable() + " where MSG_ID =? and MSG_TYPE =? and CIRCLE_ID =?", new String[] { msgId, "REVOKE", String.valueOf(circleId) });
    ContentValues revokedMessage = null;
    if (cursor.moveToFirst()) {
      String revokedMessageId = cursor.getString(cursor.getColumnIndex("MSG_CONTENT"));
      revokedMessage = queryMessage(db, revokedMessageId, circleId);
    }
    cursor.close();
    return revokedMessage;
  }

  /**
   * Inserts the circle row when no row has the id and otherwise updates it. A null argument does
   * nothing. endTransaction rolls back unless the insert or update touched a row.
   */
  public static synchronized void saveCircleInfo(SQLiteDatabase db, JSONObject circleInfo) {
    ContentValues contentValues;
    if (circleInfo != null) {
      int circleId = circleInfo.optInt("circleId");
      // Falls back to "id" when "circleId" is absent
      if (circleId == 0) {
        circleId = circleInfo.optInt("id");
      }
      contentValues = new ContentValues();
      contentValues.put("ID", Integer.valueOf(circleId));
      contentValues.put("NAME", circleInfo.optString("name"));
      contentValues.put("HEADIMG", circleInfo.optString("image"));
      // The lookup runs before beginTransaction, and the insert-or-update choice rests on that
      // result. The class lock keeps the other synchronized helpers out in between.
      Cursor cursor = db.rawQuery("select * from circleInfo_tb where ID =? ", new String[] { String.valueOf(circleId) });
      db.beginTransaction();
      if (!cursor.moveToNext())
      {
        long rowId = db.insert("circleInfo_tb", "id", contentValues);
        if (rowId != -1L) {
          db.setTransactionSuccessful();
        }
      } else {
        int count = db.update("circleInfo_tb", contentValues, "ID =? ", new String[] { String.valueOf(circleId) });
        if (count > 0) {
          db.setTransactionSuccessful();
        }

      }

      db.endTransaction();
      cursor.close();
    }
  }

  /**
   * Performs the same upsert as saveCircleInfo, keyed on member id and circle id together, so one
   * user keeps a separate nickname and head image in each circle. It reads lower-case id, nickName
   * and headImg from the given JSON.
   */
  public static synchronized void saveCircleMember(SQLiteDatabase db, JSONObject userInfo, int circleId) {
    ContentValues contentValues;
    if (userInfo != null) {
      int memberId = userInfo.optInt("id");
      contentValues = new ContentValues();
      contentValues.put("ID", Integer.valueOf(memberId));
      contentValues.put("NICKNAME", userInfo.optString("nickName"));
      contentValues.put("HEADIMG", userInfo.optString("headImg"));
      contentValues.put("CIRCLEID", Integer.valueOf(circleId));
      Cursor cursor = db.rawQuery("select * from circlemember_tb where ID =? and CIRCLEID =?", new String[] { String.valueOf(memberId), String.valueOf(circleId) });
      db.beginTransaction();
      if (!cursor.moveToNext())
      {
        long rowId = db.insert("circlemember_tb", "id", contentValues);
        if (rowId != -1L) {
          db.setTransactionSuccessful();
        }
      } else {
        int count = db.update("circlemember_tb", contentValues, "ID =? and CIRCLEID =? ", new String[] { String.valueOf(memberId), String.valueOf(circleId) });

        if (count > 0) {
          db.setTransactionSuccessful();
        }

      }

      db.endTransaction();
      cursor.close();
    }
  }

  /**
   * Only GROUP or REVOKE rows qualify, so a SINGLE message with the same id gives null.
   */
  public static synchronized String queryMessageBodyType(SQLiteDatabase db, int circleId, String messageId)
  {
    Cursor cursor = db.rawQuery("select * from " + UserSession.getChatMessageTable() + " where CIRCLE_ID =? AND MSG_ID =? AND (MSG_TYPE =? OR MSG_TYPE =? )", new String[] {
    String.valueOf(circleId), messageId, "GROUP", "REVOKE" });
    if ((cursor != null) && (cursor.moveToFirst())) {
      String bodyType = cursor.getString(cursor.getColumnIndex("MSG_BODY_TYPE"));
      cursor.close();
      return bodyType;
    }
    if (cursor != null) {
      cursor.close();
    }
    return null;
  }

  /**
   * A subset of the media types; bodyType must not be null.
   */
  public static boolean isResourceBodyType(String bodyType)
  {
    return (bodyType.equals("HOMEWORK")) || (bodyType.equals("COOKBOOK")) || (bodyType.equals("SCHOOLTABLE"));
  }
}
