package com.lorvitia.ISee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's default shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep the tabs
 * in lists and never start a tab's activity. These shadows put the framework's own tab code back
 * and start each tab's activity as a child of the TabActivity (its getParent()), created with the
 * parent and resumed while it is the current tab of a resumed parent, so MCamView hosts its tabs
 * as on a device. Named in robolectric.properties.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class RealLocalActivityManager {
		@RealObject LocalActivityManager real;
		final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		ActivityController<? extends Activity> current;
		boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = started.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(child.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				child.create().start().postCreate(null);
				started.put(id, child);
			}
			if (current != child) {
				if (resumed && current != null) current.pause();
				current = child;
				if (resumed) child.resume();
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return (current == null) ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) current.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null) current.pause();
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null) current.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : started.values()) child.destroy();
			started.clear();
			current = null;
		}
	}
}
