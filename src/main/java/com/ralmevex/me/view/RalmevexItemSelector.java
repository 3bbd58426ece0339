/*
 * A vertical list that works as a collapsible picker. When collapsed, it shows only the selected
 * item with a down indicator; a click on that item expands the list to every item, and a click on
 * any item selects it and collapses the list again. Item views are built once in setItems() and
 * reused, with their click listeners replaced on each switch.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;

public class RalmevexItemSelector extends LinearLayout{
    private ArrayList<String> mTitles;
    private ArrayList<View> mViews;
    private OnItemSelected mLis;
    private final Context mContext;

    public RalmevexItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        setOrientation(LinearLayout.VERTICAL);
    }

    public void setItems(ArrayList<String> titles) {
        this.mTitles = titles;
        this.mViews = new ArrayList<>();

        for(String title : titles) {
            mViews.add(buildItemView(title));
        }
    }

    public void setOnItemSelected(OnItemSelected lis) {
        this.mLis = lis;
    }

    /**
     * setItems() must be called first. An empty list does nothing, and i must be a valid index.
     * The listener is told on every call, even when the same item is chosen again.
     */
    public void select(int i) {
        if (mViews.size() == 0) {
            return;
        }
        // Removing views first is needed because a view that already has a parent cannot be added
        // again, and the same views move between the collapsed and expanded states.
        this.removeAllViews();

        View viewSelected = mViews.get(i);

        viewSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionView();
                Log.d("kukuri", "clicked");
            }
        });
        View indicator = viewSelected.findViewById(R.id.ic_indicator);

        indicator.setBackgroundResource(R.drawable.ic_ipcam_choose_down);
        indicator.setVisibility(VISIBLE);

        this.addView(viewSelected);

        if(mLis != null) {
            mLis.onSelected(i);
        }

    }

    private void showSelectionView() {
        this.removeAllViews();

        for(int i = 0; i < mViews.size(); i++) {
            View view = mViews.get(i);
            View indicator = view.findViewById(R.id.ic_indicator);

            this.addView(view);

            final int finalI = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalmevexItemSelector.this.select(finalI);
                }
            });

            // All indicators are hidden, then only the one at index 0 shows the up arrow,
            // whichever item is selected.
            indicator.setVisibility(GONE);

            if(i == 0) {
                indicator.setBackgroundResource(R.drawable.ic_ipcam_choose_up);
                indicator.setVisibility(VISIBLE);
            }
        }
    }

    private View buildItemView(String title) {
        // Inflating against this view with attachToRoot false gives the item LinearLayout layout
        // params without adding it; select() and showSelectionView() add it later.
        View view = LayoutInflater.from(mContext).inflate(R.layout.ralmevex_selector_item, this, false);
        ((TextView) view.findViewById(android.support.design.R.id.title)).setText(title);

        return view;
    }

    /**
     * onSelected receives the index into the list given to setItems().
     */
    public interface OnItemSelected {

        void onSelected(int i);

    }
}
