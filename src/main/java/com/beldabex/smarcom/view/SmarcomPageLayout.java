/*
 * Gives the app its own PageLayout type; both XML constructors pass straight to the parent with no
 * added behaviour.
 */
package com.beldabex.smarcom.view;

import android.content.Context;
import android.util.AttributeSet;

import com.beldabex.android.ui.PageLayout;

public class SmarcomPageLayout extends PageLayout {

	public SmarcomPageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmarcomPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
