/*
 * Builds two equally wide text segments in code and keeps exactly one highlighted. The selected
 * segment gets an accent fill with white text, and the other a white fill with accent text; both
 * have a one-pixel accent border. A tap first updates the highlight and then passes the tapped
 * view and its position to the listener, if one is set.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

/**
 * Two-segment switch (segment_left = 0, segment_right = 1). Tapping a segment selects it and
 * reports its position. Segment 1 starts selected, as RegisterBindActivity shows that page first.
 */
public class SegmentView extends LinearLayout {

    /**
     * Index 0 is the left segment and 1 the right one; this index is the position reported to the
     * listener.
     */
    private final TextView[] segments = new TextView[2];
    private int accentColor;
    private onSegmentViewClickListener listener;

    public SegmentView(Context context) {
        this(context, null);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        int[] texts = {R.string.segment_left, R.string.segment_right};
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < segments.length; i++) {
            // Copied to a final local so each click listener keeps its own index.
            final int position = i;
            TextView segment = new TextView(context);
            segment.setText(texts[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(padding * 2, padding, padding * 2, padding);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight is updated before the listener runs, so the listener already
                    // sees the new selection.
                    select(position);
                    if (listener != null) {
                        listener.onSegmentViewClick(v, position);
                    }
                }
            });
            segments[i] = segment;
            // Zero width with weight 1 splits the row evenly between both segments, whatever their
            // text lengths.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // select is called directly here, so no listener callback fires for the starting
        // selection.
        select(1);
    }

    private void select(int position) {
        for (int i = 0; i < segments.length; i++) {
            boolean selected = i == position;
            // A new drawable is made for each segment on every call, so the two segments never
            // share one background.
            GradientDrawable background = new GradientDrawable();
            background.setStroke(1, accentColor);
            background.setColor(selected ? accentColor : Color.WHITE);
            segments[i].setBackgroundDrawable(background);
            segments[i].setTextColor(selected ? Color.WHITE : accentColor);
            // Mirrors the highlight in the view's selected state.
            segments[i].setSelected(selected);
        }
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }
}
