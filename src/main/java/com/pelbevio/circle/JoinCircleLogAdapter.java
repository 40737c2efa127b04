/*
 * Lists join-circle request records held as ContentValues rows, each carrying a circle id, sender
 * id, status and message. Binding looks up the circle and the sender in the local SQLite database
 * through ChatDbHelper. If either is missing, the row's fields are cleared and the server is
 * asked; the reply is saved to the database and fills the row only if the holder still shows the
 * same ids. Those ids are kept as view tags on joinCircle and nickName so late replies can be
 * matched against recycled holders. Every row has view type 0, which bindUserInfo and
 * bindCircleInfo require before they write anything.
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
import com.pelbevio.common.util.manager.UserSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 加圈记录adapter
 *
 */
public class JoinCircleLogAdapter extends RecyclerView.Adapter<JoinCircleLogAdapter.JoinCircleLogViewHolder> {

    private Context context;
    private List<ContentValues> items;
    private final ItemClickListener itemClickListener;
    /**
     * Used both for the lookups in onBindViewHolder and for saving server replies.
     */
    private SQLiteDatabase database;
    private String tag = getClass().getSimpleName();
    private JSONArray circleMembers;

    public JoinCircleLogAdapter(Context context,
    		ItemClickListener itemClickLinstener,SQLiteDatabase db) {
        this.context = context;
        this.itemClickListener = itemClickLinstener;
        this.database = db;
        this.circleMembers = ChatDbHelper.queryAllCircleMembers(db);
    }

    public ContentValues getItem(int position) {
        return items.get(position);
    }
    
