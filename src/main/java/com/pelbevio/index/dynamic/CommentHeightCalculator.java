/*
 * Measures the total pixel height a dynamic item's comment list will need before it is shown. The
 * constructor gives the comment JSON to the holder's comment adapter, builds each comment's styled
 * text through CommentSpanBuilder and measures it in an off-screen comment row, summing the
 * heights. It also collects the texts in holder.commentLines. applyLayout must come after
 * construction: it sizes the holder's comment container to the sum and hands the collected texts
 * to the adapter.
 */
package com.pelbevio.index.dynamic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentHeightCalculator {

    private DynamicViewHolder holder;
    private JSONArray commentsArray;
    private BaseActivity context;
    private View measureView;
    private int width;
    /**
     * Running sum of measured comment heights in pixels; it starts at 0, so an empty comment array
     * yields a height of 0.
     */
    private int height;


    public CommentHeightCalculator(JSONArray dynamicCommentJsonArray, DynamicViewHolder dynamicItemViewHolder, int commentsViewWidth) {
        commentsArray = dynamicCommentJsonArray;
        holder = dynamicItemViewHolder;
        width = commentsViewWidth;
        context = (BaseActivity) dynamicItemViewHolder.itemView.getContext();
        holder.commentAdapter.setDataArray(dynamicCommentJsonArray);
        inflateMeasureView();
    }

    private void inflateMeasureView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and never attached; it is used only for measuring and is
        // reused for every comment.
        measureView = inflater.inflate(R.layout.comment_item_for_calc, null);
        measureAllComments();
    }


    private void measureAllComments() {
        // A fresh list on each run; measureCommentHeight appends to it in array order, and
        // applyLayout passes this same list to the adapter.
        holder.commentLines = new ArrayList<>();
        for (int i = 0; i < commentsArray.length(); i++) {
            JSONObject object = commentsArray.optJSONObject(i);
            CharSequence commentCharSequence = CommentSpanBuilder.buildCommentText(context,holder, object);

            height += measureCommentHeight(commentCharSequence);
        }

    }


    // Lays the comment out in an off-screen view to get its height at the given width
    private int measureCommentHeight(CharSequence commentCharSequence) {
        holder.commentLines.add(commentCharSequence);
        TextView content = (TextView) measureView.findViewById(R.id.comment);
        // The fixed width in the layout params makes the text wrap at the comments view's width,
        // while the UNSPECIFIED specs below leave the height free to grow.
        content.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.setText(commentCharSequence);

        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        measureView.measure(width, height);
        return measureView.getMeasuredHeight();
    }

    public void applyLayout() {
        setCommentsHeight(height);
        holder.commentAdapter.setTexts(holder.commentLines);

    }


    private void setCommentsHeight(int height) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        if (holder.likeLayout.getVisibility() != View.VISIBLE) {
            // With the like row hidden, the container gets 10 extra pixels, so comments measuring
            // 40, 40 and 50 give 130 + 10 = 140. With the like row visible, the height is the bare
            // sum and the container's padding is cleared.
            layoutParams.height = height + 10;
        } else {
            holder.commentsContainer.setPadding(0, 0, 0, 0);
        }
        holder.commentsContainer.setLayoutParams(layoutParams);
    }
}
