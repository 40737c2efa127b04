/*
 * Wraps the caller's adapter in WrapAdapter, which lays out the headers, then the caller's rows,
 * then one footer row, shifting every position by the header count before delegating. While the
 * top is in view, touch moves resize the refresh header. On release the header either opens to the
 * trigger height and calls onRefresh, or closes. Reaching the last item row at scroll idle shows
 * the footer and calls onLoadMore. The refreshing and loadingMore flags block new triggers until
 * refreshComplete or loadMoreComplete clears them.
 */
package com.pelbevio.common.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView with header views, pull-to-refresh and load-more.
 * <p>
 * The first header is always the refresh header (height 0 until pulled), so
 * {@link #getHeaderViewsCount()} is at least 1 and adapter positions seen by the items include
 * every header. A load-more footer follows the items; it takes space only while loading.
 * Changes the wrapped adapter reports are passed on as a full data-set change.
 */
public class XRecyclerView extends RecyclerView {

    /** Callbacks for pull-to-refresh and load-more. */
    public interface LoadingListener {
        /** The refresh header was pulled past its height and released. */
        void onRefresh();

        /** The last row was scrolled into view. Screens that never load more need not implement it. */
        default void onLoadMore() {
        }
    }

    /**
     * View types for the fixed rows are negative: the footer uses -1000 and header i uses -2000 -
     * i. The inner adapter's view types must stay clear of -1000 and of -2000 down through the
     * header count.
     */
    private static final int TYPE_FOOTER = -1000;
    private static final int TYPE_HEADER_BASE = -2000;

    private final List<View> headerViews = new ArrayList<>();
    private final LinearLayout refreshHeader;
    private final TextView refreshText;
    private final LinearLayout loadingFooter;
    private final TextView loadingText;
    /**
     * This is the height at which a release starts a refresh: 56dp, or 112 px at density 2.
     */
    private final int refreshTriggerHeight;

    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Mirrors the refresh header's layout height and is never negative.
     */
    private int refreshHeaderHeight;
    /**
     * Raw Y of the previous touch event; -1 means no gesture has set a base point yet.
     */
    private float lastY = -1;

    private Adapter innerAdapter;
    private WrapAdapter wrapAdapter;
    /**
     * Every wrapped-adapter change, ranged or not, ends in notifyWrapper, so inner positions never
     * need to be shifted by the header count here.
     */
    private final AdapterDataObserver innerObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyWrapper();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyWrapper();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyWrapper();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyWrapper();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyWrapper();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyWrapper();
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        refreshTriggerHeight = (int) (56 * density);
        int padding = (int) (12 * density);

        refreshHeader = new LinearLayout(context);
        refreshHeader.setGravity(Gravity.CENTER);
        refreshText = new TextView(context);
        refreshText.setText(R.string.xrecyclerview_pull_to_refresh);
        refreshHeader.addView(refreshText);
        // A height of 0 keeps the refresh header invisible until a pull resizes it through
        // setRefreshHeaderHeight.
        refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // It is added before any caller header, so it is always row 0 and addHeaderView can only
        // append after it.
        headerViews.add(refreshHeader);

        loadingFooter = new LinearLayout(context);
        loadingFooter.setGravity(Gravity.CENTER);
        loadingText = new TextView(context);
        loadingText.setText(R.string.xrecyclerview_loading_more);
        loadingText.setPadding(0, padding, 0, padding);
        // The footer row is always in the adapter, but while its only child is GONE it measures to
        // no height.
        loadingText.setVisibility(View.GONE);
        loadingFooter.addView(loadingText);
        loadingFooter.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        this.pullRefreshEnabled = enabled;
        if (!enabled) {
            // Closes a header that is open or being pulled; onTouchEvent checks pullRefreshEnabled
            // before resizing it again.
            setRefreshHeaderHeight(0);
        }
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        this.loadingMoreEnabled = enabled;
        if (!enabled) {
            // A load in progress is dropped, so the flag cannot block triggers if loading is
            // enabled again later.
            loadingMore = false;
            loadingText.setVisibility(View.GONE);
        }
    }

    /** Ends a refresh: the refresh header closes. */
    public void refreshComplete() {
        refreshing = false;
        refreshText.setText(R.string.xrecyclerview_pull_to_refresh);
        setRefreshHeaderHeight(0);
    }

    /** refreshComplete under the name some callers use. */
    public void y() {
        refreshComplete();
    }

    /** Ends a load-more: the footer hides and the rows the adapter now holds are shown. */
    public void loadMoreComplete() {
        loadingMore = false;
        loadingText.setVisibility(View.GONE);
        notifyWrapper();
    }

    /** Adds a view shown above the items, after the refresh header and earlier headers. */
    public void addHeaderView(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerViews.add(view);
        // Every item's position shifts by one, so all rows are rebuilt.
        notifyWrapper();
    }

    /** The number of header rows, the refresh header included. */
    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    /** The view holder at a position counted with the header rows (findViewHolderForAdapterPosition). */
    public ViewHolder d(int position) {
        // For the caller's item at inner position p, pass p + getHeaderViewsCount(); with only the
        // refresh header, item 0 is at 1.
        return findViewHolderForAdapterPosition(position);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (innerAdapter != null) {
            // Unregistering first stops changes in the replaced adapter from refreshing this list.
            innerAdapter.unregisterAdapterDataObserver(innerObserver);
        }
        innerAdapter = adapter;
        if (adapter == null) {
            wrapAdapter = null;
            super.setAdapter(null);
            return;
        }
        // A new wrapper is made for each adapter, while the header and footer views themselves are
        // reused.
        wrapAdapter = new WrapAdapter();
        adapter.registerAdapterDataObserver(innerObserver);
        super.setAdapter(wrapAdapter);
    }

    private void notifyWrapper() {
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    private void setRefreshHeaderHeight(int height) {
        // Negative heights from an upward drag are clamped to 0. Setting the params again makes
        // the header relayout at the new height.
        refreshHeaderHeight = Math.max(0, height);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) refreshHeader.getLayoutParams();
        params.height = refreshHeaderHeight;
        refreshHeader.setLayoutParams(params);
    }

    private boolean isOnTop() {
        // The refresh header has a parent only while the list holds it as a child row, and that is
        // taken to mean the list is at its top.
        return refreshHeader.getParent() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gives a move that arrives before any down a base point, so its first delta is 0 instead
        // of being measured from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // A pull starts only with a downward move at the top. Once the header is open,
                // moves in either direction resize it until the finger lifts.
                if (pullRefreshEnabled && loadingListener != null && !refreshing && isOnTop()
                        && (deltaY > 0 || refreshHeaderHeight > 0)) {
                    // The header grows by half the finger's travel: a 40 px drag adds 20 px, so a
                    // 112 px trigger takes 224 px of drag.
                    setRefreshHeaderHeight(refreshHeaderHeight + (int) (deltaY / 2));
                    refreshText.setText(refreshHeaderHeight >= refreshTriggerHeight
                            ? R.string.xrecyclerview_release_to_refresh : R.string.xrecyclerview_pull_to_refresh);
                    if (refreshHeaderHeight > 0) {
                        // The move is consumed without calling super, so the list does not scroll
                        // while the header is open.
                        return true;
                    }
                }
                break;
            default:
                // Up, cancel and any other action end the gesture and reset lastY to the sentinel.
                lastY = -1;
                if (pullRefreshEnabled && loadingListener != null && !refreshing && refreshHeaderHeight > 0) {
                    // Released past the trigger, the header stays open at exactly the trigger
                    // height while the refresh runs; a shorter pull snaps closed.
                    if (refreshHeaderHeight >= refreshTriggerHeight) {
                        refreshing = true;
                        refreshText.setText(R.string.xrecyclerview_refreshing);
                        setRefreshHeaderHeight(refreshTriggerHeight);
                        loadingListener.onRefresh();
                    } else {
                        setRefreshHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Load-more is checked only when scrolling settles, and never while a refresh or another
        // load is running.
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadingMoreEnabled || loadingMore
                || refreshing || wrapAdapter == null) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        int lastVisible;
        if (layoutManager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // A staggered grid reports one last visible position per span, and the largest one
            // counts.
            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisible = -1;
            for (int position : last) {
                lastVisible = Math.max(lastVisible, position);
            }
        } else {
            // Other layout managers never trigger load-more.
            return;
        }
        // The footer takes no space until loading, so the last item row being visible is the trigger.
        if (layoutManager.getChildCount() > 0 && lastVisible >= wrapAdapter.getItemCount() - 2
                && layoutManager.getItemCount() > layoutManager.getChildCount()) {
            // With 1 header, 20 items and the footer, the count is 22, so position 20 (the last
            // item) or the footer triggers a load. The item-count check skips lists where every
            // row is already a child.
            loadingMore = true;
            loadingText.setVisibility(View.VISIBLE);
            loadingListener.onLoadMore();
        }
    }

    private static class FixedViewHolder extends ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Puts the header views before and the footer after the caller's adapter. */
    @SuppressWarnings("unchecked")
    private class WrapAdapter extends Adapter<ViewHolder> {

        private boolean isHeader(int position) {
            // Positions 0 to headerViews.size()-1 are headers, with the refresh header at 0.
            return position < headerViews.size();
        }

        private boolean isFooter(int position) {
            // The last position is always the footer, whether or not loading is enabled.
            return position == getItemCount() - 1;
        }

        private boolean isFixedType(int viewType) {
            return viewType == TYPE_FOOTER
                    || (viewType <= TYPE_HEADER_BASE && viewType > TYPE_HEADER_BASE - headerViews.size());
        }

        @Override
        public int getItemCount() {
            // innerAdapter is non-null whenever a wrapper exists. For example, 2 headers and 10
            // items give 13 rows: items at 2–11 (inner 0–9) and the footer at 12.
            return headerViews.size() + innerAdapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeader(position)) {
                // Position 2 gives -2002, and onCreateViewHolder recovers index 2 as -2000 -
                // (-2002).
                return TYPE_HEADER_BASE - position;
            }
            if (isFooter(position)) {
                return TYPE_FOOTER;
            }
            return innerAdapter.getItemViewType(position - headerViews.size());
        }

        @Override
        public long getItemId(int position) {
            if (isHeader(position) || isFooter(position)) {
                return NO_ID;
            }
            return innerAdapter.getItemId(position - headerViews.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                return new FixedViewHolder(loadingFooter);
            }
            if (isFixedType(viewType)) {
                return new FixedViewHolder(headerViews.get(TYPE_HEADER_BASE - viewType));
            }
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header and footer views carry content that XRecyclerView sets itself, so they are
            // never bound.
            if (!isHeader(position) && !isFooter(position)) {
                innerAdapter.onBindViewHolder(holder, position - headerViews.size());
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            if (!isHeader(position) && !isFooter(position)) {
                innerAdapter.onBindViewHolder(holder, position - headerViews.size(), payloads);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The wrapping lookup is installed only if a GridLayoutManager is already set when the
            // adapter attaches, so the layout manager must be set before the adapter.
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
                final GridLayoutManager.SpanSizeLookup innerLookup = gridManager.getSpanSizeLookup();
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (isHeader(position) || isFooter(position)) {
                            // Fixed rows take the whole width of the grid.
                            return gridManager.getSpanCount();
                        }
                        // Item positions go to the grid's previous lookup, shifted back by the
                        // header count.
                        return innerLookup.getSpanSize(position - headerViews.size());
                    }
                });
            }
            innerAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            innerAdapter.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (isFixedType(holder.getItemViewType())) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                // In a staggered grid the fixed rows span every column.
                if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
                }
            } else {
                innerAdapter.onViewAttachedToWindow(holder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            // Fixed rows are kept from the inner adapter, which never created their holders.
            if (!isFixedType(holder.getItemViewType())) {
                innerAdapter.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (!isFixedType(holder.getItemViewType())) {
                innerAdapter.onViewRecycled(holder);
            }
        }
    }
}