    /**
     * Returns the live list, so a caller's changes show up after the next notify.
     */
    public List getItems() {
        return items;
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
    public JoinCircleLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.join_circle_log_item, parent, false);
        return new JoinCircleLogViewHolder(view);
    }
    
    @Override
    public int getItemViewType(int position) {
    	 ContentValues item = getItem(position);
    	 // Each row must carry MSG_TYPE, because equals is called on it.
    	 String msgType = item.getAsString("MSG_TYPE");
    	 String msgBodyType = item.getAsString("MSG_BODY_TYPE");
    	 if (msgType.equals("JOIN")) {//加圈请求
			
		 }
    	// Every position is type 0, so there is one layout and the type-0 binding runs for each
    	// row.
    	return 0;
    }
    
    
    /**
     * Reads the nickname and head image under either camel-case or upper-case keys, preferring
     * camel case when both exist. It writes only for type 0. An empty image falls back to
     * pelbevio_video, and an empty nickname falls back to the app name.
     */
    private void bindUserInfo(JSONObject userInfo,JoinCircleLogViewHolder holder,int type){
		String nickName = null,headImage = null;
		if (userInfo.has("nickName")) {
			nickName = userInfo.optString("nickName");
		} else if (userInfo.has("NICKNAME")) {
			nickName = userInfo.optString("NICKNAME");
		}
		if (type == 0) {//加圈申请
			if (userInfo.has("headImg")) {
				headImage = userInfo.optString("headImg");
			} else if (userInfo.has("HEADIMG")) {
				headImage = userInfo.optString("HEADIMG");
			}
			
			if (!TextUtils.isEmpty(headImage)) {
				Glide.with(context).load(headImage).placeholder(R.drawable.pelbevio_video).into(holder.headImage);
			} else {
				holder.headImage.setImageResource(R.drawable.pelbevio_video);
			}
			if (!TextUtils.isEmpty(nickName)) {
				holder.nickName.setText(nickName);
			} else {
				holder.nickName.setText(R.string.app_name);
			}
		}
    }
    
    /**
     * Reads the name under either key spelling. An empty name leaves the text unchanged;
     * onBindViewHolder clears it only on the path that loads from the server.
     */
    private void bindCircleInfo(JSONObject circleInfo,JoinCircleLogViewHolder holder,int viewType){
    	String name = null;
    	if (circleInfo.has("name")) {
    		name = circleInfo.optString("name");
		}else if (circleInfo.has("NAME")) {
    		name = circleInfo.optString("NAME");
		}
    	if (viewType == 0) {//加圈申请
			if (!TextUtils.isEmpty(name)) {
				holder.joinCircle.setText(name);
			}
		}
    }

    @Override
    public void onBindViewHolder(JoinCircleLogViewHolder holder, int position) {
    	ContentValues item = getItem(position);
    	
    	// All three values are unboxed from Integer, so a missing column throws
    	// NullPointerException.
    	int circleId = item.getAsInteger("CIRCLE_ID");
    	int fromId = item.getAsInteger("MSG_FROM");
    	int status = item.getAsInteger("STATUS");
    	
    	// Both lookups run on every bind. A null result sends that part to the server.
    	JSONObject circleInfo = ChatDbHelper.queryCircleInfo(database,circleId);
    	JSONObject userInfo = ChatDbHelper.queryMemberInCircle(database, circleId, fromId);
    	
    	int viewType = getItemViewType(position);
    	if (viewType == 0) {//加圈申请
    		// The tags must be set before any load starts, because the reply callbacks compare
    		// against them to tell whether this holder still shows the same circle and sender.
    		holder.joinCircle.setTag(circleId);
    		holder.nickName.setTag(fromId);

    		if (circleInfo != null) {
    			bindCircleInfo(circleInfo, holder, viewType);
    		}else {
    			// Clears the name left by a previous row so it is not shown while the request is
    			// in flight.
    			holder.joinCircle.setText("");
    			loadCircleInfo(holder, circleId, viewType);
    		}
    		
    		if (userInfo != null) {
    			bindUserInfo(userInfo, holder, viewType);
    		}else {
    			// Cancels any avatar load still pending for this recycled view and resets it to
    			// the default image while the user is fetched.
    			Glide.clear(holder.headImage);
    			holder.headImage.setImageResource(R.drawable.pelbevio_video);
    			holder.nickName.setText("");
    			loadUserInfo(holder, circleId, fromId, viewType);
    		}
    		holder.joinLabel.setVisibility(View.VISIBLE);
    		holder.joinMessage.setText(item.getAsString("MSG_CONTENT"));
    		// Only 0, 3, 4 and 5 have labels here (not joined, rejected, ignored, approved). Any
    		// other value leaves the status text as it was.
    		if (status == 0) {//申请状态状态为0
    			holder.status.setText("未加入");
    		}else if (status == 3) {//申请状态状态为3
    			holder.status.setText("已拒绝");
			}else if (status == 4) {//申请状态状态为4
				holder.status.setText("已忽略");
			} else if (status == 5) {
				holder.status.setText("已通过");
			}
    		
		}
    }
    
    /**
     * The callback writes into the holder passed here only if that holder still shows circleId
     * when the response arrives.
     */
    private void loadCircleInfo(final JoinCircleLogViewHolder holder,final int circleId,final int viewType){
	  	 // The request carries the session's userId and token together with circleId.
	  	 JSONObject params = new JSONObject();
	        try {
	            params.put("userId", UserSession.getUserInfo().optInt("userId"));
	            params.put("token", UserSession.getUserInfo().optString("token"));
	            params.put("circleId", circleId);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        HttpClient.send("https://app.example/circle/circleInfo.jspx", params, 
	        	new HttpClient.HttpCallback(context) {
	                @Override
	                public void onResponse(Object result) {
	                	// The result is cast to JSONObject, and handleResponse then needs it to
	                	// hold a "circle" object.
	                	handleResponse((JSONObject)result);
	                }
	                
	                public void handleResponse(JSONObject response){
	                	if (response.has("circle")) {
	    					JSONObject circle = response.optJSONObject("circle");
	    					if (circle != null) {
	    						//处理圈子信息
	    						if (Integer.valueOf(circleId).equals(holder.joinCircle.getTag())) {
	    							bindCircleInfo(circle, holder, viewType);
	    						}
	    						//保存圈子信息到本地
	    						ChatDbHelper.saveCircleInfo(database, circle);
	    					}
	    				}
	                }

					// Errors are ignored, so the row keeps its cleared name until a later bind
					// asks again.
					@Override
					public void onError(Request request, Exception e) {
					}
	            }
	        );
    }
    
    
    /**
     * Asks the server for the sender, sent as generalUserId. The reply is matched against the
     * nickName tag, and circleId only files the saved member under that circle.
     */
    private void loadUserInfo(final JoinCircleLogViewHolder holder,final int circleId,final int userId, final int viewType){
	   	 JSONObject params = new JSONObject();
	        try {
	            params.put("userId", UserSession.getUserInfo().optInt("userId"));
	            params.put("token", UserSession.getUserInfo().optString("token"));
	            params.put("generalUserId", userId);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        HttpClient.send("https://app.example/user/getUserInfo.jspx", params, 
	        	new HttpClient.HttpCallback(context) {
	                @Override
	                public void onResponse(Object result) {
	                	handleResponse((JSONObject)result);
	                }
					public void handleResponse(JSONObject result) {
						 // A null or user-less result changes nothing.
						 if (result != null && result.has("user")) {
	    					JSONObject user = result.optJSONObject("user");
	    					if (user != null) {
	    						String nickName = user.optString("nickName");
	    						String headImage = user.optString("headImg");
	    						//处理用户信息
	    						if (Integer.valueOf(userId).equals(holder.nickName.getTag())) {
	    							bindUserInfo(user, holder, viewType);
	    						}
	    						// Saved even when the holder has moved on, so the next bind of
	    						// this record finds the member locally and makes no request.
	    						ChatDbHelper.saveCircleMember(database, user, circleId);
	    					}
	    				}
					}

					@Override
					public void onError(Request request, Exception e) {
					}
	            }
	        );
 }

    
    /**
     * 加载数据，赋值给适配器的数据源
     * @param list
     */
	public void addItems(List list) {
		// Appends to the current list and rebinds every row. setItems must have run first.
		items.addAll(list);
		notifyDataSetChanged();
	}

    class JoinCircleLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    	ImageView headImage;
    	TextView nickName,joinLabel,joinCircle,joinMessage,status;
      
        public JoinCircleLogViewHolder(View v) {
            super(v);
            // The row, the status view and joinCircleLog_layout share this listener, and the View
            // passed in tells them apart.
            this.itemView.setOnClickListener(this);
            headImage = (ImageView)v.findViewById(R.id.headImage);
            nickName = (TextView)v.findViewById(R.id.nickName);
            joinLabel = (TextView)v.findViewById(R.id.joinLabel);
            joinCircle = (TextView)v.findViewById(R.id.joinCircle);
            joinMessage = (TextView)v.findViewById(R.id.joinMessage);
            status = (TextView)v.findViewById(R.id.status);
            
            status.setOnClickListener(this);
            v.findViewById(R.id.joinCircleLog_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        	itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    
   
}
