/*
 * Shows a floating icon in the given activity's window that can be dragged, tucks itself partly
 * off the left edge 3 seconds after it is shown or released, and opens UserActivity when tapped.
 * getInstance returns one shared instance; init must run before show or cancel because both use
 * the layout that initFloat creates. handleMessage, the touch listener and initFloat all change
 * the same wmParams and push them to the WindowManager. remove detaches the view and clears the
 * singleton, so the next getInstance builds a new one.
 */
package com.dalreno.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class ACTFloat {

	private WindowManager manager;
	private RelativeLayout mFloatLayout;
	private WindowManager.LayoutParams wmParams;
	private float downX, downY;
	private ImageView mFloatView;

	public Activity activity;

	/**
	 * Side of the square icon in pixels: one sixteenth of the screen diagonal. It is also used to
	 * limit y and to set the docked x.
	 */
	public int width = 0;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Shared instance; remove sets it back to null.
	 */
	public static ACTFloat actFloat;

	public static ACTFloat getInstance() {
		if (OtherUtils.isEmpty(actFloat)) {
			actFloat = new ACTFloat();
		}
		return actFloat;
	}

	public void init(Activity activity) {
		this.activity = activity;
		initFloat();
	}

	public void show(){
		mFloatLayout.setVisibility(View.VISIBLE);
		toLeft();
	}

	public void cancel(){
		mFloatLayout.setVisibility(View.GONE);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				// Limits y to the range 0 to screenHeight − 1.5·width. With 1080×1920, width is
				// 137, so y is capped at 1715.
				if (wmParams.y < 0) {
					wmParams.y = 0;
				}

				if (wmParams.y > (screenHeight - width * 1.5)) {
					wmParams.y = screenHeight - (int) (width * 1.5);
				}

				// 贴到左边，只露出一部分
				wmParams.x = -(width * 2 / 3);

				// Docked x is −(width·2/3); for width 137 that is −91, leaving 46 px visible.
				manager.updateViewLayout(mFloatLayout, wmParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}

	};

	private void toLeft() {
		// Cancels any pending dock first, so each show or release restarts the full 3 s delay.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	public void remove() {
		try {
			manager.removeViewImmediate(mFloatLayout);
			mFloatLayout = null;
			manager = null;
			actFloat = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initFloat() {
		manager = activity.getWindowManager();

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// E.g. 1080×1920: sqrt(1080² + 1920²) ≈ 2202.9, divided by 16 gives 137.
		width = (int) (Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight) / 16);

		mFloatLayout = (RelativeLayout) View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_float_layout"), null);
		mFloatView = (ImageView) ViewUtils.find(mFloatLayout, "id", "iv_float");
		mFloatView
				.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
		wmParams.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input keeps going to the activity; NO_LIMITS lets the negative x
		// push the icon past the screen edge.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.width = width;
		wmParams.height = width;
		wmParams.x = 0;
		wmParams.y = 300;

		try {
			manager.removeView(mFloatLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		manager.addView(mFloatLayout, wmParams);

		mFloatLayout.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getRawX();
					downY = event.getRawY();
				}

				// Compares squared distances to avoid a square root: with a measured width of 137
				// the threshold is 68² = 4624, so the finger must move more than 68 px from where
				// it went down.
				float dis = (event.getRawX() - downX) * (event.getRawX() - downX)
						+ (event.getRawY() - downY) * (event.getRawY() - downY);

				// 移动超过半个图标宽度才拖动
				boolean moved = dis > (mFloatView.getMeasuredWidth() / 2)
						* (mFloatView.getMeasuredWidth() / 2);
				if (moved) {
					// Centres the icon horizontally under the finger and places it one icon width
					// above the touch point.
					wmParams.x = (int) event.getRawX()
							- mFloatView.getMeasuredWidth() / 2;
					wmParams.y = (int) event.getRawY()
							- mFloatView.getMeasuredWidth();
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					toLeft();
					
				}

				manager.updateViewLayout(mFloatLayout, wmParams);
				// Returning true on a release after a drag consumes it, so onClick does not fire;
				// a short tap returns false and reaches the click listener.
				return moved && event.getAction() == MotionEvent.ACTION_UP; // 拖动后抬起不算点击
			}
		});

		mFloatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity,UserActivity.class);
				// NEW_TASK plus EXCLUDE_FROM_RECENTS opens UserActivity without adding a separate
				// recents entry.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				activity.startActivity(intent);
			}
		});

	}

}
