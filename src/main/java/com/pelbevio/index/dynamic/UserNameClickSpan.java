package com.pelbevio.index.dynamic;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelbevio.R;

import org.json.JSONObject;

/**
 * Span over a user name in a comment line. A click forwards the commentCrew JSON and holder.getAdapterPosition() to
 * the holder's clickListener.
 */
class UserNameClickSpan extends ClickableSpan {
    Context context;
    DynamicViewHolder holder;
    Object commentCrew;

    public UserNameClickSpan(Context context, DynamicViewHolder dynamicItemViewHolder, JSONObject commentCrew) {
        this.context = context;
        holder = dynamicItemViewHolder;
        this.commentCrew = commentCrew;
    }

    @Override
    public void onClick(View widget) {
        holder.clickListener.onItemChildClick(widget,holder.getAdapterPosition(), commentCrew);
    }

	/**
	 * No underline and the dynamic_item_comm colour, so names read as styled text rather than
	 * links.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
		ds.setColor(ContextCompat.getColor(context, R.color.dynamic_item_comm));
	}
}
