// Stand-in for jfeinstein10's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which is
// not served: the menu view lies behind, the content view above; showing the menu moves the content
// aside, showing the content puts it back; the open/close listeners fire. Only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final View shadow;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private float fadeDegree;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private float downX = -1;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		behind = new FrameLayout(context);
		shadow = new View(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
		shadow.setVisibility(INVISIBLE);
	}

	/** Puts this menu between the activity and its window (SLIDING_WINDOW) or its content (SLIDING_CONTENT). */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu appears to already be attached");
		}
		if (slideStyle == SLIDING_WINDOW) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
			int background = a.getResourceId(0, 0);
			a.recycle();
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
			decorChild.setBackgroundResource(background);
			decor.removeView(decorChild);
			decor.addView(this);
			setContent(decorChild);
		} else {
			ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
			View content = contentParent.getChildAt(0);
			contentParent.removeView(content);
			contentParent.addView(this);
			setContent(content);
		}
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return above.getChildAt(0);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return behind.getChildAt(0);
	}

	public void setMode(int mode) {
		// Any int is kept; the library rejects modes other than LEFT, RIGHT and LEFT_RIGHT, and
		// LEFT_RIGHT is not defined here.
		this.mode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackground(getResources().getDrawable(resId, getContext().getTheme()));
	}

	/** The menu is dimmed by this degree (0 to 1) while the content covers it. */
	public void setFadeDegree(float degree) {
		if (degree > 1.0f || degree < 0.0f) {
			throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		// The degree is only stored: nothing in this stub dims the menu, unlike the library, which
		// fades it as the content slides.
		fadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	/**
	 * animate is ignored: the content jumps at once, where the library scrolls it smoothly when
	 * animate is true.
	 */
	public void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		if (openListener != null) {
			openListener.onOpen();
		}
		menuShowing = true;
		place();
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		if (closeListener != null) {
			closeListener.onClose();
		}
		menuShowing = false;
		place();
		// onClosed fires right after the move, since nothing animates; the library calls it when
		// the closing scroll ends.
		if (closedListener != null) {
			closedListener.onClosed();
		}
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	/** Shows the menu beside the moved content, or the content alone over the hidden menu. */
	private void place() {
		int width = menuWidth();
		int sign = mode == RIGHT ? -1 : 1;
		behind.getLayoutParams().width = width;
		((LayoutParams) behind.getLayoutParams()).addRule(mode == RIGHT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
		shadow.getLayoutParams().width = shadowWidth;
		above.setTranslationX(menuShowing ? sign * width : 0);
		shadow.setTranslationX(mode == RIGHT ? getWidth() - width : width - shadowWidth);
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		shadow.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		behind.requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				place();
			}
		});
	}

	/** A touch on the moved content closes the menu; a swipe from the margin (or anywhere in fullscreen mode) opens it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (menuShowing) {
			float x = ev.getX();
			boolean onContent = mode == RIGHT ? x < getWidth() - menuWidth() : x > menuWidth();
			return onContent;
		}
		if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float margin = 48 * getResources().getDisplayMetrics().density;
			float fromEdge = mode == RIGHT ? getWidth() - ev.getX() : ev.getX();
			downX = touchModeAbove == TOUCHMODE_FULLSCREEN || fromEdge <= margin ? ev.getX() : -1;
			return false;
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && downX >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		if (menuShowing) {
			showContent();
		} else if (downX >= 0) {
			// The library drags the content with the finger; here it stays put until release, when
			// a swipe past a third of the menu width opens it.
			float dx = (ev.getX() - downX) * (mode == RIGHT ? -1 : 1);
			if (dx > menuWidth() / 3f) {
				showMenu();
			}
		}
		downX = -1;
		return true;
	}
}
