package com.pelbevio.index.groupNotice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeAdapter extends RecyclerView.Adapter<GroupNoticeAdapter.NoticeViewHolder> {

    private BaseActivity activity;
    private final ItemClickListener itemClickListener;
    private JSONArray notices;

    /**
     * The context must be a BaseActivity or the cast throws; it is used for inflation and for
     * getUserId.
     */
    public GroupNoticeAdapter(Context context, ItemClickListener itemClickListener) {
        activity = (BaseActivity) context;
        this.itemClickListener = itemClickListener;
        this.notices=new JSONArray();
    }

    public JSONObject getNotice(int position){
        return this.notices.optJSONObject(position);
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes to it show up here. It
     * must not be null, since getItemCount reads its length.
     */
    public void setData(JSONArray notices) {
        this.notices = notices;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the current list instead of replacing it. A null argument throws.
     */
    public void addData(JSONArray notices){
        for(int i=0;i<notices.length();i++) {
            this.notices.put(notices.opt(i));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notices.length();
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.notice_item, parent, false);
        return new NoticeViewHolder(itemView);
    }

    /**
     * A missing list counts as unread. Entries match on optInt, so an entry without "userId"
     * compares as 0.
     */
    private boolean isReadByCurrentUser(JSONArray readList){
        if(readList!=null){
            for(int i=0;i<readList.length();i++) {
                JSONObject item=readList.optJSONObject(i);
                if(item.optInt("userId")==activity.getUserId())
                    return true;
            }
        }
        return false;
    }

    /**
     * Side effect: stores the parsed body back into the notice under "body". Returns null when the
     * body or BODY_STR is absent.
     */
    private String getNoticeTitle(JSONObject notice) {
        JSONObject noticeBody =ChatDbHelper.parseMessageBody(notice);
        JSONObject noticeBodyStr=null;
        if(noticeBody!=null) {
            try {
                notice.put("body", noticeBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            noticeBodyStr = noticeBody.optJSONObject("BODY_STR");
        }
        return noticeBodyStr!=null ? noticeBodyStr.optString("title") : null;
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder holder, int position) {
        JSONObject notice=getNotice(position);

        // optInt gives 0 if "msgFrom" is missing, so such a notice is handled as sent by someone
        // else.
        int fromId=notice.optInt("msgFrom");
        String sendTime=notice.optString("msgTime");
        JSONArray readList=notice.optJSONArray("readList");
        JSONArray unReadList=notice.optJSONArray("unreadList");

        String title=getNoticeTitle(notice);

        if(!TextUtils.isEmpty(title)) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(title);
        }
        else
            holder.titleView.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(sendTime)){
            sendTime=FriendlyDateUtils.formatChineseDateTime(sendTime);
            holder.dateView.setText(sendTime);
        }

        // Recipients see only their own read state. The sender sees the unread count, or the
        // whole-list label when there is no read list.
        if(fromId!= activity.getUserId()){
            String readCount=isReadByCurrentUser(readList)?"已读":"未读";
            holder.readCountView.setText(readCount);
        }
        else{
            if(readList==null)
                holder.readCountView.setText("全部未读");
            else if(unReadList!=null && unReadList.length()>0){
                holder.readCountView.setText(unReadList.length()+"人未读");
            }
        }
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View noticeLayout;
        ImageView avatarView;
        TextView titleView;
        TextView dateView;
        TextView readCountView;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            // Clicks on the root and on noticeLayout both reach onClick; the listener tells them
            // apart by the view it receives.
            itemView.setOnClickListener(this);
            this.noticeLayout= itemView.findViewById(R.id.notice_layout);
            this.avatarView=(ImageView)itemView.findViewById(R.id.headImage);
            this.titleView=(TextView)itemView.findViewById(R.id.title);
            this.dateView=(TextView)itemView.findViewById(R.id.date);
            this.readCountView=(TextView)itemView.findViewById(R.id.readNoticeCount);
            this.noticeLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

}
