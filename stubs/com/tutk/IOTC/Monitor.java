// Stand-in for the P2P SDK (com.tutk.IOTC): the live view of a camera channel; it draws each frame
// of the attached camera, scaled to its size.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Monitor extends SurfaceView {

	private Camera mCamera;
	private int mAVChannel;
	/** the largest pinch zoom; the stand-in draws unzoomed */
	private float mMaxZoom = 1.0f;
	private volatile Bitmap mFrame;
	private final Rect mBounds = new Rect();

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void attachCamera(Camera camera, int avChannel) {
		deattachCamera();
		mCamera = camera;
		mAVChannel = avChannel;
		camera.attachMonitor(this);
	}

	public void deattachCamera() {
		if (mCamera != null)
			mCamera.detachMonitor(this);
		mCamera = null;
		mFrame = null;
		postInvalidate();
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	int getAVChannel() {
		return mAVChannel;
	}

	void showFrame(Bitmap frame) {
		mFrame = frame;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap frame = mFrame;
		if (frame != null) {
			mBounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(frame, null, mBounds, null);
		}
	}
}
