package com.ralmevex.me.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralano.android.chromestylehelppopups.R;

/**
 * A help bubble anchored to a view, with an arrow pointing at it, in the style of Chrome's
 * popups. The frame (layout popup: the text and the two arrows) holds the layout given by the
 * caller, which getView returns. The bubble opens below the anchor when the anchor is in the upper
 * half of the screen and above it otherwise; a touch outside closes it.
 */
public class MyChromeHelpPopup {
    private Context mContext;
    private PopupWindow mWindow;
    private View mView;
    private View mCustomView;
    private ImageView mUpImageView;
    private ImageView mDownImageView;

    public MyChromeHelpPopup(Context context, String text, int viewResource) {
        mContext = context;
        mView = LayoutInflater.from(context).inflate(R.layout.popup, null);
        mUpImageView = (ImageView) mView.findViewById(R.id.arrow_up);
        mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);
        TextView helpText = (TextView) mView.findViewById(R.id.text);
        helpText.setText(text);
        // With empty text the text view is gone, so the bubble holds only the caller's layout.
        helpText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        // The caller's layout goes below the text, inside the bubble
        ViewGroup content = (ViewGroup) helpText.getParent();
        // Inflated against the bubble's content group so its layout params fit that parent, but
        // not attached here; addView below attaches it after the text.
        mCustomView = LayoutInflater.from(context).inflate(viewResource, content, false);
        content.addView(mCustomView);

        mWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow relies on a background drawable to handle outside touches; a transparent one
        // keeps the bubble's own look.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        // Floats in (float_anim)
        mWindow.setAnimationStyle(R.style.ChromeStylePopup);
    }

    /**
     * @return the view inflated from the layout given to the constructor
     */
    public View getView() {
        return mCustomView;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Opens above when the anchor's centre lies below mid-screen: with heightPixels 800,
        // centerY 500 > 400, so above.
        boolean above = anchorRect.centerY() > metrics.heightPixels / 2;
        ImageView arrow = above ? mDownImageView : mUpImageView;
        mUpImageView.setVisibility(above ? View.GONE : View.VISIBLE);
        mDownImageView.setVisibility(above ? View.VISIBLE : View.GONE);

        // Measured before showing, because the position below needs the bubble's size; AT_MOST
        // keeps it within the screen.
        mView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        // Centres the bubble on the anchor but keeps it on screen: width 300 on a 1280 screen,
        // centerX 100 gives -50, clamped to 0; centerX 1250 gives 1100, clamped to 980.
        int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, metrics.widthPixels - width));
        int y = above ? anchorRect.top - height : anchorRect.bottom;

        // The arrow points at the middle of the anchor
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        // Offset of the arrow inside the bubble, kept within its width: centerX 100, x 0, arrow 20
        // wide gives a margin of 90. Relies on the arrow having been measured with mView above.
        params.leftMargin = Math.max(0, Math.min(anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2, width - arrow.getMeasuredWidth()));
        arrow.setLayoutParams(params);

        // y is clamped to 0, so a bubble taller than the space above the anchor starts at the top
        // edge and may cover the anchor.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }
}
