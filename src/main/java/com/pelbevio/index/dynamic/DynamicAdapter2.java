/*
 * Feeds a RecyclerView with posts held in a JSONArray, binding each post's text, a publish-date
 * label and a grid of up to three image attachments. setData replaces the array as a whole.
 * toggleLike, deleteDynamic and addComment change it in place, and only the last two notify the
 * adapter. getDynamic and deleteDynamic subtract headerCount, set through setHeaderCount, from
 * adapter positions to get array indices. Clicks on a row's content area go to the supplied
 * ItemClickListener with the holder's adapter position.
 */
package com.pelbevio.index.dynamic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAdapter2 extends DynamicBaseAdapter {
    /**
     * Context from the constructor, cast to BaseActivity. It inflates rows, resolves dimensions,
     * drives Glide and supplies the current user's id and nickname.
     */
    private BaseActivity activity;
    /**
     * Number of header rows ahead of the posts, subtracted from adapter positions to get array
     * indices; it stays 0 until setHeaderCount is called.
     */
    private int headerCount;
    /**
     * Side length in pixels of the square image area. One image fills it, while two or three
     * images split it into halves reduced by imageMargin.
     */
    private int imageContainerWidth;
    /**
     * Pixel gap on each side of a split between tiles. Each half is reduced by this amount, so two
     * halves plus their margins add back up to the full width.
     */
    private int imageMargin = 2;
    /**
     * Posts being shown. Each one is a JSONObject read for "content", "publishTime", "attachs",
     * "upDowns" and "comments".
     */
    private JSONArray dynamics;
    private ItemClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDynamicViewHolder(parent, viewType);
    }

    /**
     * Throws ClassCastException unless the context is a BaseActivity. The adapter starts with an
     * empty array, so getItemCount is 0 until setData is called.
     */
    public DynamicAdapter2(Context context, ItemClickListener dynamicOnClick, int imageContainerWith) {
        activity = (BaseActivity) context;
        dynamics = new JSONArray();
        imageContainerWidth = imageContainerWith;
        clickListener = dynamicOnClick;
    }

    /**
     * Every view type gets the same row layout, because viewType is not used.
     */
    public DynamicViewHolder createDynamicViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.my_dynamic_item, parent, false);
        return new DynamicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DynamicViewHolder holder = (DynamicViewHolder) viewHolder;

        JSONObject dynamic = dynamics.optJSONObject(i);

        // content
        holder.contentView.setText(dynamic.optString("content"));

        //date
        String publishTime = dynamic.optString("publishTime");
        Object publishTimeObject;
        // Rows after the first describe their time relative to the previous post's time, and a
        // null result hides the label. The first row always gets a description of its own time.
        if (i != 0) {
            JSONObject pDynamic = dynamics.optJSONObject(i - 1);
            String pPublishTime = pDynamic.optString("publishTime");
            publishTimeObject = FriendlyDateUtils.describeDateChange(publishTime, pPublishTime);
        } else {
            publishTimeObject = FriendlyDateUtils.describePublishTime(publishTime);
        }

        int textSize = (int) activity.getResources().getDimension(R.dimen.dynamicPublishTimeSize);
        if (publishTimeObject != null) {
            holder.publishDateView.setVisibility(View.VISIBLE);

            // The helper returns either a plain string, which gets a day-size span at the
            // publish-time dimension, or a JSONObject that CommentSpanBuilder turns into styled
            // text.
            if (publishTimeObject instanceof String) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(String.valueOf(publishTimeObject));
                CommentSpanBuilder.setDaySizeSpan(spannableStringBuilder, String.valueOf(publishTimeObject), textSize);
                holder.publishDateView.setText(spannableStringBuilder);
            } else if (publishTimeObject instanceof JSONObject) {
                JSONObject publishTimeJson = (JSONObject) publishTimeObject;

                CharSequence publishTimeCharacter = CommentSpanBuilder.buildPublishTime(publishTimeJson, textSize);
                holder.publishDateView.setText(publishTimeCharacter);
            }
        } else {
            // INVISIBLE keeps the label's space in the layout, unlike the GONE used for the image
            // grid below.
            holder.publishDateView.setVisibility(View.INVISIBLE);
        }

        // grid image
        JSONArray attachs = dynamic.optJSONArray("attachs");
        if (attachs != null && attachs.length() > 0) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            // Holders are recycled, so tiles from the previously bound post must be removed before
            // the new ones are added.
            holder.imageContainer.removeAllViews();

            if (attachs.length() == 1) {
                ImageView image = new ImageView(activity);
                // A single attachment fills the whole square and is stretched with FIT_XY rather
                // than cropped.
                image.setScaleType(ImageView.ScaleType.FIT_XY);

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED));
                layoutParams.width = imageContainerWidth;
                layoutParams.height = imageContainerWidth;

                String attachUrl = attachs.optJSONObject(0).optString("attachUrl");
                Glide.with(activity).load(attachUrl).placeholder(R.drawable.fade_logo).crossFade().into(image);
                holder.imageContainer.addView(image, layoutParams);
            } else if (attachs.length() == 2) {
                // Two attachments sit side by side in row 1, columns 0 and 1, each at full height
                // and half width. With a width of 300, each tile is 300/2 - 2 = 148 wide, and 148
                // + 2 + 2 + 148 = 300.
                holder.imageContainer.setColumnCount(2);

                ImageView image1 = new ImageView(activity);
                image1.setScaleType(ImageView.ScaleType.CENTER_CROP);

                GridLayout.LayoutParams layoutParams1 = new GridLayout.LayoutParams(
                        GridLayout.spec(1, 1),
                        GridLayout.spec(0, 1));
                layoutParams1.rightMargin = imageMargin;
                layoutParams1.width = imageContainerWidth / 2 - imageMargin;
                layoutParams1.height = imageContainerWidth;

                String attachUrl1 = attachs.optJSONObject(0).optString("attachUrl");
                Glide.with(activity).load(attachUrl1).placeholder(R.drawable.fade_logo).crossFade().into(image1);
                holder.imageContainer.addView(image1, layoutParams1);

                ImageView image2 = new ImageView(activity);
                image2.setScaleType(ImageView.ScaleType.CENTER_CROP);

                GridLayout.LayoutParams layoutParams2 = new GridLayout.LayoutParams(
                        GridLayout.spec(1, 1),
                        GridLayout.spec(1, 1));
                layoutParams2.leftMargin = imageMargin;
                layoutParams2.width = imageContainerWidth / 2 - imageMargin;
                layoutParams2.height = imageContainerWidth;

                String attachUrl2 = attachs.optJSONObject(1).optString("attachUrl");
                Glide.with(activity).load(attachUrl2).placeholder(R.drawable.fade_logo).crossFade().into(image2);
                holder.imageContainer.addView(image2, layoutParams2);
            } else if (attachs.length() == 3) {
                // Three attachments: the first spans both rows of column 0 at full height, and the
                // other two stack in column 1 as half squares. With a width of 300 the right tiles
                // are 148 by 148, and 148 + 2 + 2 + 148 = 300 matches the left tile's height.
                holder.imageContainer.setRowCount(2);
                holder.imageContainer.setColumnCount(2);

                ImageView image1 = new ImageView(activity);
                image1.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // layout params
                GridLayout.LayoutParams layoutParams1 = new GridLayout.LayoutParams(
                        GridLayout.spec(0, 2),
                        GridLayout.spec(0, 1));
                layoutParams1.rightMargin = imageMargin;
                layoutParams1.width = imageContainerWidth / 2 - imageMargin;
                layoutParams1.height = imageContainerWidth;

                // image source
                String attachUrl1 = attachs.optJSONObject(0).optString("attachUrl");
                Glide.with(activity).load(attachUrl1).placeholder(R.drawable.fade_logo).crossFade().into(image1);
                holder.imageContainer.addView(image1, layoutParams1);

                ImageView image2 = new ImageView(activity);
                image2.setScaleType(ImageView.ScaleType.CENTER_CROP);

                GridLayout.LayoutParams layoutParams2 = new GridLayout.LayoutParams(
                        GridLayout.spec(0, 1),
                        GridLayout.spec(1, 1));
                layoutParams2.bottomMargin = imageMargin;
                layoutParams2.leftMargin = imageMargin;
                layoutParams2.width = imageContainerWidth / 2 - imageMargin;
                layoutParams2.height = imageContainerWidth / 2 - imageMargin;

                String attachUrl2 = attachs.optJSONObject(1).optString("attachUrl");
                Glide.with(activity).load(attachUrl2).placeholder(R.drawable.fade_logo).crossFade().into(image2);
                holder.imageContainer.addView(image2, layoutParams2);

                ImageView image3 = new ImageView(activity);
                image3.setScaleType(ImageView.ScaleType.CENTER_CROP);

                GridLayout.LayoutParams layoutParams3 = new GridLayout.LayoutParams(
                        GridLayout.spec(1, 1),
                        GridLayout.spec(1, 1));
                layoutParams3.topMargin = imageMargin;
                layoutParams3.leftMargin = imageMargin;
                layoutParams3.width = imageContainerWidth / 2 - imageMargin;
                layoutParams3.height = imageContainerWidth / 2 - imageMargin;

                String attachUrl3 = attachs.optJSONObject(2).optString("attachUrl");
                Glide.with(activity).load(attachUrl3).placeholder(R.drawable.fade_logo).crossFade().into(image3);
                holder.imageContainer.addView(image3, layoutParams3);
            }
        } else {
            // GONE removes the grid's space entirely for posts without attachments.
            holder.imageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index of the first entry whose "id" equals the current user's id, or -1 if there
     * is none. Entries that are not objects or lack "id" are skipped, and so are slots set to null
     * by toggleLike.
     */
    private int findUserLikeIndex(JSONArray upDowns) {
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
     * putOpt skips null values, so a null nickname leaves that key out of the built object.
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
     * Adds the current user's like if it is absent and removes it if present, but only when the
     * post already has an "upDowns" key. A post without that key is left unchanged, and the
     * adapter is not notified.
     */
    public void toggleLike(int position) {
        JSONObject dynamic = getDynamic(position);

        if (dynamic.has("upDowns")) {
            JSONArray upDowns = dynamic.optJSONArray("upDowns");
            if (upDowns != null && upDowns.length() > 0) {
                int currentUserLikePosition = findUserLikeIndex(upDowns);
                if (currentUserLikePosition == -1) {
                    upDowns.put(buildCurrentUserLike());
                } else {
                    // JSONArray.remove exists only from API 19. On older platforms the slot is set
                    // to null instead, which keeps the array's length.
                    if (Build.VERSION.SDK_INT >= 19) {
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
                // An empty "upDowns" array, or a value that is not an array, is replaced by a new
                // array holding only the current user's like.
                JSONArray upDowns1 = new JSONArray();
                upDowns1.put(buildCurrentUserLike());

                try {
                    dynamic.put("upDowns", upDowns1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deleteDynamic(int position) {
        // Same API 19 split as in toggleLike. On older platforms the post's slot becomes null and
        // the array length stays the same.
        if (Build.VERSION.SDK_INT >= 19) {
            dynamics.remove(position - headerCount);
        } else {
            try {
                dynamics.put(position - headerCount, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        notifyItemRemoved(position);

        // For example, headerCount 1 and position 3 remove element 2, and position 3 is passed
        // to notifyItemChanged only while an element 2 still exists.
        if (position - headerCount < dynamics.length()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the array length alone; headerCount is not added.
        return dynamics.length();
    }

    public void setData(JSONArray data) {
        // Keeps the caller's array itself, so the in-place edits made by toggleLike, deleteDynamic
        // and addComment show up in it. notifyDataSetChanged rebinds every row.
        dynamics = data;
        notifyDataSetChanged();
    }

    public JSONObject getDynamic(int position) {
        // optJSONObject returns null when the computed index is out of range or the entry is not
        // an object.
        return dynamics.optJSONObject(position - headerCount);
    }

    public void setHeaderCount(int headerViewsCount) {
        this.headerCount = headerViewsCount;
    }

    /**
     * Appends the comment to the post at the holder's current adapter position, creating the
     * "comments" array when it is missing, then rebinds that row.
     */
    public void addComment(RecyclerView.ViewHolder viewHolder, JSONObject comment) {
        int selectedPostion = viewHolder.getAdapterPosition();
        JSONObject jsonObject = getDynamic(selectedPostion);

        JSONArray comments = jsonObject.optJSONArray("comments");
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

        notifyItemChanged(selectedPostion);
    }

    /**
     * Looks up the row's views once per inflated row; only the content layout gets a click
     * listener.
     */
    class DynamicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView publishDateView;
        public View contentLayout;
        public GridLayout imageContainer;
        public TextView contentView;

        public DynamicViewHolder(View v) {
            super(v);
            publishDateView = ((TextView) v.findViewById(R.id.publishDate));
            contentLayout = v.findViewById(R.id.dynamicContentLayout);
            imageContainer = (GridLayout) v.findViewById(R.id.imageContainer);
            contentView = (TextView) v.findViewById(R.id.content);
            contentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects any moves or removals since the
            // row was bound.
            clickListener.onItemClick2(v, getAdapterPosition());
        }
    }
}
