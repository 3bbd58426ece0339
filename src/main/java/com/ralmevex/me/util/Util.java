package com.ralmevex.me.util;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.R;

public class Util {

    /**
     * The drawable of an icon name such as "ic_scene_3"; an empty or unknown name gives the
     * default scene icon ic_scene_59.
     */
    public static int getIconResId(Context ctx, String iconName) {
        // getIdentifier returns 0 when this package has no drawable of that name.
        int id = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        return id == 0 ? R.drawable.ic_scene_59 : id;
    }
}
