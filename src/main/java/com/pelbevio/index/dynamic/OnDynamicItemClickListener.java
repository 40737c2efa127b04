/*
 * Callback for taps on a dynamic row or its children, with an optional payload.
 */
package com.pelbevio.index.dynamic;

import android.view.View;

public interface OnDynamicItemClickListener {

    void onItemClick(View view, int position, Object obj);

    void onItemChildClick(View view, int position, Object obj);
}
