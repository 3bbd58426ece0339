package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of all its rows, so that it can sit inside a ScrollView
 * (or a popup) without scrolling on its own.
 */
public class GridInScrollView extends GridView {

    public GridInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec can hold, so every row is measured and laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height spec is replaced. Integer.MAX_VALUE >> 2 = 536870911, the largest value
        // that fits the 30 size bits beside the two mode bits.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
