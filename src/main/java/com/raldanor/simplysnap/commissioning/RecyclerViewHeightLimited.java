/*
 * A RecyclerView that sizes itself to fit all its items, but never taller than half of the height
 * its parent offers. The item height is estimated once by inflating and measuring a site_list_item
 * row, then cached in mListItemHeight for every later measure pass. When no layout manager is set,
 * the normal RecyclerView measuring is used instead.
 */
package com.raldanor.simplysnap.commissioning;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class RecyclerViewHeightLimited extends RecyclerView {
    private int mListItemHeight = -1;

    public RecyclerViewHeightLimited(Context context) {
        super(context);
    }

    public RecyclerViewHeightLimited(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeightLimited(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Don't attempt to size adapter if its been reset.
        LayoutManager lm = getLayoutManager();
        if (lm != null) {
            // -1 means "not yet measured". Because the value is cached, changes to the row
            // layout's height after the first measure are not picked up.
            if (mListItemHeight < 0) {
                final View v = LayoutInflater.from(getContext()).
                        inflate(R.layout.site_list_item, this, false);
                v.measure(widthMeasureSpec, heightMeasureSpec);
                mListItemHeight = v.getMeasuredHeight()+2;   // Compensate for rounding.
            }

            // Requires an adapter once a layout manager is set. Example: a measured row of 50 px
            // plus 2 gives 52 px, and 10 items give 520 px. With 800 px offered, the cap is 400
            // px, so the chosen height is 400.
            int estTotalHeight = mListItemHeight * getAdapter().getItemCount();
            int chosenHeight = Math.min(estTotalHeight, heightSize / 2);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), chosenHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
