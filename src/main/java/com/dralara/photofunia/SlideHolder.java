/*
 * Splits a FrameLayout into content and a menu. The menu is moved to the top of the drawing order
 * and starts hidden. toggle() flips its visibility.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The chat's layout with a settings menu: its first child is the menu, its second the content;
 * toggle() shows or hides the menu over the content's left side.
 */
public class SlideHolder extends FrameLayout {
	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View menu = getChildAt(0);
		// Removing the first child and adding it again puts it last, at index 1, so it draws over
		// the content; from here on index 1 is the menu.
		removeView(menu);
		addView(menu);
		menu.setVisibility(View.GONE);
	}

	public boolean isOpened() {
		return getChildAt(1).getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		getChildAt(1).setVisibility(isOpened() ? View.GONE : View.VISIBLE);
	}
}
