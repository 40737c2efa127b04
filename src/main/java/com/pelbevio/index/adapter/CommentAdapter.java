/*
 * Backs a ListView of comments stored in a JSONArray, reusing the article row layout. The image
 * view shows an avatar, the title and count views show those fields, and the date view is taken
 * out of the layout. getView inflates a row only when no recycled view is given, and it caches the
 * row's views in a CommentViewHolder kept in the view's tag. The context passed in must be an
 * ArticleContentActivity.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.pelbevio.R;
import com.pelbevio.index.ArticleContentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {


    private JSONArray comments;
    private ArticleContentActivity activity;

    public CommentAdapter(Context context,JSONArray datas) {
        this.comments = datas;
        // Throws ClassCastException for any other Context type.
        this.activity=(ArticleContentActivity) context;
    }

    @Override
    public int getCount() {
        return comments.length();
    }

    @Override
    public Object getItem(int position) {
        return comments.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the array is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder viewHolder = null;
        if (convertView == null) {
            // With a null parent, the layout params of the XML root are not applied.
            convertView = LayoutInflater.from(activity).inflate(R.layout.article_item, null);
            viewHolder = new CommentViewHolder();

            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.image1);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.lookcount);
            RelativeLayout l = (RelativeLayout) convertView.findViewById(R.id.id_relativelayout_comment);
            // Removed once, when the row is created, and recycled rows keep it removed. The later
            // setText on dateView changes a view that is no longer shown.
            l.removeView(viewHolder.dateView);
            viewHolder.countView.setGravity(9);
            // The holder stored in the tag lets recycled views skip findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        JSONObject comment = (JSONObject) comments.opt(position);

        // The avatar is loaded only when Util.isOnMainThread() returns true. Otherwise the view keeps whatever it
        // showed before, including a recycled row's avatar.
        if (Util.isOnMainThread()) {
            // Glide is given the application context, so the load follows the application's
            // lifecycle rather than the activity's.
            Glide.with(activity.getApplicationContext())
                    .load(comment.optString("img"))
                    .centerCrop()
                    .placeholder(R.drawable.fade_user_headimg)
                    .into(viewHolder.avatarView);
        }
        viewHolder.titleView.setText(comment.optString("title"));
        viewHolder.dateView.setText(comment.optString("atTime"));
        viewHolder.countView.setText(comment.optString("count"));
        return convertView;
    }

    /**
     * Replaces the array reference and redraws the list.
     */
    public void setComments(JSONArray mDatas) {
        this.comments = mDatas;
        this.notifyDataSetChanged();
    }


    private final class CommentViewHolder {
        ImageView avatarView;
        TextView titleView;
        TextView dateView;
        TextView countView;
    }


}
