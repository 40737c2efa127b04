/*
 * Points the inherited gallery-and-banner page at the endpoint for articles by period.
 */
package com.pelbevio.index;

import com.pelbevio.common.base.GalleryBannerActivity;

/**
 * 育儿百科页面
 */
public class EncyclopediaActivity extends GalleryBannerActivity {

    @Override
    public String getUrl() {
        return "https://api.service.example/article/articleByPeriod.jspx";
    }
}
