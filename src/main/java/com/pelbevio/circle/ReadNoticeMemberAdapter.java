/*
 * Shows the people a notice was delivered to as a clickable list, with a nickname, a head image
 * and, when known, a read time on each row. setMembers supplies the JSON array and refreshes the
 * list, and onCreateViewHolder and onBindViewHolder forward to createMemberViewHolder and
 * bindViewHolder. A row click passes the view and its adapter position to the ItemClickListener,
 * which can turn that position back into data with getMember.
 */
package com.pelbevio.circle;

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
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadNoticeMemberAdapter  extends RecyclerView.Adapter {

	private JSONArray members;
	private BaseActivity activity;
	private final ItemClickListener itemClickListener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindViewHolder((ReadNoticeMemberViewHolder) viewHolder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createMemberViewHolder(parent, viewType);
	}

	/**
	 * The context must be a BaseActivity, because it is cast here and then used both for inflating
	 * rows and as the Glide context.
	 */
	public ReadNoticeMemberAdapter(Context context, ItemClickListener itemClickListener) {
		this.activity = (BaseActivity) context;
		this.itemClickListener = itemClickListener;
	}

	/**
	 * A null array is replaced with an empty one, so getItemCount reports 0 instead of reading a
	 * null field.
	 */
	public void setMembers(JSONArray members) {
		if (members != null) {
			this.members = members;
		} else {
			this.members = new JSONArray();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return members.length();
	}

	public ReadNoticeMemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated with no parent, so layout parameters in the row XML are not resolved
		// against the RecyclerView.
		View itemView = LayoutInflater.from(activity).inflate(R.layout.read_notice_member_item, null, false);
		return new ReadNoticeMemberViewHolder(itemView);
	}

	public void bindViewHolder(ReadNoticeMemberViewHolder holder, int position) {
		JSONObject user = this.members.optJSONObject(position);
		String nickName = user.optString("NICKNAME");
		// Newlines are removed so that a nickname such as "ab\ncd" shows as "abcd" on a single
		// line.
		if (nickName.contains("\n")) {
			nickName = nickName.replace("\n", "");
		}
		holder.nickName.setText(nickName);
		String url = user.optString("HEADIMG");
		Glide.with(activity).load(url).centerCrop()
				.placeholder(R.drawable.fade_user_headimg)
				.crossFade().into(holder.headImage);

		// readDate is set only when the key exists and formats to non-empty text; otherwise the
		// view is left empty.
		holder.readDate.setText("");
		// The date text is cleared just above because a recycled holder may still show the read
		// time of the member it displayed before.
		if (user.has("READDATE")) {
			// 如果服务器提供已读日期，绑定在holder上
			String readNoticeLogDate = user.optString("READDATE");
			readNoticeLogDate = FriendlyDateUtils	.formatChineseDateTime(readNoticeLogDate);
			if (!TextUtils.isEmpty(readNoticeLogDate)) {
				holder.readDate.setText(readNoticeLogDate);
			}
		}
	}

	/**
	 * Returns null when the position is out of range or the entry there is not a JSON object.
	 */
	public JSONObject getMember(int position) {
		return members.optJSONObject(position);
	}

	class ReadNoticeMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView headImage;
		TextView nickName;
		TextView readDate;

		public ReadNoticeMemberViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			headImage = (ImageView) itemView.findViewById(R.id.headImage);
			nickName = (TextView) itemView.findViewById(R.id.nickName);
			readDate = (TextView) itemView.findViewById(R.id.readDate);
		}

		@Override
		public void onClick(View v) {
			itemClickListener.onItemClick2(v, getAdapterPosition());
		}
	}
}
