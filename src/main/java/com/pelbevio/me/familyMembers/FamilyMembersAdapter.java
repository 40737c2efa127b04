/*
 * Shows a JSONArray of family-member objects in a RecyclerView. setData swaps the array and
 * redraws every row, and onBindViewHolder reads the object at each position with optJSONObject to
 * fill the nickname, relation and head image. Each holder sends taps on its familyMemberLayout
 * view to the one ItemClickListener shared by all rows, passing the holder's current adapter
 * position. getItem uses the same array, so a position from the listener can be turned back into
 * its member object.
 */
package com.pelbevio.me.familyMembers;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of the invited family members (items of invitedFamilyList.jspx's invitedFamilys). A tap on
 * an item's familyMemberLayout goes to the listener with the adapter position.
 */
public class FamilyMembersAdapter extends RecyclerView.Adapter<FamilyMembersAdapter.FamilyMemberViewHolder> {

    private final Context context;
    private final ItemClickListener itemClickListener;
    /**
     * Starts as an empty array, so getItemCount returns 0 and nothing is bound until setData is
     * called.
     */
    private JSONArray data = new JSONArray();

    public FamilyMembersAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void setData(JSONArray data) {
        // A null argument becomes an empty array, so length() and optJSONObject can always be
        // called on data. notifyDataSetChanged rebinds every visible row because no finer change
        // is known.
        this.data = data != null ? data : new JSONArray();
        notifyDataSetChanged();
    }

    public JSONObject getItem(int position) {
        // optJSONObject returns null for a position outside the array or an entry that is not an
        // object, for example position 5 of a 3-item array, instead of throwing.
        return data.optJSONObject(position);
    }

    @Override
    public FamilyMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.family_member_item, parent, false);
        return new FamilyMemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FamilyMemberViewHolder holder, int position) {
        JSONObject member = getItem(position);
        // A position with no JSONObject gets no binding at all.
        if (member != null) {
            holder.nickNameView.setText(member.optString("nickName"));
            holder.relationView.setText(member.optString("relation"));
            // optString gives an empty string for a missing key. The placeholder head image shows
            // while Glide loads the picture.
            Glide.with(context).load(member.optString("headImg")).placeholder(R.drawable.fade_user_headimg).into(holder.headImageView);
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    class FamilyMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView headImageView;
        TextView nickNameView;
        TextView relationView;

        FamilyMemberViewHolder(View itemView) {
            super(itemView);
            headImageView = (ImageView) itemView.findViewById(R.id.id_image);
            nickNameView = (TextView) itemView.findViewById(R.id.id_text_nickname);
            relationView = (TextView) itemView.findViewById(R.id.id_relation);
            // The listener goes on the view with the familyMemberLayout id, so only taps on that
            // view reach onClick.
            itemView.findViewById(R.id.familyMemberLayout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition is read when the tap happens, so it matches the current data.
                // It can be RecyclerView.NO_POSITION (-1) while an update is pending, and it is
                // passed on unchanged.
                itemClickListener.onItemClick2(v, getAdapterPosition());
            }
        }
    }
}
