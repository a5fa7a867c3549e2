/*
 * Keeps one shared list of registered screens; each adds itself when created, and exit() finishes
 * every one not already finishing, then empties the list.
 */
package com.lorvitia.ISee;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/** Keeps the app's open activities so that exit() can close them all. */
public class ControlProcess {
	private static ControlProcess instance = null;
	private final List<Activity> activities = new LinkedList<Activity>();

	/**
	 * Created on first call; synchronized so concurrent callers get the same instance.
	 */
	public static synchronized ControlProcess getInstance() {
		if (instance == null) instance = new ControlProcess();
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) activity.finish();
		}
		activities.clear();
	}
}
