/*
 * Shows a list of letters, held as a JSONArray, in a RecyclerView. setData replaces the array and
 * appendData adds items to it, and each is followed by a full refresh. onCreateViewHolder inflates
 * a row, and onBindViewHolder fills it from the JSON object at that position. A tap on a row goes
 * through the holder to the ItemClickListener's onItemClick2 with the adapter position, and
 * getLetter lets the caller fetch the matching object.
 */
package com.pelbevio.index.letterBox;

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
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LetterAdapter extends RecyclerView.Adapter{
	/**
	 * Set only when the context is a LetterBoxActivity; it is the context used both for inflating
	 * rows and for Glide.
	 */
	private LetterBoxActivity activity;
	
	private JSONArray letters;
	private final ItemClickListener itemClickListener;
	
	public LetterAdapter(
            Context context,ItemClickListener itemClickListener) {
		if(context instanceof LetterBoxActivity){
			activity = (LetterBoxActivity) context;
		}
        this.itemClickListener = itemClickListener;
        letters = new JSONArray();
    }
	
	
	/**
	 * Keeps the caller's array itself rather than a copy; a null array shows zero rows.
	 */
	public void setData(JSONArray data){
        letters = data;
        notifyDataSetChanged(); 
    }

	@Override
	public int getItemCount() {
		return (letters == null) ? 0 : letters.length();
	}
	
	public LetterViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.letter_item, parent, false);
        return new LetterViewHolder(itemView);
    }
	
	class LetterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{ 
		ImageView headImage;
		TextView nickNameView;
		TextView sendTimeView;
		TextView titleView;
		TextView descriptionView;
		
		public LetterViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			headImage = (ImageView) itemView.findViewById(R.id.headImage);
			nickNameView = (TextView) itemView.findViewById(R.id.nickName);
			sendTimeView = (TextView) itemView.findViewById(R.id.sendTime);
			titleView = (TextView) itemView.findViewById(R.id.title);
			descriptionView = (TextView) itemView.findViewById(R.id.description);
		}
		
		@Override
		public void onClick(View v) {
			itemClickListener.onItemClick2(v, getAdapterPosition());
		}
	}
	
	public void bindItem(LetterViewHolder holder, int position) {
		// Missing keys come back from optString as empty strings, so a row is filled even from a
		// sparse object; sendTime, title and content are cleared when absent so a recycled row
		// shows no old text.
		JSONObject letter = letters.optJSONObject(position);
		String nickName = letter.optString("nickName");
		// Newlines are stripped so the nickname stays on one line, e.g. "Ann\nLee" shows as
		// "AnnLee".
		if(nickName.contains("\n")){
			nickName = nickName.replace("\n", "");
		}
		holder.nickNameView.setText(nickName);
		Glide.with(activity).load(letter.optString("headImg")).centerCrop().placeholder(R.drawable.fade_user_headimg).crossFade().into(holder.headImage);
		
		if(letter.has("sendTime")){
			String sendTime = letter.optString("sendTime");
			holder.sendTimeView.setText(FriendlyDateUtils.formatMessageTime(sendTime));
		}else{
			holder.sendTimeView.setText("");
		}
		
		if(letter.has("title")){
			String title = letter.optString("title");
			holder.titleView.setText(title);
		}else{
			holder.titleView.setText("");
		}

        String description;
		// The preview is the first line of the content or, for single-line content, its first 50
		// characters: "Hi\nthere" gives "Hi", and an 80-character line is cut to 50.
		if(letter.has("content")){
			String content = letter.optString("content");
			if(content.contains("\n")){
				description = content.substring(0, content.indexOf("\n"));
			}else{
				int maxTextLength = 50;
				description = content.substring(0, content.length() <= maxTextLength ? content.length() : maxTextLength);
			}
			holder.descriptionView.setText(description);
		}else{
			holder.descriptionView.setText("");
		}
	}
	
	/**
	 * Adds each item of list to the end of the current array, creating the array first if setData
	 * left it null.
	 */
	public void appendData(JSONArray list){
		if(letters == null){
			letters = new JSONArray();
		}
		for(int i = 0; i< list.length(); i++){
			JSONObject jsonObject = (JSONObject) list.opt(i);
			letters.put(jsonObject);
		}
		notifyDataSetChanged();
	}
	
	public JSONObject getLetter(int position){
		return letters.optJSONObject(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((LetterViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
		return createItemHolder(group, viewType);
	}
}
