/*
 * Wraps one MotionEvent and forwards each call to it unchanged. The overloads taking pointerIndex
 * read that pointer, and the others read the first pointer. The constructor is protected, so
 * instances come from wrap.
 */
package com.starvedia.utility;

import android.view.MotionEvent;

/** Hands the touch calls of the live view on to its MotionEvent. */
public class WrapMotionEvent {
	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
