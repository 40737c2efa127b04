package com.pelbevio.circle;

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

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 通知列表adapter
 *
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {

    private NoticeListActivity activity;
    private List<ContentValues> items;
    private final ItemClickListener itemClickListener;
    private JSONArray circleMembers;
    private SQLiteDatabase database;

    /**
     * The activity is kept only when the context is a NoticeListActivity. Binding reads its user
     * id, and view creation inflates from it.
     */
    public NoticeAdapter(Context context,SQLiteDatabase db,ItemClickListener itemClickLinstener) {
    	if (context instanceof NoticeListActivity) {
			activity = (NoticeListActivity)context;
		}
      this.database = db;
        this.itemClickListener = itemClickLinstener;
    }

    public ContentValues getItem(int position) {
        return items.get(position);
    }
    
    public void setItems(List data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.notice_item, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder holder, int position) {
        ContentValues item = getItem(position);
        int fromId = item.getAsInteger("MSG_FROM");
        int circleId = item.getAsInteger("CIRCLE_ID");
        String msgSendDate = item.getAsString("MSG_TIME");
        String msgId = item.getAsString("MSG_ID");
        
        String msgContent = item.getAsString("MSG_CONTENT");
        // MSG_CONTENT is expected to be a JSON object. A parse failure or a missing "title" leaves
        // the title text as it was.
        try {
			JSONObject json = new JSONObject(msgContent);
			if (json.has("title")) {
				holder.title.setText(json.optString("title"));
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        String sendDate = "";
        // The date is written only when MSG_TIME is non-empty.
        if (!TextUtils.isEmpty(msgSendDate)) {
        	sendDate = FriendlyDateUtils.formatChineseDateTime(msgSendDate);
            holder.date.setText(sendDate);
		}
        
        // A notice from someone else shows the viewer's own read state. A notice the viewer sent
        // shows how many members have not read it.
        if (fromId != activity.getUserId()) {
			boolean hasRead = ChatDbHelper.hasReadNoticeRecord(database, activity.getUserId(), msgId);
			String readStatus = "未读";
			if (hasRead) {
				readStatus = "已读";
			}
			holder.readNoticeCount.setText(readStatus);
		} else {
			int[] readMembers = ChatDbHelper.queryReadNoticeMemberIds(database,circleId, msgId);
			if (readMembers.length > 0) {
				// One member is left out of the count. For example, 10 members with 3 read records
				// give "6人未读". circleMembers must be set before this runs.
				int unReadMemberCount = (circleMembers.length() - readMembers.length) - 1;
				holder.readNoticeCount.setText(unReadMemberCount+"人未读");
			} else {
				holder.readNoticeCount.setText("全部未读");
			}
		}
        
    }
    
    public void setCircleMembers(JSONArray circleMemeber){
    	this.circleMembers = circleMemeber;
    }
    
    /**
     * 处理接口加载的数据，赋值给适配器的数据源
     * @param list
     */
	public void addItems(List list) {
		items.addAll(list);
		notifyDataSetChanged();
	}

    class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    	
    	ImageView headImage;
        TextView date;
        TextView title;
        TextView readNoticeCount;
        
        View noticeLayout;
        
      
        public NoticeViewHolder(View v) {
            super(v);
            
            this.itemView.setOnClickListener(this);
            
            headImage = (ImageView) v.findViewById(R.id.headImage);
            title = (TextView) v.findViewById(R.id.title);
            date = (TextView) v.findViewById(R.id.date);
            readNoticeCount = (TextView) v.findViewById(R.id.readNoticeCount);
            noticeLayout = v.findViewById(R.id.notice_layout);
            
            noticeLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        	itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }


        
   
}
