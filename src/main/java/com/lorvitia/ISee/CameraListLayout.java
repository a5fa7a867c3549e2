package com.lorvitia.ISee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The root view of a camera list row; CameraList finds the row's ViewHolder through it. */
public class CameraListLayout extends LinearLayout {
	public CameraListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
