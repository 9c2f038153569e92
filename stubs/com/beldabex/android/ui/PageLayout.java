/*
 * Stand-in for the PageLayout of the maker's own Android library, which no registry serves:
 * a small working replacement with just the members the app calls.
 */
package com.beldabex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one child page at a time across its whole width. A horizontal drag moves between the
 * pages and settles on the nearest one. The layout attribute defaultScreen picks the first page.
 */
public class PageLayout extends ViewGroup {

	public interface OnPageListener {
		void onPageChanged(PageLayout pageLayout, int page);

		void onScroll(PageLayout pageLayout, int scroll);
	}

	private final List<OnPageListener> listeners = new ArrayList<>();
	private final int touchSlop;
	private int currentScreen;
	private float lastX;
	private ObjectAnimator animator;

	public PageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		currentScreen = attrs == null ? 0 : attrs.getAttributeIntValue(null, "defaultScreen", 0);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addOnPageListener(OnPageListener listener) {
		listeners.add(listener);
	}

	public void removeOnPageListener(OnPageListener listener) {
		listeners.remove(listener);
	}

	public void setCurrentScreen(int page, boolean animate) {
		currentScreen = Math.max(0, Math.min(page, getChildCount() - 1));
		if (animator != null) {
			animator.cancel();
		}
		int target = currentScreen * getWidth();
		if (animate && target != getScrollX()) {
			animator = ObjectAnimator.ofInt(this, "scrollX", target);
			animator.addListener(new AnimatorListenerAdapter() {
				private boolean cancelled;

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!cancelled) {
						pageChanged();
					}
				}
			});
			animator.start();
		} else {
			scrollTo(target, 0);
			pageChanged();
		}
	}

	private void pageChanged() {
		for (OnPageListener listener : new ArrayList<>(listeners)) {
			listener.onPageChanged(this, currentScreen);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnPageListener listener : new ArrayList<>(listeners)) {
			listener.onScroll(this, l);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int max = (getChildCount() - 1) * getWidth();
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setCurrentScreen(Math.round((float) getScrollX() / Math.max(1, getWidth())), true);
				break;
		}
		lastX = ev.getX();
		return true;
	}
}
