/*
 * Renders a circle's chat history, held as a list of ContentValues rows, as a RecyclerView with a
 * separate row layout for each kind of message. getItemViewType turns a row's MSG_TYPE, its
 * MSG_BODY_TYPE and whether MSG_FROM equals the session user into an integer code.
 * createMessageViewHolder inflates the layout for that code, MessageViewHolder finds only the
 * views that layout holds, and bindMessage fills them by switching on the same code, so the three
 * switches must stay in step. Notices such as revoke, kick, mute, quit and join look up nicknames
 * through the hosting activity or circleMembers. When a name is missing, they fetch the user over
 * HTTP, write the text only if the holder still shows the same row, and save the user to the local
 * database.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widgets.ExpressionTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw Adapter type, so onCreateViewHolder returns a plain ViewHolder and
 * onBindViewHolder casts it back to MessageViewHolder.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter {

    private String logTag = getClass().getSimpleName();
    /**
     * Set by casting the constructor's Context. The adapter uses it for resources, inflation,
     * member nickname and avatar lookups, the session user id and the circle id.
     */
    private ChattingAndCameraListActivity chatActivity;
    /**
     * The caller's own list, kept by reference. prependMessage and appendMessage change it in
     * place, and every position-based method reads it directly.
     */
    private List<ContentValues> messages;
    /**
     * Used to query which members have read a notice and to save members fetched from the server.
     */
    private SQLiteDatabase database;
    /**
     * Stays null until setCircleMembers is called. Notice read counts, unmute names and welcome
     * names are looked up in it, and a null array gives the all-unread text and empty names.
     */
    private JSONArray circleMembers;
    /**
     * Notice binding reads each row's own CIRCLE_ID column rather than this field.
     */
    private int circleId;
    /**
     * Receives onItemClick2 for clicks and onItemLongClick for long clicks, each with the holder's
     * adapter position.
     */
    private ItemClickListener itemClickListener;

    /**
     * The context must be a ChattingAndCameraListActivity, or the cast throws ClassCastException.
     * The raw adapterData list is expected to hold ContentValues rows.
     */
    public ChatMessageAdapter(Context context, List adapterData, ItemClickListener itemClickListener, SQLiteDatabase sqLiteDatabase, int circleId) {
        this.chatActivity = (ChattingAndCameraListActivity) context;
        this.messages = adapterData;
        this.database = sqLiteDatabase;
        this.itemClickListener = itemClickListener;
        this.circleId = circleId;
    }

    /**
     * Does not redraw anything. Only rows bound after this call see the new member array.
     */
    public void setCircleMembers(JSONArray circleMembers) {
        this.circleMembers = circleMembers;
    }

    /**
     * Returns the ContentValues row itself, and throws for a position outside the list.
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Returns the live list, so changes made by a caller show up on the next bind.
     */
    public List getMessages() {
        return messages;
    }

    /**
     * Replaces the list and redraws every row, which also recomputes the time headers that depend
     * on each row's predecessor.
     */
    public void setMessages(List mData) {
        this.messages = mData;
        notifyDataSetChanged();
    }

    /**
     * Inserts without notifying, so the RecyclerView sees the row only after the caller notifies
     * it. The old first row now has a predecessor, which can change its time header on rebind.
     */
    public void prependMessage(ContentValues item) {
        messages.add(0, item);
    }

    /**
     * The base implementation returns RecyclerView.NO_ID, since stable ids are not enabled here.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Adds at the end without notifying the RecyclerView.
     */
    public void appendMessage(ContentValues itemObject) {
        messages.add(itemObject);
    }

    /**
     * Maps each row to a layout code. JOIN gives 9 and REVOKE gives 18 whatever the body type.
     * GROUP rows pick by body type, and chat kinds split by sender: for example, a TXT row from
     * the session user gives 1 and one from anyone else gives 5. Own codes are 1 to 4, 11, 13, 15
     * and 26, received ones are 5 to 8, 12, 14, 16 and 27, and shared notices use 10, 17 and 19 to
     * 25. Anything else gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        ContentValues message = messages.get(position);
        String msgBodyType = message.getAsString("MSG_BODY_TYPE");
        String msgType = message.getAsString("MSG_TYPE");
        // Unboxing throws NullPointerException if the row has no MSG_FROM value.
        int fromId = message.getAsInteger("MSG_FROM");
        // Read from the session on every call. A missing userId makes optString return an empty
        // string, and Integer.valueOf then throws NumberFormatException.
        int userId = Integer.valueOf(UserSession.getUserInfo().optString("userId"));
        // MSG_TYPE must be present: a null value throws here, before any body type is read.
        if (msgType.equals("JOIN"))
            return 9;
        else if (msgType.equals("REVOKE")) {
            return 18;
        } else if (msgType.equals("GROUP")) {
            // MSG_BODY_TYPE is compared only for GROUP rows, so it may be absent on JOIN and
            // REVOKE rows but not on GROUP ones.
            if (msgBodyType.equals("TXT")) {
                if (fromId == userId)
                    return 1;
                else
                    return 5;
            } else if (msgBodyType.equals("IMG")) {
                if (fromId == userId)
                    return 2;
                else
                    return 6;
            } else if (msgBodyType.equals("SOUND")) {
                if (fromId == userId)
                    return 3;
                else
                    return 7;
            } else if (msgBodyType.equals("VIDEO")) {
                if (fromId == userId)
                    return 4;
                else
                    return 8;
            } else if (msgBodyType.equals("WELCOME")) {
                // Welcome rows use one code whoever sent them, so they share a layout with join
                // rows.
                return 10;
            } else if (msgBodyType.equals("COOKBOOK")) {
                if (fromId == userId)
                    return 11;
                else
                    return 12;
            } else if (msgBodyType.equals("HOMEWORK")) {
                if (fromId == userId)
                    return 13;
                else
                    return 14;
            } else if (msgBodyType.equals("SCHOOLTABLE")) {
                if (fromId == userId)
                    return 15;
                else
                    return 16;
            } else if (msgBodyType.equals("NOTICE")) {
                if (fromId == userId)
                    return 26;
                else
                    return 27;
            } else if (msgBodyType.equals("SIGNIN") || msgBodyType.equals("EKEYSIGNIN")) {
                // Both sign-in body types map to the same code and are shown as plain body text.
                return 17;
            } else if (msgBodyType.equals("KICK")) {
                return 19;
            } else if (msgBodyType.equals("MUTE")) {
                return 20;
            } else if (msgBodyType.equals("UNMUTE")) {
                return 21;
            } else if (msgBodyType.equals("QUIT")) {
                return 22;
            } else if (msgBodyType.equals("ALLMUTE")) {
                return 23;
            } else if (msgBodyType.equals("UNALLMUTE")) {
                return 24;
            } else if (msgBodyType.equals("AGENTSIGNIN")) {
                return 25;
            }
        }
        // Also reached for GROUP rows with an unknown body type. createMessageViewHolder turns
        // code 0 into an empty View.
        return 0;
    }

    /**
     * The right margin grows with the recording length in seconds. For example, 3 gives 3*10-15 =
     * 15dp, 10 gives 85dp and 14 gives 125dp, while 15 and above are capped at 150dp. Below 3, no
     * margin is set. Always returns new params, never null.
     */
    private RelativeLayout.LayoutParams buildVoiceLayoutParams(MessageViewHolder holder, int duration) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (duration >= 3 && duration < 15) {
            layoutParams.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (duration * 10) - 15, holder.displayMetrics), 0);
        } else if (duration >= 15) {
            layoutParams.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, holder.displayMetrics), 0);
        }
        return layoutParams;
    }

    /**
     * Builds a MINI_KIND frame from the local video path. The platform returns null when it cannot
     * read the file, and callers then show the placeholder drawable.
     */
    private Bitmap createVideoThumbnail(String mediaFilePath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null)
            bitmap = null;
        return bitmap;
    }

    /**
     * Used only for own-message codes, whose holders found the spinner view, so statusIcon is
     * non-null here. Status 0 hides the icon, 1 shows im_refresh and makes it clickable through
     * the holder's onClick, and 2 starts the rotating spinner. Other values leave the icon as it
     * was. The nickname is hidden for every status.
     */
    private void updateSendStatus(MessageViewHolder holder, int status) {
        holder.nickNameText.setVisibility(View.GONE);
        if (status == 0) {
            // A recycled holder may still be running the spinner from an earlier row, so the
            // animation is stopped before the icon changes.
            holder.statusIcon.clearAnimation();
            holder.statusIcon.setVisibility(View.INVISIBLE);
        } else if (status == 1) {
            holder.statusIcon.clearAnimation();
            holder.statusIcon.setImageResource(R.drawable.im_refresh);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setOnClickListener(holder);
        } else if (status == 2) {
            holder.statusIcon.setImageResource(R.drawable.spinner);
            holder.statusIcon.setVisibility(View.VISIBLE);
            // The listener set in the holder constructor swaps to the refresh icon if this
            // animation ends.
            holder.statusIcon.startAnimation(holder.loadingAnimation);
        }
    }

    /**
     * Fills a join row (code 9). An empty nickname shows the approval text and leaves the nickname
     * view untouched. Otherwise status 0, 3 and 4 each choose a join-label string, and 5 shows the
     * welcome label with the join label's layout text. Any other status changes nothing.
     */
    private void showJoinStatus(String nickName, MessageViewHolder holder, int status) {
        if (TextUtils.isEmpty(nickName)) {
            holder.welcomeLabel.setVisibility(View.GONE);
            holder.joinLabel.setVisibility(View.VISIBLE);
            holder.joinLabel.setText(R.string.approval);
        } else {
            if (status == 0) {
                holder.welcomeLabel.setVisibility(View.GONE);
                holder.joinLabel.setVisibility(View.VISIBLE);
                holder.joinLabel.setText(R.string.approval);
                holder.nickNameText.setText(nickName);
            } else if (status == 3) {
                holder.welcomeLabel.setVisibility(View.GONE);
                holder.joinLabel.setVisibility(View.VISIBLE);
                holder.joinLabel.setText(R.string.join_refuse_hint);
                holder.nickNameText.setText(nickName);
            } else if (status == 4) {
                holder.welcomeLabel.setVisibility(View.GONE);
                holder.joinLabel.setVisibility(View.VISIBLE);
                holder.joinLabel.setText(R.string.join_igore_hint);
                holder.nickNameText.setText(nickName);
            } else if (status == 5) {
                holder.welcomeLabel.setVisibility(View.VISIBLE);
                holder.joinLabel.setVisibility(View.VISIBLE);
                holder.nickNameText.setText(nickName);
            }
        }
    }

    /**
     * Fills a welcome row (code 10), or a join row after a fetch. Both labels are shown whatever
     * the status, and an empty nickname falls back to the app_name string.
     */
    private void showJoinedNickname(String nickName, MessageViewHolder holder, int status) {
        holder.welcomeLabel.setVisibility(View.VISIBLE);
        holder.joinLabel.setVisibility(View.VISIBLE);
        if (status == 5) {
            if (!TextUtils.isEmpty(nickName))
                holder.nickNameText.setText(nickName);
            else
                holder.nickNameText.setText(R.string.app_name);
        } else {
            if (!TextUtils.isEmpty(nickName))
                holder.nickNameText.setText(nickName);
            else
                holder.nickNameText.setText(R.string.app_name);
        }
    }

    /**
     * An empty normalized time leaves the previous text in place, which in a recycled holder is
     * the last row's time.
     */
    private void bindSendTime(MessageViewHolder holder, String messageSendTime) {
        String time = FriendlyDateUtils.normalizeToDate(messageSendTime);
        if (!TextUtils.isEmpty(time))
            holder.sendTimeText.setText(time);
    }

    /**
     * The notice body is JSON, and only its title key is shown. Invalid JSON is logged and the
     * title keeps its prior text. The read count appears only for status 0, and only code 26
     * holders have that view.
     */
    private void bindNoticeMessage(MessageViewHolder holder,
                                   String messageId, int circleId, String messageSendTime, String bodyStr, int status) {
        try {
            JSONObject noticeJson = new JSONObject(bodyStr);
            if (noticeJson.has("title")) {
                holder.titleText.setText(noticeJson.optString("title"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String time = FriendlyDateUtils.normalizeToDate(messageSendTime);
        if (!TextUtils.isEmpty(time))
            holder.sendTimeText.setText(time);
        if (status == 0) {
            if (holder.readCountText != null) {
                holder.readCountText.setVisibility(View.VISIBLE);
                // Returns the ids of members recorded as having read this message in this circle.
                int[] readNoticeMemberIds = ChatDbHelper.queryReadNoticeMemberIds(database, circleId, messageId);
                if (circleMembers != null && readNoticeMemberIds.length > 0) {
                    // For example, 20 members and 5 reader ids give 20-5-1 = 14. With no reader
                    // ids or no member array, the all-unread text is shown instead.
                    int unReadNoticeMemberCount = circleMembers.length() - readNoticeMemberIds.length - 1;
                    holder.readCountText.setText(unReadNoticeMemberCount + "人未读");
                } else {
                    holder.readCountText.setText("全部未读");
                }
            }
        } else if (holder.readCountText != null) {
            holder.readCountText.setVisibility(View.GONE);
        }
    }

    /**
     * revokeMsgFromUser is the revoker's id, taken from the IS_HEARD column. If the revoker is the
     * session user, the text says whether it was their own message or another member's. If the
     * revoker has a known nickname, it covers their own message, the session user's message or a
     * third member's. Otherwise the text is set to an empty string, so a recycled row never keeps
     * old text.
     */
    private void bindRevokeMessage(MessageViewHolder holder, String revokeMsgFromUser, int fromId, String nickName) {
        try {
            StringBuffer comment = new StringBuffer();
            int revokeMsgFromUserId = Integer.valueOf(revokeMsgFromUser);
            String revokeMsgFromUserName = chatActivity.getMemberNickName(revokeMsgFromUserId);
            if (revokeMsgFromUserId == chatActivity.getUserId()) {
                if (fromId == revokeMsgFromUserId)
                    comment.append("您撤回了一条消息");
                else
                    comment.append("您撤回了\"" + nickName + "\"的一条消息");
            } else if (!TextUtils.isEmpty(revokeMsgFromUserName)) {
                if (fromId == revokeMsgFromUserId)
                    comment.append("\"" + revokeMsgFromUserName + "\"撤回了一条消息");
                else if (fromId == chatActivity.getUserId())
                    comment.append("\"" + revokeMsgFromUserName + "\"撤回了您一条消息");
                else
                    comment.append("\"" + revokeMsgFromUserName + "\"撤回了\"" + nickName + "\"的一条消息");
            }
            holder.commentText.setText(comment.toString());
        } catch (NumberFormatException e) {
            holder.commentText.setVisibility(View.GONE);
        }
    }

    /**
     * The body holds the removed member's id, and fromId is the member who removed them. If the
     * session user was removed by someone else, a you-were-removed text is shown. A known nickname
     * gives a by-you or by-them text. With no known nickname, loadKickUserInfo fills the text
     * later. A non-numeric body hides the whole row until bindMessage shows it again on the next
     * bind.
     */
    private void bindKickMessage(MessageViewHolder holder, String revokeMsgFromUser, int fromId, String nickName) {
        try {
            int kickedUserdId = Integer.valueOf(revokeMsgFromUser);
            String kickedUserNickName = chatActivity.getMemberNickName(kickedUserdId);
            // True only when the row was sent by the session user, which chooses the by-you
            // phrasing.
            boolean isAdmin = fromId == chatActivity.getUserId() ? true : false;
            if (kickedUserdId == chatActivity.getUserId()) {
                if (fromId != kickedUserdId)
                    holder.commentText.setText("您被\"" + nickName + "\"移出了圈子");
            } else if (!TextUtils.isEmpty(kickedUserNickName)) {
                if (isAdmin)
                    holder.commentText.setText("\"" + kickedUserNickName + "\"被您移出了圈子");
                else
                    holder.commentText.setText("\"" + kickedUserNickName + "\"被\"" + nickName + "\"移出了圈子");

            } else {
                loadKickUserInfo(kickedUserdId, holder, isAdmin, nickName);
            }
        } catch (NumberFormatException e) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The body holds the id of the member signed in for, and fromId is the member who did the
     * signing in. Unlike the kick and mute notices, an unknown nickname is not fetched: a fixed
     * fallback name is used instead.
     */
    private void bindSignInMessage(MessageViewHolder holder, String userId, int fromId, String nickName) {
        try {
            int bodyUserdId = Integer.valueOf(userId);
            String bodyUserNickName = chatActivity.getMemberNickName(bodyUserdId);
            boolean isAdmin = fromId == chatActivity.getUserId() ? true : false;
            if (bodyUserdId == chatActivity.getUserId()) {
                if (fromId != bodyUserdId)
                    holder.commentText.setText("\"" + nickName + "\"代替\"您\"签到");
            } else if (isAdmin) {
                if (!TextUtils.isEmpty(bodyUserNickName))
                    holder.commentText.setText("\"您\"代替\"" + bodyUserNickName + "\"签到");
                else
                    holder.commentText.setText("\"您\"代替\"小芽\"签到");
            } else if (!TextUtils.isEmpty(bodyUserNickName)) {
                holder.commentText.setText("\"" + nickName + "\"代替\"" + bodyUserNickName + "\"签到");
            } else {
                holder.commentText.setText("\"" + nickName + "\"代替\"小芽\"签到");
            }
        } catch (NumberFormatException e) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The body is JSON with a target member id and a duration string, which is appended to the
     * text as it stands. optInt gives 0 when target is missing. A malformed body hides the row. An
     * unknown nickname is fetched by loadMuteUserInfo, which receives the values captured here.
     */
    private void bindMuteMessage(MessageViewHolder holder, String bodyStr, int fromId, String nickName) {
        try {
            JSONObject json = new JSONObject(bodyStr);
            String duiration = json.optString("duration");
            int mutedUserId = json.optInt("target");
            String mutedUserNickName = chatActivity.getMemberNickName(mutedUserId);
            boolean isAdmin = fromId == chatActivity.getUserId() ? true : false;
            if (mutedUserId == chatActivity.getUserId()) {
                if (fromId != mutedUserId)
                    holder.commentText.setText("您被\"" + nickName + "\"禁言了" + duiration);
            } else if (!TextUtils.isEmpty(mutedUserNickName)) {
                if (isAdmin)
                    holder.commentText.setText("\"" + mutedUserNickName + "\"被您禁言了" + duiration);
                else
                    holder.commentText.setText("\"" + mutedUserNickName + "\"被\"" + nickName + "\"禁言了" + duiration);

            } else {
                loadMuteUserInfo(mutedUserId, holder, isAdmin, nickName, duiration);
            }
        } catch (NumberFormatException e) {
            holder.itemView.setVisibility(View.GONE);
        } catch (JSONException e) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The body is the id of the member whose mute was lifted, and the name is looked up only in
     * circleMembers, never fetched. The comment view is made visible on every bind, which undoes a
     * hide left over from an earlier non-numeric body in the same holder.
     */
    private void bindUnmuteMessage(MessageViewHolder holder, String bodyStr, int fromId, String nickName) {
        try {
            StringBuffer comment = new StringBuffer();
            int unMutedUserId = Integer.valueOf(bodyStr);
            String unMutedUserNickName = ChatDbHelper.getMemberNickName(circleMembers, unMutedUserId);
            if (unMutedUserId == chatActivity.getUserId()) {
                if (fromId != unMutedUserId)
                    comment.append("您被\"" + nickName + "\"取消了禁言");
            } else if (!TextUtils.isEmpty(unMutedUserNickName)) {
                if (fromId == chatActivity.getUserId())
                    comment.append("\"" + unMutedUserNickName + "\"被您取消了禁言");
                else
                    comment.append("\"" + unMutedUserNickName + "\"被\"" + nickName + "\"取消了禁言");
            }
            holder.commentText.setText(comment.toString());
            holder.commentText.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
            holder.commentText.setVisibility(View.GONE);
        }
    }

    /**
     * The body is the id of the member who left. Leaving as the session user gets its own wording.
     * A known nickname is shown at once, and an unknown one is filled in by loadQuitUserInfo.
     */
    private void bindQuitMessage(MessageViewHolder holder, String bodyStr) {
        try {
            int quitUserId = Integer.valueOf(bodyStr);
            String quitUserNickName = chatActivity.getMemberNickName(quitUserId);
            if (quitUserId == chatActivity.getUserId()) {
                holder.commentText.setText("您退出了圈子");
            } else if (!TextUtils.isEmpty(quitUserNickName)) {
                holder.commentText.setText("\"" + quitUserNickName + "\"退出了圈子");
            } else {
                loadQuitUserInfo(quitUserId, holder);
            }
        } catch (NumberFormatException e) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag chooses the on or off wording. A sender other than the session user with an empty
     * nickname leaves the comment view's previous text in place.
     */
    private void bindAllMuteMessage(MessageViewHolder holder, int fromId, String nickName, boolean isAllMute) {
        try {
            if (fromId == chatActivity.getUserId()) {
                holder.commentText.setText("我  " + (isAllMute ? "开启了" : "关闭了") + "  全员禁言");
            } else if (!TextUtils.isEmpty(nickName)) {
                holder.commentText.setText(nickName + "  " + (isAllMute ? "开启了" : "关闭了") + "  全员禁言");
            }
        } catch (NumberFormatException e) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one row layout. Any view the layout lacks stays null, so binding code
     * either checks for null or relies on the view type to know which views exist. boundMessage
     * lets late network replies tell whether the holder has since been reused for another row.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Taken from the activity's resources and used for the dp and sp to pixel conversions in
         * this adapter.
         */
        private DisplayMetrics displayMetrics;
        /**
         * Each holder loads its own copy, so the listener attached below acts on this holder's
         * statusIcon only.
         */
        private Animation loadingAnimation;
        private RelativeLayout voiceBodyLayout;

        /**
         * For own-message codes this is the send-status spinner. For received voice (code 7) it is
         * the read flag, shown once the row is marked heard.
         */
        public ImageView statusIcon;

        private ImageView headImage;
        /**
         * Join and welcome holders (codes 9 and 10) replace it with the view found under
         * R.id.nickName.
         */
        public TextView nickNameText;

        private ExpressionTextView textMessage;

        private ImageView imageMessage;

        private ImageView soundMessage;

        private TextView durationText;
        private TextView durationLabel;

        private ImageView videoMessage;

        private View bodyLayout;
        private TextView sendTimeText;
        private TextView titleText;
        private ImageView kindergartenIcon;
        private TextView readCountText;

        private TextView welcomeLabel;
        private TextView joinLabel;

        private TextView signInText;
        /**
         * Fixed at creation. RecyclerView only rebinds a holder to rows that report the same code.
         */
        private int viewType;

        private TextView chatDateText;

        private TextView commentText;

        /**
         * The ContentValues row last bound here. Async callbacks compare it by reference with the
         * row they captured before the request.
         */
        private Object boundMessage;

        /**
         * The avatar, nickname and date views are looked up for every type, and stay null when the
         * layout lacks them. The per-type views are looked up next.
         */
        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            displayMetrics = chatActivity.getResources().getDisplayMetrics();
            loadingAnimation = AnimationUtils.loadAnimation(chatActivity, R.anim.loading_rotate);
            headImage = (ImageView) itemView.findViewById(R.id.id_image_head);
            nickNameText = (TextView) itemView.findViewById(R.id.id_text_nickname);
            chatDateText = (TextView) itemView.findViewById(R.id.chat_date);
            // Own messages also look up the send status icon, then fall through to the shared setup
            switch (viewType) {
                case 1:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 5:
                    initTextMessage();
                    break;
                case 2:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 6:
                    initImageMessage();
                    break;
                case 3:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 7:
                    initVoiceMessage();
                    break;
                case 4:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 8:
                    initVideoMessage();
                    break;
                // Join and welcome rows share one layout.
                case 9:
                case 10:
                    nickNameText = (TextView) itemView.findViewById(R.id.nickName);
                    welcomeLabel = (TextView) itemView.findViewById(R.id.welcomeLabel);
                    joinLabel = (TextView) itemView.findViewById(R.id.joinLabel);
                    break;
                case 11:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 12:
                    initKindergartenMessage();
                    break;
                case 13:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 14:
                    initKindergartenMessage();
                    break;
                case 15:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 16:
                    initKindergartenMessage();
                    break;
                case 26:
                    statusIcon = (ImageView) itemView.findViewById(R.id.spinner);
                case 27:
                    initNoticeMessage();
                    break;
                case 17:
                    signInText = (TextView) itemView.findViewById(R.id.signin);
                    break;
                // Every operation notice uses one comment TextView, which the bind helpers fill
                // with generated text.
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    commentText = (TextView) itemView.findViewById(R.id.comment);
                    break;
            }
            // Also true for code 7, whose statusIcon is the read flag. The spinner animation is
            // only started through updateSendStatus, which is never called for that code.
            if (statusIcon != null) {
                loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        statusIcon.clearAnimation();
                        statusIcon.setImageResource(R.drawable.im_refresh);
                        statusIcon.setOnClickListener(MessageViewHolder.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

            // Runs after the per-type lookups so that headImage and viewType are both set.
            bindHeadClick();
        }

        /**
         * Only received chat rows (codes 5 to 8, 12, 14 and 16) get a clickable avatar. The click
         * reaches onItemClick2 with the head view, so the listener can tell it apart by view id.
         */
        private void bindHeadClick() {
            if ((viewType == 5
                    || viewType == 7
                    || viewType == 6
                    || viewType == 8
                    || viewType == 12
                    || viewType == 16
                    || viewType == 14)
                    && headImage != null) {
                headImage.setOnClickListener(this);
            }
        }

        /**
         * Emoji size is 25sp in pixels, for example 50px at a scaled density of 2. Text rows get
         * only a long-click handler, on the body layout, and no click handler.
         */
        private void initTextMessage() {
            textMessage = (ExpressionTextView) itemView.findViewById(R.id.id_text_message);
            textMessage.setEmojiconSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25f, displayMetrics));
            itemView.findViewById(R.id.textMessageBody_layout).setOnLongClickListener(this);
        }

        /**
         * For code 3, statusIcon was already set to the spinner before the switch fell through.
         * For code 7, it becomes the read flag. Both click and long click on the bubble go to the
         * listener.
         */
        private void initVoiceMessage() {
            voiceBodyLayout = (RelativeLayout) itemView.findViewById(R.id.voiceMessageBody_layout);
            soundMessage = (ImageView) itemView.findViewById(R.id.id_sound_message);
            durationText = (TextView) itemView.findViewById(R.id.id_second);
            durationLabel = (TextView) itemView.findViewById(R.id.id_text_second);
            if (viewType == 7) {
                statusIcon = (ImageView) itemView.findViewById(R.id.readFlag);
            }
            voiceBodyLayout.setOnClickListener(this);
            voiceBodyLayout.setOnLongClickListener(this);
        }

        /**
         * Both gestures on the image are forwarded to the listener with the adapter position.
         */
        private void initImageMessage() {
            imageMessage = (ImageView) itemView.findViewById(R.id.id_img_message);
            imageMessage.setOnClickListener(this);
            imageMessage.setOnLongClickListener(this);
        }

        /**
         * Both gestures on the thumbnail are forwarded to the listener with the adapter position.
         */
        private void initVideoMessage() {
            videoMessage = (ImageView) itemView.findViewById(R.id.id_video_message);
            videoMessage.setOnClickListener(this);
            videoMessage.setOnLongClickListener(this);
        }

        /**
         * Shared by codes 11 to 16. Homework codes (13, 14) and schedule codes (15, 16) set their
         * icon and title here, once. Codes 11 and 12 keep the icon and title from the layout.
         * bindMessage only sets the send time for these rows, so the title never changes after
         * creation.
         */
        private void initKindergartenMessage() {
            bodyLayout = itemView.findViewById(R.id.kindergartenMessageBody_layout);
            sendTimeText = (TextView) itemView.findViewById(R.id.sendTime);
            titleText = (TextView) itemView.findViewById(R.id.title);
            kindergartenIcon = (ImageView) itemView.findViewById(R.id.kindergarten_msg_icon);
            Drawable icon;
            if (viewType == 13
                    || viewType == 14) {
                // ContextCompat resolves the drawable against the activity's current theme on
                // every API level.
                icon = android.support.v4.content.ContextCompat.getDrawable(chatActivity, R.drawable.chat_plus_message_type_homework);
                kindergartenIcon.setImageDrawable(icon);
                titleText.setText(R.string.homeWork_type);
            } else if (viewType == 16
                    || viewType == 15) {
                icon = android.support.v4.content.ContextCompat.getDrawable(chatActivity, R.drawable.chat_plus_message_type_schedule);
                kindergartenIcon.setImageDrawable(icon);
                titleText.setText(R.string.classSchedule_type);
            }
            bodyLayout.setOnClickListener(this);
            bodyLayout.setOnLongClickListener(this);
        }

        /**
         * Only own notices (code 26) have a read-count view, and tapping it is forwarded like any
         * other click.
         */
        private void initNoticeMessage() {
            bodyLayout = itemView.findViewById(R.id.noticeMessageBody_layout);
            sendTimeText = (TextView) itemView.findViewById(R.id.sendTime);
            titleText = (TextView) itemView.findViewById(R.id.title);
            if (viewType == 26) {
                readCountText = (TextView) itemView.findViewById(R.id.readNoticeCount);
                readCountText.setOnClickListener(this);
            }
            bodyLayout.setOnClickListener(this);
            bodyLayout.setOnLongClickListener(this);
        }

        /**
         * Every view id takes the default branch. getAdapterPosition can return
         * RecyclerView.NO_POSITION (-1) while the adapter's data is pending a layout.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    itemClickListener.onItemClick2(v, getAdapterPosition());
                    break;
            }
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }

    }

    /**
     * True for codes 1, 2, 3, 4, 11, 13 and 15. Recomputes the view type, so it reads the session
     * user id again.
     */
    public boolean isOwnMessage(int position) {
        int itemViewType = getItemViewType(position);
        return itemViewType == 1
                || itemViewType == 3
                || itemViewType == 2
                || itemViewType == 4
                || itemViewType == 11
                || itemViewType == 15
                || itemViewType == 13;
    }

    /**
     * Inflating with a null parent means the root's layout_* attributes in each XML are not
     * applied. Type 0 and any other unknown code get an empty view.
     */
    public MessageViewHolder createMessageViewHolder(android.view.ViewGroup parent,
                                                     int viewType) {
        View itemView = null;
        // The three cookbook-style codes on each side share one layout, and
        // initKindergartenMessage tells them apart by viewType.
        switch (viewType) {
            case 1://发送文字
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_txt, null);
                break;
            case 3://发送语音
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_sound, null);
                break;
            case 2://发送图片
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_img, null);
                break;
            case 4://发送视频
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_video, null);
                break;
            case 5://收到文字
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_txt, null);
                break;
            case 7://收到语音
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_sound, null);
                break;
            case 6://收到图片
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_img, null);
                break;
            case 8://收到视频
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_video, null);
                break;
            case 9://收到加入群消息
            case 10://收到欢迎消息
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_join, null);
                break;
            case 11://发送食谱
            case 13://发送作业
            case 15://发送课表
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_cookbook, null);
                break;
            case 12://收到食谱
            case 14://收到作业
            case 16://收到课表
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_cookbook, null);
                break;
            case 26://发送通知
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_mine_msg_notice, null);
                break;
            case 27://收到通知
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_other_msg_notice, null);
                break;
            case 17:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_chat_signin_layout, null);
                break;
            case 18:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_operation_msg_revoke, null);
                break;
            case 19:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_notice_msg_kick, null);
                break;
            case 20:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_mute, null);
                break;
            case 21:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_unmute, null);
                break;
            case 22:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_quit, null);
                break;
            case 23:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_allmute, null);
                break;
            case 24:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_un_allmute, null);
                break;
            case 25:
                itemView = LayoutInflater.from(chatActivity).inflate(R.layout.im_msg_agent_sign, null);
                break;
            default:
                itemView = new View(chatActivity);
                break;
        }
        // Every branch of the switch assigns a view, so a holder is always returned.
        if (itemView != null)
            return new MessageViewHolder(itemView, viewType);
        return null;
    }

    /**
     * The width left for an image bubble: screen width minus twice the chat padding, the avatar
     * width and margin, and a fixed 50dp. For example, a 1080px screen with 20px of padding, a
     * 120px avatar, a 20px margin and 150px for 50dp gives 1080-310 = 770px. The result is used as
     * the decode target width.
     */
    private int calculateImageWidth(MessageViewHolder holder) {
        float chatLayoutPadding = chatActivity.getResources().getDimension(R.dimen.chat_layout_padding) * 2;
        float headImgWidth = chatActivity.getResources().getDimension(R.dimen.chat_headImage_width);
        float headImgMarginLeft = chatActivity.getResources().getDimension(R.dimen.chat_headImage_marginLeft);
        float messageBodyMarginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, holder.displayMetrics);
        int screenWidth = holder.displayMetrics.widthPixels;
        int margin = (int) (chatLayoutPadding + headImgWidth + headImgMarginLeft + messageBodyMarginLeft);
        int imageWidth = screenWidth - margin;
        return imageWidth;
    }

    /**
     * Fetches the user with the session id and token. A reply updates the row only if the holder
     * still shows the same message and is type 9 or 10. The user is saved as a circle member only when the reply has a
     * non-empty nickname. Errors are ignored, leaving the row as bound.
     */
    private void loadJoinUserInfo(int userId, MessageViewHolder holder, int status) {
        // Captured before the request, so a late reply can check by reference whether the holder
        // has since been bound to a different row.
        final Object boundMessage = holder.boundMessage;
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The session user's id and token identify the caller, and generalUserId names the user to
        // fetch. The callback is built with the activity.
        HttpClient.send("https://api.example/user/getUserInfo.jspx", parames,
                new HttpClient.HttpCallback(chatActivity) {

                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null && response.optJSONObject("user") != null) {
                            JSONObject userInfo = response.optJSONObject("user");
                            String nickName = userInfo.optString("nickName");
                            if (!TextUtils.isEmpty(nickName)) {
                                if (holder.boundMessage == boundMessage && holder.getItemViewType() == 10) {
                                    showJoinedNickname(nickName, holder, status);
                                } else if (holder.boundMessage == boundMessage && holder.getItemViewType() == 9) {
                                    showJoinStatus(nickName, holder, status);
                                }
                                // Saved whether or not the row is still on screen, as long as the
                                // nickname is non-empty.
                                ChatDbHelper.saveCircleMember(database, userInfo, chatActivity.getCircleId());
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                    }

                });
    }

    /**
     * Fetches the quitting user's profile. On reply, writes the quit text if the holder has a
     * comment view and still shows the same message, and stores the user for this circle. Errors are ignored.
     */
    private void loadQuitUserInfo(int userId, MessageViewHolder holder) {
        // Captured before the request, so a reply that arrives after the holder is reused leaves
        // the new row alone.
        final Object boundMessage = holder.boundMessage;
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/getUserInfo.jspx", parames,
                new HttpClient.HttpCallback(chatActivity) {

                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null && response.optJSONObject("user") != null) {
                            JSONObject userInfo = response.optJSONObject("user");
                            String nickName = userInfo.optString("nickName");
                            // Reached only when optJSONObject returned a user object, so this is
                            // always true here and the member is always saved.
                            if (userInfo != null) {
                                if (holder.commentText != null && holder.boundMessage == boundMessage)
                                    holder.commentText.setText("\"" + nickName + "\"退出了圈子");
                                ChatDbHelper.saveCircleMember(database, userInfo, chatActivity.getCircleId());
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                    }

                });
    }

    /**
     * Fetches the muted member's profile when no nickname was known at bind time. isAdmin, the
     * sender's nickname and the duration are captured from the bind. A reply writes the mute text
     * only if the holder has a comment view and still shows the captured row. The member is then
     * saved for this circle whatever the holder shows. Errors are ignored, so the text stays as
     * bound.
     */
    private void loadMuteUserInfo(int userId, MessageViewHolder holder, boolean isAdmin, String nickName, String duiration) {
        final Object boundMessage = holder.boundMessage;
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/getUserInfo.jspx", parames,
                new HttpClient.HttpCallback(chatActivity) {

                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null && response.optJSONObject("user") != null) {
                            JSONObject userInfo = response.optJSONObject("user");
                            String mutedUserNickName = userInfo.optString("nickName");
                            if (userInfo != null) {
                                // A holder reused for another kind of row may have a null
                                // commentText, hence the null check.
                                if (holder.commentText != null && holder.boundMessage == boundMessage) {
                                    if (isAdmin)
                                        holder.commentText.setText("\"" + mutedUserNickName + "\"被您禁言了" + duiration);
                                    else
                                        holder.commentText.setText("\"" + mutedUserNickName + "\"被\"" + nickName + "\"禁言了" + duiration);
                                }
                                ChatDbHelper.saveCircleMember(database, userInfo, chatActivity.getCircleId());
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                    }

                });
    }

    /**
     * Fetches the removed member's profile when no nickname was known at bind time. isAdmin and
     * the sender's nickname come from the bind, so the wording matches what the bind would have
     * chosen. A reply writes the text only if the holder still shows the captured row, and always
     * saves the member. Errors are ignored.
     */
    private void loadKickUserInfo(int userId, MessageViewHolder holder, boolean isAdmin, String nickName) {
        final Object boundMessage = holder.boundMessage;
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/getUserInfo.jspx", parames,
                new HttpClient.HttpCallback(chatActivity) {

                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null && response.optJSONObject("user") != null) {
                            JSONObject userInfo = response.optJSONObject("user");
                            String kickedUserNickName = userInfo.optString("nickName");
                            if (userInfo != null) {
                                // Both checks are needed: a reused holder can be of another type,
                                // or be showing another row of the same type.
                                if (holder.commentText != null && holder.boundMessage == boundMessage) {
                                    if (isAdmin)
                                        holder.commentText.setText("\"" + kickedUserNickName + "\"被您移出了圈子");
                                    else
                                        holder.commentText.setText("\"" + kickedUserNickName + "\"被\"" + nickName + "\"移出了圈子");
                                }
                                ChatDbHelper.saveCircleMember(database, userInfo, chatActivity.getCircleId());
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                    }

                });
    }

    /**
     * Binds in a fixed order: the row reference, the visibility reset, the time header, the avatar
     * and nickname, then the per-type body.
     */
    public void bindMessage(final MessageViewHolder holder, int position) {
        ContentValues message = messages.get(position);
        // Set first, so any earlier request still pending for this holder sees a different row and
        // skips its update.
        holder.boundMessage = message;
        // Error paths in the notice helpers hide the whole row, so each bind makes it visible
        // again.
        holder.itemView.setVisibility(View.VISIBLE);
        String bodyStr = message.getAsString("MSG_CONTENT");
        int duration = 0;
        try {
            // A missing VOICE_DURATION unboxes null and throws. The exception is swallowed and
            // duration stays 0, which the voice cases show as a failed recording.
            duration = message.getAsInteger("VOICE_DURATION");
        } catch (Exception e) {
        }
        // MSG_FROM, IS_HEARD and STATUS below are unboxed, so every row must carry them.
        int fromId = message.getAsInteger("MSG_FROM");
        String currentMessageSendDateStr = message.getAsString("MSG_TIME");
        String timeText;
        // The first row formats its own time alone. Every later row passes the previous row's time
        // as well, and an empty result hides the header. Inserting or removing a row can therefore
        // change the header of the row after it.
        if (position != 0) {
            ContentValues previousMessage = messages.get(position - 1);
            String previousMessageStr = previousMessage.getAsString("MSG_TIME");
            timeText = FriendlyDateUtils.formatRelativeTime(currentMessageSendDateStr, previousMessageStr);
        } else {
            timeText = FriendlyDateUtils.formatMessageTime(currentMessageSendDateStr);
        }
        if (holder.chatDateText != null) {
            if (!TextUtils.isEmpty(timeText)) {
                holder.chatDateText.setVisibility(View.VISIBLE);
                holder.chatDateText.setText(timeText);
            } else {
                holder.chatDateText.setVisibility(View.GONE);
            }
        }
        String headImgUrl = chatActivity.getMemberHeadImg(fromId);
        String nickName = chatActivity.getMemberNickName(fromId);
        // Glide shows the placeholder while loading. Without a URL, clear cancels any load still
        // pending for a recycled view, so it cannot overwrite the placeholder set next.
        if (holder.headImage != null && !TextUtils.isEmpty(headImgUrl)) {
            Glide.with(chatActivity).load(headImgUrl).placeholder(R.drawable.fade_user_headimg).into(holder.headImage);
        } else if (holder.headImage != null) {
            Glide.clear(holder.headImage);
            holder.headImage.setImageResource(R.drawable.fade_user_headimg);
        }
        // An empty nickname leaves the text from the layout or the previous row.
        if (holder.nickNameText != null && !TextUtils.isEmpty(nickName)) {
            holder.nickNameText.setText(nickName);
        }
        int isHeard = message.getAsInteger("IS_HEARD");
        int status = message.getAsInteger("STATUS");
        RelativeLayout.LayoutParams layoutParams = null;
        switch (this.getItemViewType(position)) {
            case 1://发送文字
                holder.textMessage.setText(bodyStr);
                updateSendStatus(holder, status);
                break;
            case 5://收到文字
                holder.textMessage.setText(bodyStr);
                break;
            case 3://发送语音
                // For own voice the margin goes on the seconds view, placed right of the label.
                layoutParams = buildVoiceLayoutParams(holder, duration);
                if (layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_text_second);
                    holder.durationText.setGravity(Gravity.RIGHT);
                    holder.durationText.setLayoutParams(layoutParams);
                }
                holder.durationLabel.setText(duration + "");
                // With duration 0, the failure text replaces the number and the seconds view and
                // icon are hidden. The updateSendStatus call below can show the icon again for
                // status 1 or 2.
                if (duration == 0) {
                    holder.durationLabel.setText("录音失败");
                    holder.durationText.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.durationLabel.setText(duration + "");
                    holder.durationText.setVisibility(View.VISIBLE);
                }
                updateSendStatus(holder, status);
                break;
            case 7://收到语音
                // For received voice the margin goes on the sound icon instead. Durations under 3
                // get no margin from the builder, so a 2px right margin is used, since setMargins
                // takes pixels.
                layoutParams = buildVoiceLayoutParams(holder, duration);
                if (layoutParams != null) {
                    if (layoutParams.rightMargin == 0) {
                        layoutParams.setMargins(0, 0, 2, 0);
                    }
                    holder.soundMessage.setLayoutParams(layoutParams);
                }
                if (duration == 0) {
                    holder.durationLabel.setText("接收失败");
                    holder.durationText.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.durationLabel.setText(duration + "");
                    holder.durationText.setVisibility(View.VISIBLE);
                    // A non-zero IS_HEARD shows the read flag, and 0 hides it.
                    if (isHeard == 0) {
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2://发送图片
                // The body is treated as a local file path. The image is decoded down toward the
                // computed bubble width and rotated by the degrees readRotationDegree returns for
                // the same path. If decoding gives null, the broken-image icon is shown.
                Bitmap imageBitmap = BitmapCompressor.decodeSampledBitmap(bodyStr, calculateImageWidth(holder), true);
                if (imageBitmap != null) {
                    holder.imageMessage.setImageBitmap(BitmapCompressor.rotateBitmap(imageBitmap, BitmapCompressor.readRotationDegree(bodyStr)));
                } else {
                    holder.imageMessage.setImageResource(R.drawable.ic_broken_image_black_48dp);
                }
                updateSendStatus(holder, status);
                break;
            case 6://收到图片
                Bitmap bitmapReceived = BitmapCompressor.decodeSampledBitmap(bodyStr, calculateImageWidth(holder), true);
                if (bitmapReceived != null) {
                    holder.imageMessage.setImageBitmap(BitmapCompressor.rotateBitmap(bitmapReceived, BitmapCompressor.readRotationDegree(bodyStr)));
                } else {
                    holder.imageMessage.setImageResource(R.drawable.ic_broken_image_black_48dp);
                }
                break;
            case 4://发送视频
                // The thumbnail is decoded on every bind, on the calling thread.
                Bitmap bitmap = createVideoThumbnail(bodyStr);
                if (bitmap != null) {
                    holder.videoMessage.setImageBitmap(bitmap);
                } else {
                    holder.videoMessage.setImageResource(R.drawable.pelbevio_video);
                }
                updateSendStatus(holder, status);
                break;
            case 8://收到视频
                Bitmap otherBitmap = createVideoThumbnail(bodyStr);
                if (otherBitmap != null) {
                    holder.videoMessage.setImageBitmap(otherBitmap);
                } else {
                    holder.videoMessage.setImageResource(R.drawable.pelbevio_video);
                }
                break;
            // The joiner is the sender. A known nickname is shown at once, and otherwise the
            // profile is fetched with the row's status.
            case 9://收到加入群消息
                if (!TextUtils.isEmpty(nickName)) {
                    showJoinStatus(nickName, holder, status);
                } else {
                    loadJoinUserInfo(fromId, holder, status);
                }
                break;
            // The body holds the joined member's id, looked up in circleMembers and fetched when
            // unknown. A non-numeric body, or any other exception in this branch, falls back to
            // the sender's nickname.
            case 10://收到欢迎消息
                try {
                    int joinRequestUserId = Integer.valueOf(bodyStr);
                    String joinRequestUserNickName = ChatDbHelper.getMemberNickName(circleMembers, joinRequestUserId);
                    if (!TextUtils.isEmpty(joinRequestUserNickName)) {
                        showJoinedNickname(joinRequestUserNickName, holder, status);
                    } else {
                        loadJoinUserInfo(joinRequestUserId, holder, status);
                    }
                } catch (Exception e) {
                    showJoinedNickname(nickName, holder, status);
                }
                break;
            case 17:
                // The sign-in body is shown exactly as stored.
                holder.signInText.setText(bodyStr);
                break;
            case 18:
                // The revoking user's id is stored in the IS_HEARD column
                bindRevokeMessage(holder, String.valueOf(isHeard), fromId, nickName);
                break;
            // Own cookbook-style rows update the send status and then fall through to set the
            // time, like received ones.
            case 11:
            case 13:
            case 15:
                updateSendStatus(holder, status);
            case 12:
            case 14:
            case 16:
                bindSendTime(holder, currentMessageSendDateStr);
                break;
            // Own notices update the send status and then fall through to the shared notice
            // binding. MSG_ID and CIRCLE_ID are read from the row.
            case 26:
                updateSendStatus(holder, status);
            case 27:
                String messageId = message.getAsString("MSG_ID");
                int circleId = message.getAsInteger("CIRCLE_ID");
                bindNoticeMessage(holder, messageId, circleId, currentMessageSendDateStr, bodyStr, status);
                break;
            case 19:
                bindKickMessage(holder, bodyStr, fromId, nickName);
                break;
            case 20:
                bindMuteMessage(holder, bodyStr, fromId, nickName);
                break;
            case 21:
                bindUnmuteMessage(holder, bodyStr, fromId, nickName);
                break;
            case 22:
                bindQuitMessage(holder, bodyStr);
                break;
            case 23:
                bindAllMuteMessage(holder, fromId, nickName, true);
                break;
            case 24:
                bindAllMuteMessage(holder, fromId, nickName, false);
                break;
            case 25://代替他人签到
                bindSignInMessage(holder, bodyStr, fromId, nickName);
                break;
            // Code 0 rows use a bare View, so nothing past the header and avatar steps applies to
            // them.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the current list, which prependMessage and appendMessage change
        // without notifying.
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates so the same factory can also be called directly with a typed result.
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder builds every holder through
        // createMessageViewHolder.
        bindMessage((MessageViewHolder) viewHolder, position);
    }
}
