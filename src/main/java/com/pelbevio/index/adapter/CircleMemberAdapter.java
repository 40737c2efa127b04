/*
 * Lists circle members from a JSONArray as rows with an avatar, a nickname and an optional role
 * label. onBindViewHolder pulls each member object by position, strips line breaks from the
 * nickname, maps the numeric role through ChatDbHelper.getRoleName and loads headImg with Glide
 * behind a placeholder. Taps on a row's layout go to the ItemClickListener with the adapter
 * position, which getItem turns back into the member object.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleMemberAdapter extends RecyclerView.Adapter<CircleMemberAdapter.CircleMemberViewHolder>{
    private String tag = getClass().getSimpleName();
    private Context context;
    private ItemClickListener itemClickListener;
    private JSONArray items;

    public CircleMemberAdapter(Context context, ItemClickListener mCircleMemberItemClickListener) {
        this.context = context;
        this.itemClickListener =  mCircleMemberItemClickListener;
        this.items = new JSONArray();
    }

    /**
     * Keeps the given array reference and redraws all rows.
     */
    public void setData (JSONArray mDatas) {
        this.items = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public CircleMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_member_item, parent, false);
        return new CircleMemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CircleMemberViewHolder holder, int position) {
        JSONObject user = items.optJSONObject(position);

        //昵称
        String nickName = user.optString("nickName");
        // Line breaks are removed so the name stays on one line: "ab\ncd" is shown as "abcd".
        if(nickName.contains("\n")){
            nickName = nickName.replace("\n", "");
        }
        holder.nameText.setText(nickName);

        //角色
        String role = ChatDbHelper.getRoleName(user.optInt("role"));
        if(!TextUtils.isEmpty(role)){
            holder.roleText.setVisibility(View.VISIBLE);
            holder.roleText.setText(role);
        }
        else {
            holder.roleText.setVisibility(View.GONE);
        }

        //头像
        Glide.with(context).load(user.optString("headImg")).centerCrop()
                .placeholder(R.drawable.fade_user_headimg).crossFade().into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public JSONObject getItem(int position) {

        // Returns null when the position has no JSONObject.
        return items.optJSONObject(position);
    }

    class CircleMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView avatar;
        private TextView nameText;
        private TextView roleText;
        private LinearLayout memberLayout;

        public CircleMemberViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.circle_image);
            nameText = (TextView) view.findViewById(R.id.id_text_title);
            roleText = (TextView) view.findViewById(R.id.role);
            memberLayout = (LinearLayout) view.findViewById(R.id.memberLayout);

            // Only the inner member layout is the click target.
            memberLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
