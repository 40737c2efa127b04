/*
 * Adapter for the comment rows inside one dynamic item, fed by CommentHeightCalculator.
 * setDataArray supplies the comment JSON and setTexts supplies the prebuilt styled lines, and the
 * number of lines sets the row count. Binding pairs the text and the JSON at the same position,
 * and it wires a row click only for comments not written by the current user.
 */
package com.pelbevio.index.dynamic;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.CommentViewHolder> {

    private OnDynamicItemClickListener clickListener;
    private BaseActivity context;
    /**
     * Holder of the enclosing dynamic item; it is read only at click time, so its current position
     * is the one reported.
     */
    private RecyclerView.ViewHolder parentHolder;
    private JSONArray dataArray;
    private List<CharSequence> texts = new ArrayList<>();

    public CommentListAdapter(RecyclerView.ViewHolder parentItemView, OnDynamicItemClickListener dynamicOnClick) {
        context = (BaseActivity) parentItemView.itemView.getContext();
        parentHolder = parentItemView;
        clickListener = dynamicOnClick;
    }


    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
        CommentViewHolder holder = new CommentViewHolder(inflatedView);
        return holder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {

        JSONObject object = getCommentObject(position);
        // Rows whose JSON lacks the commenter's name or id keep whatever listener and background
        // the recycled holder already had.
        if (object != null && object.has("curruserName") && object.has("curruserId")) {
            int curruserId = object.optInt("curruserId");
            if (curruserId != context.getUserId()) {
                // setBackground needs API 16; older versions fall back to the deprecated
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.commentView.setBackground(ContextCompat.getDrawable(context, R.drawable.dynamic_comment_item_bg));
                } else {
                    holder.commentView.setBackgroundDrawable( ContextCompat.getDrawable(context, R.drawable.dynamic_comment_item_bg));
                }
                // setOnClickListener also makes the view clickable again, which undoes the
                // setClickable(false) call in the holder's constructor.
                holder.commentView.setOnClickListener(holder);
            }else {
                // The current user's own comments get no row click, although they get the same
                // background as other users' comments.
                holder.commentView.setOnClickListener(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.commentView.setBackground(ContextCompat.getDrawable(context, R.drawable.dynamic_comment_item_bg));
                } else {
                    holder.commentView.setBackgroundDrawable( ContextCompat.getDrawable(context, R.drawable.dynamic_comment_item_bg));
                }
            }
        }
        holder.commentView.setText(getText(position));

    }

    public CharSequence getText(int position) {
        // Positions wrap by the list size: with 3 texts, position 4 reads index 1.
        // getCommentObject wraps the same way by the JSON array's length, so both should hold the
        // same number of entries.
        return texts.get(position % texts.size());
    }

    public JSONObject getCommentObject(int position) {
        return dataArray.optJSONObject(position % dataArray.length());
    }

    public void setDataArray(JSONArray mDataJsonArray) {
        dataArray = mDataJsonArray;

    }


    @Override
    public int getItemCount() {
        return texts.size();
    }


    public void setTexts(List data) {
        // Keeps the caller's list itself, so it stays shared with the holder's commentLines, and
        // then rebinds every row.
        texts = data;
        notifyDataSetChanged();
    }

    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CommentTextView commentView;

        public CommentViewHolder(View v) {
            super(v);
            commentView = (CommentTextView) v.findViewById(R.id.comment);
            commentView.setHighlightColor(ContextCompat.getColor(context, R.color.lightgrey));
            commentView.setMovementMethod(CommentMovementMethod.getInstance());
            // Rows start out not focusable, clickable or long-clickable; binding adds a click
            // listener only for comments from other users.
            commentView.setFocusable(false);
            commentView.setClickable(false);
            commentView.setLongClickable(false);
        }

        @Override
        public void onClick(View v) {
            // Pairs the parent holder's adapter position with the comment object at this holder's.
            clickListener.onItemClick(v, parentHolder.getAdapterPosition(), getCommentObject(getAdapterPosition()));
        }
    }
}
