package com.pelbevio.index.adapter;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.widget.BadgeView;
import com.pelbevio.index.ModuleFragment;
import com.pelbevio.index.letterBox.LetterBoxActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out module tiles from a JSON array in a RecyclerView owned by a ModuleFragment. Each tile
 * shows a name, a Glide-loaded icon and a badge on the icon. Every view holder sizes its tile to
 * one third of the screen height left after the status bar, toolbar, banner and bottom navigation.
 * Binding resets the badge and then shows a count only for entries whose androidParam the fragment
 * reports as a known module. Tile taps go to the ItemClickListener with the adapter position.
 */
public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ModuleViewHolder> {
    private ItemClickListener clickListener;
    private JSONArray items;
    private ModuleFragment fragment;
    /**
     * Pixel height of the banner, subtracted from the screen height when sizing each tile.
     */
    private int bannerHeight;

    class ModuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        BadgeView badge;
        ImageView icon;

        public ModuleViewHolder(View itemView) {
            super(itemView);
            // This height math runs once per holder, in its constructor, so tiles keep their size
            // when rebound. The fragment must be attached, because getActivity is used below.
            DisplayMetrics dm = fragment.getResources()
                    .getDisplayMetrics();

            int screenHeight = dm.heightPixels; // 使用不包含虚拟按键区域的页面高度，不考虑其他界面状态和布局的问题
            float toolbarHeight = fragment.getResources().getDimensionPixelSize(R.dimen.view_pelbevio_head_height);
            float bottomNavigationHeight = fragment.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_height);
            Rect frame = new Rect();
            fragment.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The top of the window's visible display frame is used as the status bar height.
            int statusBarHeight = frame.top;
            // three rows share the space left below toolbar, status bar and banner
            int itemViewHeight = (screenHeight - statusBarHeight - (int) toolbarHeight - bannerHeight - (int) bottomNavigationHeight) / 3;

            // With a 1920 px screen, a 72 px status bar, a 144 px toolbar, a 400 px banner and a
            // 168 px bottom navigation, the height is (1920-72-144-400-168)/3 = 1136/3 = 378 px
            // after integer division. The width wraps its content.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemViewHeight));

            this.icon = (ImageView) itemView.findViewById(R.id.moduleImage);
            attachBadge(icon);
            this.title = (TextView) itemView.findViewById(R.id.moduleTitle);
            itemView.setOnClickListener(this);
        }

        private void attachBadge(View targetView) {
            // Each holder gets its own BadgeView, created with the fragment's activity and pinned
            // to the icon.
            this.badge = new BadgeView(fragment.getActivity());
            this.badge.setHideOnNull(true);
            this.badge.setTargetView(targetView);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    /**
     * The Fragment argument must be a ModuleFragment, or the cast throws ClassCastException. mData
     * is kept as the backing array without copying.
     */
    public ModuleAdapter(Fragment context, JSONArray mData, int bannerHeight,ItemClickListener itemClickListener) {
        this.items = mData;
        this.fragment = (ModuleFragment) context;
        this.bannerHeight = bannerHeight;
        clickListener = itemClickListener;
    }

    public JSONObject getItem(int position) {
        // opt returns null past the end, and the cast throws if the element is not a JSONObject.
        return (JSONObject) this.items.opt(position);
    }

    @Override
    public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.module_item, parent, false);
        return new ModuleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModuleViewHolder holder, int position) {
        // The modulo keeps the index inside the array. Since getItemCount equals the array length,
        // it leaves the position unchanged; for example, position 4 of 6 stays 4.
        JSONObject object = (JSONObject) this.items.opt(position % this.items.length());
        holder.title.setText(object.optString("name"));
        String imageUrl = object.optString("imgUrl");
        // pelbevio_video shows while the icon loads.
        Glide.with(fragment).load(imageUrl).placeholder(R.drawable.pelbevio_video).crossFade().into(holder.icon);
        // Resets the count first so a recycled holder never keeps a previous tile's count.
        holder.badge.setBadgeCount(0);
        if (object.has("androidParam")) {
            String moduleName = object.optString("androidParam");

            // A known module shows badgeCount when present; otherwise the badge stays at 0. An
            // unknown module resets the badge to 0. Entries without androidParam show no badge.
            if (fragment.isKnownModule(moduleName)) {
                if (object.has("badgeCount"))
                    holder.badge.setBadgeCount(object.optInt("badgeCount"));
            } else {
                holder.badge.setBadgeCount(0);
            }

            // Only logs the position of the tile whose androidParam equals LetterBoxActivity's
            // simple class name.
            if (moduleName.equals(LetterBoxActivity.class.getSimpleName())) {
                Log.d("MODULEFRAGMENT", "LetterBoxActivity:" + position);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Replaces the backing array and redraws every tile.
     */
    public void setItems(JSONArray data) {
        this.items = data;
        notifyDataSetChanged();
    }


}
