/*
 * Callbacks for a tap and a long press on a list item, by position.
 */
package com.pelbevio.common.base;

import android.view.View;

public interface ItemClickListener {
    void onItemClick2(View v, int position);

    void onItemLongClick(View v, int position);
}
