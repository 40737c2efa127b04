/*
 * Binds a JSONArray of dynamic posts into RecyclerView rows held by DynamicViewHolder, filling
 * avatar, name, text with an expand state, image strip, time, address, delete button, like names
 * and comments from each JSON object. Layout sizes derive from the image container width given to
 * the constructor: the thumbnail size from a third of it, and comment heights from one line
 * measured once at construction times a line count estimated from character widths. Liking,
 * commenting and removal edit the held JSON in place and then notify the RecyclerView. getDynamic
 * and removeDynamic turn adapter positions into array indices by subtracting the count set through
 * setHeaderViewsCount.
 */
package com.pelbevio.index.dynamic;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAdapter extends DynamicBaseAdapter {

    /**
     * Context given to the constructor, cast to BaseActivity, so a context of another type fails
     * at construction; it supplies resources, the Glide scope and the current user's id and nick
     * name.
     */
    private BaseActivity activity;

    // 评论单行的view
    private View commentMeasureView;

    // 动态列表
    private JSONArray dynamics;

    /**
     * Passed into every view holder, which forwards its clicks to it.
     */
    private OnDynamicItemClickListener itemClickListener;

    // 动态manager中的图片容器宽度
    private int imageContainerWidth;

    // 缩略图宽高
    private int imageSize;

    // 列表头部view的数量
    private int headerCount;

    public DynamicAdapter(Context context, OnDynamicItemClickListener itemClickListener, int imageContainerWidth) {
        this.activity = (BaseActivity) context;
        this.itemClickListener = itemClickListener;
        this.dynamics = new JSONArray();
        this.imageContainerWidth = imageContainerWidth;
        // Thumbnail side is a third of the container width minus the padding dimension; the
        // integer division happens first, then the float result is truncated, e.g. width 1000 and
        // padding 8.5 give 333 - 8.5 = 324.5, stored as 324.
        this.imageSize = (int) (this.imageContainerWidth / 3 - activity.getResources().getDimension(R.dimen.scaleImage_padding));
        // measure a single comment line to get its height
        measureCommentView();
    }

    /**
     * Inflates the one-line comment layout without a parent and measures it with unspecified width
     * and height, so its measured height is the natural height of one comment line;
     * getCommentMeasuredHeight relies on this having run, which the constructor ensures.
     */
    private void measureCommentView() {
        commentMeasureView = LayoutInflater.from(activity).inflate(R.layout.comment_item_for_calc, null);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        commentMeasureView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Each row inflates dynamic_item with the parent's layout params but without attaching it, and
     * gets a holder that sizes thumbnails with imageSize and routes clicks to the shared listener.
     */
    public DynamicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.dynamic_item, parent, false);
        return new DynamicViewHolder(itemView, imageSize, itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DynamicViewHolder dynamicViewHolder = (DynamicViewHolder) holder;
        // optJSONObject returns null for an out-of-range or non-object slot, and then nothing is
        // bound.
        JSONObject dynamic = dynamics.optJSONObject(position);

        // bind the data
        if (dynamic != null) {
            // Each key is checked with has before reading; where a branch sets nothing, the view
            // keeps what an earlier item left in this recycled holder.
            if (dynamic.has("headImg")) {
                String headImgUrl = dynamic.optString("headImg");
                Glide.with(activity)
                        .load(headImgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.fade_user_headimg)
                        .crossFade()
                        .into(dynamicViewHolder.headImage);

            }
            if (dynamic.has("nickName")) {
                String nickName = dynamic.optString("nickName");
                if (!TextUtils.isEmpty(nickName) ) {
                    dynamicViewHolder.nickName.setText(nickName);
                }
            }
            if (dynamic.has("content")) {
                String content = dynamic.optString("content");
                if (!TextUtils.isEmpty(content)) {
                    // EXPAND_KEY holds the display state: 2 shows only the first 60 characters
                    // with the expand label, 1 shows the full text with the collapse label, 0
                    // hides the label; any other value leaves the label as it was but still sets
                    // the text.
                    if (dynamic.has("EXPAND_KEY")) {
                        int expand = dynamic.optInt("EXPAND_KEY");
                        if (expand == 2) {
                            dynamicViewHolder.expandText.setVisibility(View.VISIBLE);
                            content = content.substring(0, 60);
                            dynamicViewHolder.expandText.setText(R.string.dynamic_content_expand);
                        } else if (expand == 1) {
                            dynamicViewHolder.expandText.setVisibility(View.VISIBLE);
                            dynamicViewHolder.expandText.setText(R.string.collapse);
                        } else if (expand == 0) {
                            dynamicViewHolder.expandText.setVisibility(View.GONE);
                        }
                        dynamicViewHolder.contentText.setText(content);
                    }
                } else {
                    // Empty content clears the text and hides the expand label.
                    dynamicViewHolder.contentText.setText(content);
                    dynamicViewHolder.expandText.setVisibility(View.GONE);
                }
            }
            if (dynamic.has("attachs")) {
                dynamicViewHolder.imageContainer.setVisibility(View.VISIBLE);
                JSONArray attachs = dynamic.optJSONArray("attachs");
                if (attachs != null && attachs.length() > 0) {
                    // The strip is sized to the full container width and one thumbnail high, e.g.
                    // 1000 by 324, and the attachment array is handed to the image adapter.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageContainerWidth, imageSize);
                    dynamicViewHolder.imageContainer.setLayoutParams(layoutParams);
                    dynamicViewHolder.imageAdapter.setData(attachs);
                } else {
                    dynamicViewHolder.imageContainer.setVisibility(View.GONE);
                }
            } else {
                dynamicViewHolder.imageContainer.setVisibility(View.GONE);
            }
            if (dynamic.has("publishTime")) {
                String publishTime = dynamic.optString("publishTime");
                if (!TextUtils.isEmpty(publishTime)) {
                    dynamicViewHolder.sendTimeText.setText(FriendlyDateUtils.formatMessageTime(publishTime));
                }
            }
            if (dynamic.has("fromUser")) {
                int fromUser = dynamic.optInt("fromUser");
                // The delete button shows only when fromUser equals the signed-in user's id.
                if (fromUser == activity.getUserId()) {
                    dynamicViewHolder.deleteText.setVisibility(View.VISIBLE);
                } else {
                    dynamicViewHolder.deleteText.setVisibility(View.GONE);
                }
            }
            if (dynamic.has("publishAddress")) {
                String publishAddress = dynamic.optString("publishAddress");
                if (!TextUtils.isEmpty(publishAddress)) {
                    dynamicViewHolder.addressText.setText(publishAddress);
                    dynamicViewHolder.addressText.setVisibility(View.VISIBLE);
                } else {
                    dynamicViewHolder.addressText.setVisibility(View.GONE);
                }
            }
            if (dynamic.has("upDowns")) {
                JSONArray upDowns = dynamic.optJSONArray("upDowns");
                if (upDowns != null && upDowns.length() > 0) {
                    dynamicViewHolder.likeLayout.setVisibility(View.VISIBLE);
                    // Nick names of the like entries are appended each followed by a comma;
                    // entries that are not objects or lack nickName are skipped.
                    StringBuffer likeNemberNamesStr = new StringBuffer();
                    for (int i = 0; i < upDowns.length(); i++) {
                        JSONObject like = upDowns.optJSONObject(i);
                        if (like != null && like.has("nickName")) {
                            String memberName = like.optString("nickName");
                            likeNemberNamesStr.append(memberName).append(",");
                        }
                    }
                    // The final comma is dropped, so "A,B," becomes "A,B"; if no entry had a name
                    // the text is empty while the like layout stays visible.
                    dynamicViewHolder.likeMemberNamesText.setText(likeNemberNamesStr.length() > 0
                            ? likeNemberNamesStr.substring(0, likeNemberNamesStr.length() - 1) : "");
                } else {
                    dynamicViewHolder.likeLayout.setVisibility(View.GONE);
                }
            } else {
                dynamicViewHolder.likeLayout.setVisibility(View.GONE);
            }
            if (dynamic.has("comments")) {
                JSONArray comments = dynamic.optJSONArray("comments");
                if (comments != null && comments.length() > 0) {
                    // Like visibility was set in the block above, and the styling below reads it,
                    // so the like block has to run before this one.
                    dynamicViewHolder.commentsDivider.setVisibility(View.VISIBLE);
                    dynamicViewHolder.commentsContainer.setVisibility(View.VISIBLE);
                    // 没有赞的情况下，只有评论的样式
                    if (dynamicViewHolder.likeLayout.getVisibility() != View.VISIBLE) {
                        // 设置分割线不可见
                        dynamicViewHolder.commentsDivider.setVisibility(View.GONE);
                        // 设置评论样式为，单独包裹评论列表的样式
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // setBackground exists from API 16; older versions use the deprecated
                            // setBackgroundDrawable with the same drawable.
                            dynamicViewHolder.commentsContainer.setBackground(ContextCompat.getDrawable(activity, R.drawable.comment_like_bg));
                        } else {
                            //noinspection deprecation
                            dynamicViewHolder.commentsContainer.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.comment_like_bg));
                        }

                    } else {
                        // 有赞的情况下，除去赞一栏评论列表的样式
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // With likes visible the divider stays shown and the comment list gets
                            // no background of its own.
                            dynamicViewHolder.commentsContainer.setBackground(null);
                        } else {
                            dynamicViewHolder.commentsContainer.setBackgroundDrawable(null);
                        }
                    }

                    // Hands the comment array, the holder and the container width to
                    // CommentHeightCalculator, which applies the comment list layout.
                    CommentHeightCalculator heightCalculator = new CommentHeightCalculator(comments, dynamicViewHolder, imageContainerWidth);
                    heightCalculator.applyLayout();

                } else {
                    // An empty or non-array comments value hides both the list and its divider.
                    dynamicViewHolder.commentsContainer.setVisibility(View.GONE);
                    dynamicViewHolder.commentsDivider.setVisibility(View.GONE);
                }
            } else {
                // 没有评论和赞的情况下
                dynamicViewHolder.commentsDivider.setVisibility(View.GONE);
                dynamicViewHolder.commentsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Translates an adapter position to an array index by subtracting the header count, e.g.
     * position 3 with one header reads index 2; returns null when that index is out of range or
     * not an object.
     */
    public JSONObject getDynamic(int position) {
        return dynamics.optJSONObject(position - headerCount);
    }

    /**
     * Replaces the container's layout params with wrap-content width and the given height; without
     * visible likes the height gets 10 extra pixels, e.g. 280 becomes 290, while with likes the
     * container's padding is zeroed instead.
     */
    private void setCommentsHeight(DynamicViewHolder dynamicViewHolder, int recyclerViewHeight) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, recyclerViewHeight);
        if (dynamicViewHolder.likeLayout.getVisibility() != View.VISIBLE) {
            recyclerViewHeight += 10;
            layoutParams.height = recyclerViewHeight;
        } else {
            dynamicViewHolder.commentsContainer.setPadding(0, 0, 0, 0);
        }

        dynamicViewHolder.commentsContainer.setLayoutParams(layoutParams);
    }

    /**
     * True when any like entry's id equals the current user's id; every entry is scanned, and a
     * missing, empty or non-array upDowns gives false.
     */
    public boolean isLikedByCurrentUser(int position) {
        boolean result = false;
        final JSONObject dynamic = getDynamic(position);
        if (dynamic.has("upDowns")) {
            JSONArray upDowns = dynamic.optJSONArray("upDowns");
            if (upDowns != null && upDowns.length() > 0) {
                for (int i = 0; i < upDowns.length(); i++) {
                    JSONObject like = upDowns.optJSONObject(i);
                    if (like != null && like.has("id")) {
                        int memberId = like.optInt("id");
                        if (memberId == activity.getUserId()) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Index of the first like whose id matches the current user, or -1 when none does.
     */
    private int findCurrentUserLikePosition(JSONArray upDowns) {
        int currentUserLikePosition = -1;

        for (int i = 0; i < upDowns.length(); i++) {
            JSONObject like = upDowns.optJSONObject(i);
            if (like != null && like.has("id")) {
                int memberId = like.optInt("id");
                if (memberId == activity.getUserId()) {
                    currentUserLikePosition = i;
                    break;
                }
            }
        }
        return currentUserLikePosition;
    }

    /**
     * Builds a like entry with the current user's nick name and id, the same fields the bind code
     * lists and the match code compares; putOpt skips a null nick name.
     */
    private JSONObject buildCurrentUserLike() {
        JSONObject currentUserUp = new JSONObject();
        try {
            currentUserUp.putOpt("nickName", activity.getNickName());
            currentUserUp.putOpt("id", activity.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentUserUp;
    }

    /**
     * Adds the current user's like when absent and removes it when present, editing the dynamic's
     * upDowns array in place, then redraws the row; a dynamic with no upDowns key is left
     * unchanged and not redrawn.
     */
    public void toggleLike(int position) {
        JSONObject dynamic = getDynamic(position);
        if (dynamic.has("upDowns")) {
            JSONArray upDowns = dynamic.optJSONArray("upDowns");
            if (upDowns != null && upDowns.length() > 0) {
                int currentUserLikePosition = findCurrentUserLikePosition(upDowns);
                if (currentUserLikePosition == -1) {
                    // 本用户新赞
                    upDowns.put(buildCurrentUserLike());
                } else {
                    // 本用户取消赞
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // JSONArray.remove exists only from API 19; below that the slot is set to
                        // null, which the bind loop skips because optJSONObject yields null there.
                        upDowns.remove(currentUserLikePosition);
                    } else {
                        try {
                            upDowns.put(currentUserLikePosition, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // An empty or non-array upDowns is replaced by a new array holding only the
                // current user's like.
                JSONArray newUpDowns = new JSONArray();
                newUpDowns.put(buildCurrentUserLike());
                try {
                    dynamic.put("upDowns", newUpDowns);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // notifyItemChanged takes the adapter position, not the header-shifted index.
            notifyItemChanged(position);
        }
    }

    /**
     * Adds a comment to the dynamic shown by the holder and enlarges the
     * comments container by the height the comment text needs.
     */
    public void addComment(RecyclerView.ViewHolder viewHolder, JSONObject comment) {
        // Growth is line count times one measured line: 2 lines at 40 px add 80, so a 200 px
        // container becomes 280, or 290 when likes are hidden.
        DynamicViewHolder dynamicViewHolder = (DynamicViewHolder) viewHolder;
        // the styled text of the comment
        CharSequence commentcharSequence = CommentSpanBuilder.buildCommentText(activity, dynamicViewHolder, comment);

        // count the number of comment lines by text width
        int commentContentHeight = countCommentLines(commentcharSequence) * getCommentMeasuredHeight();

        // get current comment recycler view height
        int currentCommentRecyclerViewHeight = dynamicViewHolder.commentsContainer.getHeight();

        // enlarge the comments container by the new comment's height
        setCommentsHeight(dynamicViewHolder, (currentCommentRecyclerViewHeight + commentContentHeight));

        // The holder's current adapter position is shifted by the header count inside getDynamic
        // to find the data.
        final JSONObject jsonObject = getDynamic(dynamicViewHolder.getAdapterPosition());
        JSONArray comments = jsonObject.optJSONArray("comments");
        // A missing comments array is created with this comment as its first entry; otherwise the
        // comment is appended to the existing array.
        if (comments == null) {
            comments = new JSONArray();
            comments.put(comment);
            try {
                jsonObject.putOpt("comments", comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            comments.put(comment);
        }
        // refresh this item
        notifyItemChanged(dynamicViewHolder.getAdapterPosition());
    }

    /**
     * Removes the item at the header-shifted index and animates removal at the adapter position;
     * below API 19, which lacks JSONArray.remove, the slot is set to null instead.
     */
    public void removeDynamic(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dynamics.remove(position - headerCount);
        } else {
            try {
                dynamics.put(position - headerCount, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyItemRemoved(position);
    }

    /**
     * 计算评论需要多少行展示
     */
    private int countCommentLines(CharSequence commentContent) {
        double totalCommentWidthPX = 0d;
        int commentViewPaddingLeft = (int) activity.getResources().getDimension(R.dimen.padding);
        // Usable line width is the image container width minus the padding dimension.
        int commentViewContentWidth = imageContainerWidth - commentViewPaddingLeft;
        // Each character is measured alone in a fresh TextView with default text style and
        // unspecified size, and the widths are summed.
        for (char c : commentContent.toString().toCharArray()) {
            TextView textView = new TextView(activity);
            textView.setText(String.valueOf(c));
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            textView.measure(widthMeasureSpec, heightMeasureSpec);
            totalCommentWidthPX += textView.getMeasuredWidth();
        }
        // Text that fits counts as one line; otherwise the ratio is rounded up, e.g. 1300 px over
        // 600 px gives ceil(2.17) = 3; empty text sums to 0 and counts as one line.
        return totalCommentWidthPX <= commentViewContentWidth ? 1 : (int) Math.ceil(totalCommentWidthPX / commentViewContentWidth);
    }


    /**
     * Height of one comment line, set by measureCommentView in the constructor.
     */
    private int getCommentMeasuredHeight() {
        return commentMeasureView.getMeasuredHeight();
    }

    @Override
    public int getItemCount() {
        // The count is the array length; header views are not added to it.
        return dynamics.length();
    }

    public JSONArray getDynamics() {
        return dynamics;
    }

    /**
     * 设置当前的展示集合
     */
    public void setDynamics(JSONArray data) {
        // Keeps the caller's array itself, so later like and comment edits write into it, and
        // redraws every row.
        this.dynamics = data;
        notifyDataSetChanged();
    }

    /**
     * 添加更多的数据到原有的集合中
     */
    public void addDynamics(JSONArray dynamicJsonArray) {
        // Appends each element to the current array; elements are cast to JSONObject, so they must
        // be objects or null.
        for (int i = 0; i < dynamicJsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) dynamicJsonArray.opt(i);
            this.dynamics.put(jsonObject);
        }
        notifyDataSetChanged();
    }

    /**
     * The count getDynamic and removeDynamic subtract when turning adapter positions into array
     * indices.
     */
    public void setHeaderViewsCount(int headerViewsCount) {
        this.headerCount = headerViewsCount;
    }
}
