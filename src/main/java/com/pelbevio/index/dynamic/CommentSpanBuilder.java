/*
 * Builds the styled text of one comment line and the publish-date label for dynamic items.
 * buildCommentText joins the commenter's name, an optional reply target and the content. It shows
 * "我" for whichever user id matches the current user's, then lays a UserNameClickSpan over each
 * name so a tap reports a small JSON made by buildCommentCrew. Separators and content are colored
 * black, while names take their look from the click span. buildPublishTime puts the day before the
 * month and enlarges only the day.
 */
package com.pelbevio.index.dynamic;

import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentSpanBuilder {

    public static CharSequence buildCommentText(BaseActivity mContext, DynamicViewHolder holder, JSONObject comment) {
        // A null comment returns this builder empty.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (comment != null) {
            CharSequence userName = null;
            int curruserId = 0;
            // Both keys are needed; without them the commenter's name is not written, no colon is
            // stripped for a reply, and no name span is set.
            if (comment.has("curruserName") && comment.has("curruserId")) {
                curruserId = comment.optInt("curruserId");
                userName = getDisplayName(mContext, comment.optString("curruserName"), curruserId);
                spannableStringBuilder.insert(0, userName);
                spannableStringBuilder.insert(spannableStringBuilder.length(), buildColoredLabel(mContext, "："));
            }


            CharSequence superUserName = null;
            int superuserId =0;
            int superUserStart = 0;
            // A superuserId of 0, or a missing key, means a plain comment. A reply reads "name 回复
            // target：content". Without superuserName it reads "name 回复 " followed directly by the
            // content.
            if (comment.has("superuserId") && (comment.optInt("superuserId") != 0)) {
                superuserId = comment.optInt("superuserId");
                // drop the trailing "：" after the commenter's name before " 回复 "
                if (userName != null) deleteLastChar(spannableStringBuilder);
                spannableStringBuilder.insert(spannableStringBuilder.length(), buildColoredLabel(mContext, " 回复 "));

                if (comment.has("superuserName")){
                    superUserName = getDisplayName(mContext,comment.optString("superuserName"),superuserId);
                    superUserStart = spannableStringBuilder.length();
                    spannableStringBuilder.insert(spannableStringBuilder.length(), superUserName);
                    spannableStringBuilder.insert(spannableStringBuilder.length(), buildColoredLabel(mContext, "："));

                }

            }

            if (comment.has("commentContent")) {
                String commentContent = comment.optString("commentContent");
                if (!TextUtils.isEmpty(commentContent)) {
                    spannableStringBuilder.insert(spannableStringBuilder.length(), buildColoredLabel(mContext, commentContent));
                }
            }

            String commentWithUserName = spannableStringBuilder.toString();
            if (userName != null) {

                UserNameClickSpan clickableSpan = new UserNameClickSpan(mContext, holder, buildCommentCrew(userName.toString(), curruserId));

                // The commenter's name was inserted at index 0, so this search finds it at 0.
                int start = commentWithUserName.indexOf(userName.toString());
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
                spannableStringBuilder.setSpan(clickableSpan, start, start + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (superUserName != null) {

                UserNameClickSpan clickableSpan = new UserNameClickSpan(mContext, holder, buildCommentCrew(superUserName.toString(), superuserId));

                // The target's name starts where it was inserted after " 回复 ", even when it
                // equals the commenter's, for example both shown as "我".
                int start = superUserStart;
                spannableStringBuilder.setSpan(clickableSpan, start, start + superUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableStringBuilder;
    }

    private static CharSequence getDisplayName(BaseActivity mContext, String userName, int userId) {

        String displayUserName = userName;
        // The match is on the numeric id, so any user with the current id is shown as "我" whatever
        // name the JSON holds.
        if (userId == mContext.getUserId()){
            displayUserName = "我";
        }
        return  displayUserName;
    }

    private static CharSequence buildColoredLabel(BaseActivity mContext, String label) {
        SpannableString commentSpan = new SpannableString(label);
        // INCLUSIVE_INCLUSIVE lets text inserted at either edge of this piece pick up the black
        // color.
        commentSpan.setSpan(getColorSpan(mContext, R.color.black), 0, label.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        return commentSpan;
    }

    private static void deleteLastChar(SpannableStringBuilder spannableStringBuilder) {
        spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
    }

    private static CharacterStyle getColorSpan(BaseActivity mContext, int colorRes) {
        return new ForegroundColorSpan(ContextCompat.getColor(mContext, colorRes));
    }


    /**
     * Packs a name and an id for click listeners; listeners must read the two keys exactly as they
     * are spelled here.
     */
    public static JSONObject buildCommentCrew(String userName, int userId) {
        JSONObject commentCrew = new JSONObject();
        try {
            commentCrew.put("commmentCrewName", userName);
            commentCrew.put("commmentCrewId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentCrew;
    }

    public static void setDaySizeSpan(SpannableStringBuilder spannableString, String dayOfMonth, int textSize) {
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(textSize);
        // The single-argument AbsoluteSizeSpan takes its size in pixels; here it covers only the
        // leading day characters.
        spannableString.setSpan(absoluteSizeSpan, 0, dayOfMonth.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public static CharSequence buildPublishTime(JSONObject publishTimeJson, int textSize) {
        SpannableStringBuilder spannableStringBuilder = null;
        if (publishTimeJson != null) {
            // For Month 5 and DayOfMonth 12 the text is "125月", with the size span over "12".
            // Missing keys give empty strings, and a null JSON returns null.
            String month = publishTimeJson.optString("Month") + "月";
            String dayOfMonth = publishTimeJson.optString("DayOfMonth");

            spannableStringBuilder = SpannableStringBuilder.valueOf(dayOfMonth + month);
            setDaySizeSpan(spannableStringBuilder, dayOfMonth, textSize);
        }

        return spannableStringBuilder;
    }

}
