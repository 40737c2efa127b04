/*
 * ImageView that also carries the URL or local file path of the image it shows, set by callers
 * alongside loading and read back with getImageUrl.
 */
package com.pelbevio.index.kindergarten;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 保存替换的图片路径
 */
public class PreSchoolImageView extends ImageView {
    /**
     * Null until setImageUrl is called.
     */
    private String imageUrl;

    public PreSchoolImageView(Context context) {
        super(context);
    }

    public PreSchoolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreSchoolImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreSchoolImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
