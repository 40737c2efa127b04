/*
 * Gallery banner screen that differs from its base only by the URL getUrl returns.
 */
package com.pelbevio.index;

import com.pelbevio.common.base.GalleryBannerActivity;

public class StoryActivity extends GalleryBannerActivity {

    @Override
    public String getUrl() {
        return "https://api.example/article/videoByPeriod.jspx";
    }

}
