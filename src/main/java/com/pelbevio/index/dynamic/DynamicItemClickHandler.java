/*
 * Routes clicks from a dynamic row to one abstract handler per view id, and leaves
 * onItemChildClick for concrete subclasses to implement.
 */
package com.pelbevio.index.dynamic;

import android.view.View;

import com.pelbevio.R;

import org.json.JSONObject;

public abstract class DynamicItemClickHandler implements OnDynamicItemClickListener {

    /**
     * Most recent non-null object passed in; clicks arriving with null, as DynamicViewHolder
     * sends, reuse it, and it stays null until one arrives.
     */
    private Object lastObject;

    @Override
    public void onItemClick(View view, int position, Object obj) {
        if (obj != null) lastObject = obj;

        // Image and comment clicks receive the cached object cast to JSONObject; ids not listed
        // here are ignored.
        switch (view.getId()) {
            case R.id.id_image:
                onImageClick(view, position, (JSONObject) lastObject);
                break;
            case R.id.headImage:
                onAvatarClick(view, position);
                break;
            case R.id.comment:
                onCommentClick(view, position, (JSONObject) lastObject);
                break;
            case R.id.expand:
                onExpandClick(view, position);
                break;
            case R.id.commentAction:
                onCommentActionClick(view, position);
                break;
            case R.id.delete:
                onDeleteClick(view, position);
                break;
        }
    }

    /**
     * handle the deletion
     */
    abstract void onDeleteClick(View view, int position);

    /**
     * 点击头像的处理
     */
    protected abstract void onAvatarClick(View view, int position);

    /**
     * 点击图片
     */
    abstract void onImageClick(View view, int position, JSONObject obj);

    /**
     * expand/collapse the text
     */
    abstract void onExpandClick(View view, int position);

    /**
     * comment item click
     */
    abstract void onCommentClick(View view, int commentPosition, JSONObject dynamic);

    /**
     * comment action button click
     */
    abstract void onCommentActionClick(View view, int dynamicPosition);
}
