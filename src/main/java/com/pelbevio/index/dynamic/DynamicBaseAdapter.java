/*
 * Abstract RecyclerView adapter with generic view holders; declares no members itself.
 */
package com.pelbevio.index.dynamic;

import android.support.v7.widget.RecyclerView;

public abstract class DynamicBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
