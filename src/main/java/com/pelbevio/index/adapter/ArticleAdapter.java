/*
 * Feeds a RecyclerView of articles held in a JSONArray and chooses, per row, between a
 * single-image layout and a three-image layout. getItemViewType reads each article's type and its
 * string-encoded image list through parseImages. onCreateViewHolder inflates the matching layout,
 * and it passes the view type to ArticleViewHolder so only image rows look up the extra image
 * views. onBindViewHolder fills the title, date and read count, then loads the images through
 * Glide. A tap on a row is passed to the ItemClickListener with the row's adapter position.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    private final ItemClickListener itemClickListener;
    private final Context context;
    /**
     * Replaced whole by setArticles or grown in place by addArticles; every bind and view-type
     * lookup reads rows from it by position.
     */
    private JSONArray articles;

    public ArticleAdapter(Context c, ItemClickListener aItemClickListener) {
        context = c;
        articles = new JSONArray();
        itemClickListener = aItemClickListener;
    }

    /**
     * Returns the raw element, or null when the position is out of range, since opt does not
     * throw.
     */
    public Object getItem(int position) {
        return articles.opt(position);
    }

    /**
     * Appends each element of mDatas in order after the current rows. No change notification is
     * sent here, so the new rows appear only after a later notify call.
     */
    public void addArticles(JSONArray mDatas) {
        for (int i = 0; i < mDatas.length(); i++) {
            articles.put(mDatas.opt(i));
        }
    }

    /**
     * Keeps the caller's array itself, not a copy, then redraws every row.
     */
    public void setArticles(JSONArray mDatas) {
        this.articles = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.length();
    }

    /**
     * The "images" field holds a JSON array encoded as a string. A string that fails to parse,
     * such as an empty one, gives an empty array.
     */
    private JSONArray parseImages(JSONObject article) {
        String articleImagesStr = article.optString("images");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(articleImagesStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    @Override
    public int getItemViewType(int position) {
        // Worked cases: type 0 with two or more images gives IMAGE_TYPE, and type 0 with zero or
        // one image stays TEXT_TYPE. Type 1 gives VEDIO_TYPE. A missing type is read as 0 by
        // optInt, and any other value stays TEXT_TYPE.
        int viewType = TEXT_TYPE;
        JSONObject article = (JSONObject) articles.opt(position);
        int type = article.optInt("type");
        if (type == 0) {
            JSONArray images = parseImages(article);
            if (images.length() > 1) {//多图
                viewType = IMAGE_TYPE;
            }
        } else if (type == 1) {
            viewType = VEDIO_TYPE;
        }
        return viewType;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == TEXT_TYPE
                || viewType == VEDIO_TYPE
                ) {
            // Text and video rows share one layout, so both bind only through image1View.
            v = LayoutInflater.from(context).inflate(R.layout.article_item, parent, false);
        } else if (viewType == IMAGE_TYPE) {
            v = LayoutInflater.from(context).inflate(R.layout.article_image_item, parent, false);
        }
        // The view type goes to the holder so it looks up image2 and image3 only in the
        // three-image layout.
        ArticleViewHolder vh = new ArticleViewHolder(v, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        JSONObject article = (JSONObject) articles.opt(position);
        holder.titleView.setText(article.optString("title"));
        holder.dateView.setText(article.optString("date"));
        holder.lookCountView.setText(article.optString("readTimes") + "阅读");

        // Re-derived from the article, which runs parseImages again for this row.
        int viewType = getItemViewType(position);

        // Every row type reads the first image; an article without one gets the placeholder.
        JSONArray images = parseImages(article);
        JSONObject image1 = images.optJSONObject(0);
        String image1Url = image1 != null ? image1.optString("url") : null;

        if (viewType == TEXT_TYPE
                || viewType == VEDIO_TYPE
                ) {
            Glide.with(context).load(image1Url).centerCrop().placeholder(R.drawable.fade_logo).crossFade().into(holder.image1View);
        } else if (viewType == IMAGE_TYPE) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The screen width minus 8 pixels is split three ways at a 3:2 ratio, with integer
            // division. A 1080-pixel screen gives width (1080 - 8) / 3 = 357 and height (357 / 3)
            // * 2 = 238.
            int width = (dm.widthPixels - 8) / 3;
            int height = (width / 3) * 2;

            int imageCount = images.length();
            // Only the first three images are loaded. Image views past the image count are
            // cleared.
            for (int i = 0; i < imageCount; i++) {
                String imageUrl = ((JSONObject) images.opt(i)).optString("url");
                if (i == 0) {
                    Glide.with(context).load(imageUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade().override(width, height).into(holder.image1View);
                } else if (i == 1) {
                    Glide.with(context).load(imageUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade().override(width, height).into(holder.image2View);
                } else if (i == 2) {
                    Glide.with(context).load(imageUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade().override(width, height).into(holder.image3View);
                }
            }
            // IMAGE_TYPE needs more than one image, so this branch runs only with exactly two.
            // Without it, a recycled holder's third view would keep the previous row's picture.
            if (imageCount < 3) {
                Glide.clear(holder.image3View);
                holder.image3View.setImageDrawable(null);
            }
        }
    }

    /**
     * Row view type ids. They only need to differ from one another, and the holder checks
     * IMAGE_TYPE to decide which views to look up.
     */
    private static final int TEXT_TYPE = 0;
    private static final int VEDIO_TYPE = 1;
    private static final int IMAGE_TYPE = 6;

    /**
     * image2View and image3View stay null for text and video rows, so only IMAGE_TYPE binding may
     * touch them.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final ImageView image1View;
        final TextView dateView;
        final TextView lookCountView;
        ImageView image2View;
        ImageView image3View;

        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.title);
            image1View = (ImageView) itemView.findViewById(R.id.image1);
            dateView = (TextView) itemView.findViewById(R.id.date);
            lookCountView = (TextView) itemView.findViewById(R.id.lookcount);
            if (viewType == IMAGE_TYPE) {
                image2View = (ImageView) itemView.findViewById(R.id.image2);
                image3View = (ImageView) itemView.findViewById(R.id.image3);
            }
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }
}
