/*
 * Icon picking for scenes, macros and rooms: a fixed array of drawable ids feeds a grid adapter,
 * where grid position n stands for ICONS[n] in the tile, the item and the click. A click closes
 * the bubble first, then reports the chosen icon to the caller's OnClick.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralmevex.me.home.automation.pad.R;

/**
 * A popup with a grid of the app's icons. A pick closes it and is handed to the listener with the
 * icon's drawable entry name (what the models keep as iconName) and its resource id.
 */
public class IconSelectPopup extends MyChromeHelpPopup {
    /**
     * Order is the grid order; e.g. position 2 picks ic_dimmer.
     */
    private static final int[] ICONS = {
            R.drawable.ic_scene_59,
            R.drawable.ic_room_4,
            R.drawable.ic_dimmer,
            R.drawable.ic_plug_on,
            R.drawable.ic_roller_shotter,
            R.drawable.ic_siren,
            R.drawable.ic_temperature,
            R.drawable.ic_illumination,
            R.drawable.ic_door_close,
            R.drawable.ic_smartbutton,
            R.drawable.ic_setting_white,
            R.drawable.ic_launcher,
    };

    public IconSelectPopup(final Context ctx, final OnClick listener) {
        // An empty text hides the bubble's help line, so the bubble holds only the grid.
        super(ctx, "", R.layout.view_icon_select);
        // Row height of 48dp in pixels; at density 2.0 that is 96 px.
        final int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        GridView grid = (GridView) getView().findViewById(R.id.gridview);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ICONS.length;
            }

            @Override
            public Object getItem(int position) {
                return ICONS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled tile, which is always an ImageView made here, and resets its
                // size and image.
                ImageView imageView = convertView == null ? new ImageView(ctx) : (ImageView) convertView;
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                imageView.setImageResource(ICONS[position]);
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // The entry name has no package or type prefix, e.g. "ic_dimmer", so
                // Util.getIconResId can turn it back into this id.
                listener.onClick(ctx.getResources().getResourceEntryName(ICONS[position]), ICONS[position]);
            }
        });
    }

    public interface OnClick {
        void onClick(String iconName, int iconId);
    }
}
