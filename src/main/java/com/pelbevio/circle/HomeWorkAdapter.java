/*
 * Shows homework entries held as ContentValues rows, each with a sender id (MSG_FROM) and a send
 * time (MSG_TIME). Binding formats the date and looks up the sender's avatar and nickname in a
 * member JSONArray given through setCircleMembers. It also hides the submit view when the hosting
 * HomeWorkListActivity reports an admin. The adapter depends on being created with that activity
 * as context, since inflation and the admin check go through it. Clicks on the row, its homework
 * layout or the submit view all go to one ItemClickListener.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Context;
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
import com.pelbevio.common.util.FriendlyDateUtils;

import java.util.List;

import org.json.JSONArray;

/** 作业列表adapter
 *
 */
public class HomeWorkAdapter extends RecyclerView.Adapter<HomeWorkAdapter.HomeWorkViewHolder> {

    /**
     * Stays null if the constructor's context is not a HomeWorkListActivity. onBindViewHolder
     * calls isAdmin on it, so it must be set.
     */
    private HomeWorkListActivity activity;
    /**
     * Null until setItems runs. getItemCount, getItem and addItems use it directly, so setItems
     * must come first.
     */
    private List<ContentValues> items;
    private final ItemClickListener itemClickListener;
    private JSONArray circleMembers;

    public HomeWorkAdapter(Context context,ItemClickListener itemClickLinstener) {
    	if (context instanceof HomeWorkListActivity) {
			activity = (HomeWorkListActivity)context;
		}
      
        this.itemClickListener = itemClickLinstener;
    }

    public ContentValues getItem(int position) {
        return items.get(position);
    }
    
    /**
     * Keeps the caller's list itself, so a later addItems grows that same list.
     */
    public void setItems(List data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HomeWorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.homework_item, parent, false);
        return new HomeWorkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeWorkViewHolder holder, int position) {
        ContentValues item = getItem(position);
        // getAsInteger returns an Integer. Unboxing it into int throws if MSG_FROM is absent or
        // cannot be converted.
        int fromId = item.getAsInteger("MSG_FROM");
        String msgSendDate = item.getAsString("MSG_TIME");
        String sendDate = FriendlyDateUtils.normalizeToDate(msgSendDate);
        holder.date.setText(sendDate);

        // Reads whatever setCircleMembers last stored, so set the members before rows are bound or
        // the names and avatars cannot be found.
        String headImg = ChatDbHelper.getMemberHeadImg(circleMembers, fromId);
    	String nickName = ChatDbHelper.getMemberNickName(circleMembers, fromId);
        // An empty headImg starts no load and shows the placeholder image.
        if (!TextUtils.isEmpty(headImg)) {
            Glide.with(activity).load(headImg).placeholder(R.drawable.fade_logo).into(holder.headImage);
		} else {
			// Glide.clear cancels any load still pending for this recycled view, so an older
			// avatar cannot land after the placeholder is set.
			Glide.clear(holder.headImage);
			holder.headImage.setImageResource(R.drawable.fade_logo);
		}
        if (!TextUtils.isEmpty(nickName)) {
        	// The nickname is wrapped in double quotes ahead of a fixed suffix. With no nickname,
        	// a fixed name is quoted in its place.
        	holder.title.setText("\""+nickName+"\""+"布置了作业");
		}else {
			holder.title.setText("\"乐学园\""+"布置了作业");
		}
        // The admin flag comes from the activity, so every row gets the same result.
        if (activity.isAdmin()) {
			holder.submit.setVisibility(View.GONE);
			holder.submit.setEnabled(false);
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

    class HomeWorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    	
    	ImageView headImage;
        TextView date,submit;
        TextView title;
        
        View homeWorkLayout;
        
      
        public HomeWorkViewHolder(View v) {
            super(v);
            
            // The whole row, the homework layout and the submit view share this listener, and the
            // receiver tells them apart by the View passed in.
            this.itemView.setOnClickListener(this);
            
            headImage = (ImageView) v.findViewById(R.id.headImage);
            title = (TextView) v.findViewById(R.id.title);
            date = (TextView) v.findViewById(R.id.date);
            submit = (TextView) v.findViewById(R.id.submit);
            homeWorkLayout = v.findViewById(R.id.homeWork_layout);
            
            homeWorkLayout.setOnClickListener(this);
            submit.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        	itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    
   
}
