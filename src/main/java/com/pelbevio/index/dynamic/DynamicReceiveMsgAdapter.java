/*
 * Lists received like and comment notifications stored as ContentValues. Each row's MSG_BODY_TYPE
 * picks the style: the two LIKED types show the like icon, the two COMMENT types show the comment
 * text, and any other type binds nothing. Details come from the JSON in MSG_CONTENT and the time
 * from MSG_TIME, and the original post appears as text when originalTxt is present or as an image
 * when only originalImg is. Tapping a whole row reports its adapter position to the
 * ItemClickListener.
 */
package com.pelbevio.index.dynamic;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicReceiveMsgAdapter extends RecyclerView.Adapter {

    private final String simpleName = getClass().getSimpleName();

    private Context context;

    /**
     * Unset until setMessages runs; getItemCount, getMessage and addMessages all dereference it,
     * so setMessages must come first.
     */
    private List<ContentValues> messages;

    private ItemClickListener clickListener;

    /**
     * current messages
     */
    public List<ContentValues> getMessages() {
        return this.messages;
    }

    /**
     * Stores the caller's list itself and redraws every row.
     */
    public void setMessages(List<ContentValues> data) {
        this.messages = data;
        notifyDataSetChanged();
    }

    /**
     * add messages
     */
    public void addMessages(List<ContentValues> data) {
        // Appends into the list given to setMessages, which is the caller's own list.
        this.messages.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public DynamicReceiveMsgAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.clickListener = itemClickListener;
    }

    public ReceiveMsgViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.dynamic_receive_msg_log_item, null);
        return new ReceiveMsgViewHolder(itemView, viewType);
    }

    /**
     * Holds one row's views; the icon font is applied once when the holder is created, and the
     * whole row is the click target.
     */
    class ReceiveMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nickNameText;

        private TextView commentText;

        private TextView upDownIcon;

        private TextView timeText;

        private ImageView headImage;

        private ImageView contentImage;

        private TextView textContent;

        public ReceiveMsgViewHolder(View itemView, int viewType) {
            super(itemView);
            this.nickNameText = (TextView) itemView.findViewById(R.id.nickName);

            this.commentText = (TextView) itemView.findViewById(R.id.comment);
            this.upDownIcon = (TextView) itemView.findViewById(R.id.upDown);
            IconFontUtil.applyIconFont(context, upDownIcon, "iconfont_pelbevio.ttf");
            this.timeText = (TextView) itemView.findViewById(R.id.time);
            this.headImage = (ImageView) itemView.findViewById(R.id.headImage);
            this.contentImage = (ImageView) itemView.findViewById(R.id.imageContent);
            this.textContent = (TextView) itemView.findViewById(R.id.textContent);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Forwards through onItemClick2 with the holder's current adapter position.
            clickListener.onItemClick2(view, getAdapterPosition());
        }
    }

    public ContentValues getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ReceiveMsgViewHolder) holder, position);
    }

    public void bindMessage(ReceiveMsgViewHolder holder, int position) {

        ContentValues dynamicReceiveMsg = getMessage(position);

        // The equals calls are made on this value, so every message needs a MSG_BODY_TYPE.
        String bodyType = dynamicReceiveMsg.getAsString("MSG_BODY_TYPE");

        if (bodyType.equals("CAMPUSACTIVITYLIKED") || bodyType.equals("GROWTHRECORDLIKED")) {
            fillViewHolder(holder, dynamicReceiveMsg, true);
        } else if (bodyType.equals("CAMPUSACTIVITYCOMMENT") || bodyType.equals("GROWTHRECORDCOMMENT")) {
            fillViewHolder(holder, dynamicReceiveMsg, false);
        }
    }

    public JSONObject parseContent(ContentValues dynamicReceiveMsg) {
        // Parses MSG_CONTENT as a JSON object; malformed text prints the stack trace and returns
        // null.
        String messageStr = dynamicReceiveMsg.getAsString("MSG_CONTENT");
        JSONObject object = null;
        try {
            object = new JSONObject(messageStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void fillViewHolder(ReceiveMsgViewHolder viewHolder, ContentValues dynamicReceiveMsg, boolean isUpDown) {

        // A null parse result leaves the holder as it was.
        JSONObject message = parseContent(dynamicReceiveMsg);
        if (message != null) {
            viewHolder.nickNameText.setText(message.optString("nickName"));
            // The time is shown as stored, without formatting.
            viewHolder.timeText.setText(dynamicReceiveMsg.getAsString("MSG_TIME"));

            String headImgUrl = message.optString("headImg");
            Glide.with(context)
                    .load(headImgUrl)
                    .centerCrop()
                    .placeholder(R.drawable.fade_user_headimg)
                    .crossFade()
                    .into(viewHolder.headImage);

            // Like messages show the icon and hide the comment; comment messages do the opposite
            // and fill the comment text, which is empty when the key is absent.
            if (isUpDown) {
                viewHolder.upDownIcon.setVisibility(View.VISIBLE);
                viewHolder.commentText.setVisibility(View.GONE);
            } else {
                viewHolder.upDownIcon.setVisibility(View.GONE);
                viewHolder.commentText.setVisibility(View.VISIBLE);
                String comment = message.optString("comment");
                viewHolder.commentText.setText(comment);
            }

            // 原动态为文字时显示文字，为图片时显示图片
            if (message.has("originalTxt")) {
                viewHolder.textContent.setVisibility(View.VISIBLE);
                viewHolder.contentImage.setVisibility(View.GONE);
                viewHolder.textContent.setText(message.optString("originalTxt"));
            } else if (message.has("originalImg")) {
                viewHolder.textContent.setVisibility(View.GONE);
                viewHolder.contentImage.setVisibility(View.VISIBLE);
                String originalImgUrl = message.optString("originalImg");
                Glide.with(context)
                        .load(originalImgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.fade_logo)
                        .crossFade()
                        .into(viewHolder.contentImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
