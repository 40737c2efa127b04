/*
 * Shows circle notices from locally stored message rows in a RecyclerView: join requests, refused
 * requests, removals from a circle and e-key sign-ins. getItemViewType maps each row's MSG_TYPE
 * and MSG_BODY_TYPE to a code from 0 to 3, and that code picks both the layout and the views the
 * holder looks up. onBindViewHolder fills each row from circle and member records cached in the
 * SQLite database. When a record is missing it asks the server, writes the answer to the database
 * and calls notifyDataSetChanged, so the next bind reads the cache. setMessages must run before
 * the list is measured, since the message list starts unset.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.BadgeView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleNoticeAdapter extends RecyclerView.Adapter<CircleNoticeAdapter.NoticeViewHolder> {
    private Context context;
    private SQLiteDatabase database;
    private String tag = getClass().getSimpleName();
    /**
     * This is the caller's list itself, not a copy; appendMessages adds to it, so it has to be
     * mutable.
     */
    private List<ContentValues> messages;
    private final ItemClickListener itemClickListener;
    private JSONArray memberList;

    /**
     * Holds the views for one row. Which fields are set depends on the view type: sign-in holders
     * (type 3) have no join views, and the other types have no msgText or sendTimeText.
     */
    class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView headImage;
        BadgeView badgeView;
        TextView nickNameText;
        TextView joinLabel;
        TextView joinCircle;
        TextView joinMessage;
        TextView statusText;

        TextView msgText;
        TextView sendTimeText;


        public NoticeViewHolder(View itemView, int viewType) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.headImage);
            nickNameText = (TextView) itemView.findViewById(R.id.nickName);

            // Types 0 to 2 all use the join-style fields, and type 3 uses the sign-in fields.
            switch (viewType) {
                case 0:
                case 1:
                case 2:
                    bindJoinViews();
                    break;
                case 3:
                    bindSignInViews();
                    break;
                default:
                    break;
            }
            // Every row gets a badge on its head image, which showBadge later sets from IS_READ.
            setupBadge(headImage);
            itemView.findViewById(R.id.circleNotice_layout).setOnClickListener(this);
        }

        private void bindSignInViews() {
            msgText = (TextView) itemView.findViewById(R.id.msg);
            sendTimeText = (TextView) itemView.findViewById(R.id.sendTime);
        }

        private void bindJoinViews() {
            joinLabel = (TextView) itemView.findViewById(R.id.joinLabel);
            joinCircle = (TextView) itemView.findViewById(R.id.joinCircle);
            joinMessage = (TextView) itemView.findViewById(R.id.joinMessage);
            statusText = (TextView) itemView.findViewById(R.id.status);
            // The status label is clickable on its own. Both it and the whole row go to the same
            // onClick, so the listener tells them apart by the view passed in.
            statusText.setOnClickListener(this);
        }

        private void setupBadge(View targetView) {
            badgeView = new BadgeView(CircleNoticeAdapter.this.context);
            badgeView.setHideOnNull(true);
            badgeView.setTargetView(targetView);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at click time rather than the position
            // it had when it was bound.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    public CircleNoticeAdapter(Context context, ItemClickListener itemClickListener, SQLiteDatabase database) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.database = database;
        memberList = ChatDbHelper.queryAllCircleMembers(database);
    }

    /**
     * Fetches one circle from the server, sending the session's userId and token. On success it
     * fills the holder captured here, stores the circle with saveCircleInfo and refreshes every
     * row. The captured holder may show another message by the time the answer arrives, but the
     * full refresh rebinds every row from the now-cached circle.
     */
    private void loadCircleInfo(final NoticeViewHolder holder, int circleId, final int viewType) {
        final JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("circleId", circleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.circle-app.example/circle/circleInfo.jspx", parames, new HttpClient.HttpCallback(context) {
            @Override
            public void onResponse(Object response) {
                handleResponse(((JSONObject) response));
            }

            public void handleResponse(JSONObject response) {
                // A response without a circle object changes nothing, so the row keeps its earlier
                // text and the next bind asks the server again.
                if (response.has("circle")) {
                    JSONObject circle = response.optJSONObject("circle");
                    if (circle != null) {
                        CircleNoticeAdapter.this.bindCircleInfo(circle, holder, viewType);
                        ChatDbHelper.saveCircleInfo(database, circle);
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception error) {

            }
        });
    }

    /**
     * Follows the same pattern as loadCircleInfo for the sender. It looks the user up by
     * generalUserId, binds the row, stores the user as a member of circleId and refreshes, so
     * queryMemberInCircle finds the user next time.
     */
    private void loadUserInfo(final NoticeViewHolder holder, final int circleId, int userId, final int viewType) {
        final JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.circle-app.example/user/getUserInfo.jspx", parames, new HttpClient.HttpCallback(context) {
            @Override
            public void onResponse(Object response) {
                handleResponse(((JSONObject) response));
            }

            public void handleResponse(JSONObject response) {
                if (response != null && response.has("user")) {
                    JSONObject user = response.optJSONObject("user");
                    if (user != null) {
                        CircleNoticeAdapter.this.bindUserInfo(user, holder, viewType);
                        ChatDbHelper.saveCircleMember(database, user, circleId);
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception error) {

            }
        });
    }

    // 0: join request, 1: request refused, 2: removed from circle, 3: e-key sign-in
    @Override
    public int getItemViewType(int position) {
        // Any combination not listed falls back to 0. For example, MSG_TYPE GROUP with body type
        // REFUSE is drawn as a join request, and JOIN matches whatever the body type is.
        int type = 0;
        ContentValues msg = getMessage(position);
        String msgType = msg.getAsString("MSG_TYPE");
        String msgBodyType = msg.getAsString("MSG_BODY_TYPE");
        if (msgType.equals("JOIN")) {
            type = 0;
        } else if (msgType.equals("SINGLE") && msgBodyType.equals("REFUSE")) {
            type = 1;
        } else if (msgType.equals("GROUP") && msgBodyType.equals("KICK")) {
            type = 2;
        } else if (msgType.equals("GROUP") && msgBodyType.equals("EKEYSIGNIN")) {
            type = 3;
        }

        return type;
    }

    public ContentValues getMessage(int position) {
        return messages.get(position);
    }

    public List getMessages() {
        return messages;
    }

    /**
     * Replaces the list by reference and redraws all rows.
     */
    public void setMessages(List messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 and 1 share one layout; the holder constructor then looks up views by the same
        // type.
        int resId = 0;
        switch (viewType) {
            case 0:
            case 1:
                resId = R.layout.circle_notice_item;
                break;
            case 2:
                resId = R.layout.notice_kick_item;
                break;
            case 3:
                resId = R.layout.ekeysignin_notice_item;
                break;
            default:
                break;
        }
        View itemView = LayoutInflater.from(context).inflate(resId, parent, false);
        NoticeViewHolder holder = new NoticeViewHolder(itemView, viewType);

        return holder;
    }

    /**
     * The IS_READ value is passed straight in as the badge count.
     */
    private void showBadge(final NoticeViewHolder holder, int readState) {
        holder.badgeView.setBadgeCount(readState);
    }

    /**
     * 绑定用户信息
     */
    private void bindUserInfo(JSONObject user, NoticeViewHolder holder, int viewType) {
        // Reads the nickname and head image under either the lowercase or the uppercase key,
        // trying lowercase first. In mode 0 the user fills the head image and title, falling back
        // to a default picture and the app name. In modes 1 and 2 the title belongs to the circle,
        // so only a handler line with the nickname goes into joinMessage.
        String nickName = null;
        if (user.has("nickName")) {
            nickName = user.optString("nickName");
        } else if (user.has("NICKNAME")) {
            nickName = user.optString("NICKNAME");
        }
        if (viewType == 0) {
            String headimgUrl = null;
            if (user.has("headImg")) {
                headimgUrl = user.optString("headImg");
            } else if (user.has("HEADIMG")) {
                headimgUrl = user.optString("HEADIMG");
            }
            if (!TextUtils.isEmpty(headimgUrl)) {
                Glide.with(context).load(headimgUrl).placeholder(R.drawable.fade_user_headimg).into(holder.headImage);
            } else {
                holder.headImage.setImageResource(R.drawable.pelbevio_video);
            }
            if (!TextUtils.isEmpty(nickName)) {
                holder.nickNameText.setText(nickName);
            } else {
                holder.nickNameText.setText(R.string.app_name);
            }
        } else if (viewType == 1 || viewType == 2) {
            if (!TextUtils.isEmpty(nickName)) {
                holder.joinMessage.setText("处理人:" + nickName);
            }
        }

    }

    /**
     * Works like bindUserInfo but for the circle. Mode 0 puts the circle name beside the join
     * label. Modes 1 and 2 make the circle the row's picture and title, using a default picture
     * and the app name when those are empty.
     */
    private void bindCircleInfo(JSONObject circle, NoticeViewHolder holder, int viewType) {
        String circleName = null;
        if (circle.has("name")) {
            circleName = circle.optString("name");
        } else if (circle.has("NAME")) {
            circleName = circle.optString("NAME");
        }
        if (viewType == 0) {
            if (!TextUtils.isEmpty(circleName)) {
                holder.joinCircle.setText(circleName);
            }
        } else if (viewType == 1 || viewType == 2) {
            String headimgUrl = null;
            if (circle.has("image")) {
                headimgUrl = circle.optString("image");
            } else if (circle.has("HEADIMG")) {
                headimgUrl = circle.optString("HEADIMG");
            }
            if (!TextUtils.isEmpty(headimgUrl)) {
                Glide.with(context).load(headimgUrl).placeholder(R.drawable.pelbevio_video).into(holder.headImage);
            } else {
                holder.headImage.setImageResource(R.drawable.pelbevio_video);
            }
            if (!TextUtils.isEmpty(circleName)) {
                holder.nickNameText.setText(circleName);
            } else {
                holder.nickNameText.setText(R.string.app_name);
            }
        }
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder holder, int position) {
        // Every row reads CIRCLE_ID, MSG_FROM, STATUS and IS_READ and looks up the cached circle
        // and member, including sign-in rows that use neither.
        ContentValues currentMessage = getMessage(position);
        String currentMessageSendDate = currentMessage.getAsString("MSG_TIME");
        int circleId = currentMessage.getAsInteger("CIRCLE_ID");
        int userId = currentMessage.getAsInteger("MSG_FROM");
        int status = currentMessage.getAsInteger("STATUS");
        int readState = currentMessage.getAsInteger("IS_READ");
        // Either lookup can return null, and a null sends that part of the row to the server
        // below.
        JSONObject circle = ChatDbHelper.queryCircleInfo(database, circleId);
        JSONObject member = ChatDbHelper.queryMemberInCircle(database, circleId, userId);

        showBadge(holder, readState);

        int viewType = getItemViewType(position);
        if (viewType == 0) {
            if (circle != null) {
                bindCircleInfo(circle, holder, 0);
            } else {
                loadCircleInfo(holder, circleId, 0);
            }
            if (member != null) {
                bindUserInfo(member, holder, 0);
            } else {
                loadUserInfo(holder, circleId, userId, 0);
            }

            holder.joinLabel.setVisibility(View.VISIBLE);
            holder.joinMessage.setText(currentMessage.getAsString("MSG_CONTENT"));
            // STATUS 0, 3, 4 and 5 map to not joined, refused, ignored and approved; any other
            // value leaves the label as it was.
            if (status == 0) {
                holder.statusText.setText("未加入");
            } else if (status == 3) {
                holder.statusText.setText("已拒绝");
            } else if (status == 4) {
                holder.statusText.setText("已忽略");
            } else if (status == 5) {
                holder.statusText.setText("已通过");
            }
        } else if (viewType == 1) {
            if (circle != null) {
                // For refused requests the circle supplies the picture and title, while the
                // sender's name becomes the handler line.
                bindCircleInfo(circle, holder, 1);
            } else {
                loadCircleInfo(holder, circleId, 1);
            }
            holder.joinLabel.setVisibility(View.GONE);
            holder.joinCircle.setText("申请被拒绝");
            if (member != null) {
                bindUserInfo(member, holder, 1);
            } else {
                loadUserInfo(holder, circleId, userId, 1);
            }
            if (status == 0) {
                holder.statusText.setText("未加入");
            } else if (status == 3) {
                holder.statusText.setText("已拒绝");
            } else if (status == 4) {
                holder.statusText.setText("已忽略");
            } else if (status == 5) {
                holder.statusText.setText("已通过");
            }
        } else if (viewType == 2) {
            if (circle != null) {
                // Passing 1 here gives the same result as 2, since both bind methods treat the two
                // modes alike.
                bindCircleInfo(circle, holder, 1);
            } else {
                loadCircleInfo(holder, circleId, 1);
            }
            holder.joinLabel.setVisibility(View.GONE);
            holder.joinCircle.setText("已将您移出圈子");
            if (member != null) {
                bindUserInfo(member, holder, 1);
            } else {
                loadUserInfo(holder, circleId, userId, 1);
            }
            // Removal rows carry no status, so the label is hidden.
            holder.statusText.setVisibility(View.GONE);
        } else if (viewType == 3) {
            String content = currentMessage.getAsString("MSG_CONTENT");
            try {
                // Sign-in content is a JSON object with cardImg and msg. If it does not parse, the
                // exception is only logged and the row keeps its earlier image and text.
                JSONObject contentJson = new JSONObject(content);
                String cardImg = contentJson.optString("cardImg");
                String msg = contentJson.optString("msg");
                Glide.with(context).load(cardImg).placeholder(R.drawable.fade_user_headimg).centerCrop().into(holder.headImage);
                holder.msgText.setText(msg);
                String formatTime = FriendlyDateUtils.formatChineseDateTime(currentMessageSendDate);
                if (!TextUtils.isEmpty(formatTime)) {
                    holder.sendTimeText.setText(formatTime);
                    holder.sendTimeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sendTimeText.setVisibility(View.GONE);
                }
                // The title shows the signed-in user's own nickname, not the sender's, and is
                // hidden when that nickname is empty.
                String nickName = UserSession.getNickName();
                if (!TextUtils.isEmpty(nickName)) {
                    holder.nickNameText.setText(nickName);
                    holder.nickNameText.setVisibility(View.VISIBLE);
                }else {
                    holder.nickNameText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds to the list given to setMessages and redraws all rows.
     */
    public void appendMessages(List messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }
}
