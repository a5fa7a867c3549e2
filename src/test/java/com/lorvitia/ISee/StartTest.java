package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherOpensMCamViewWithFiveTabsAndTheCameraListInFront() throws Exception {
		MCamView app = startApp();
		assertEquals(5, app.getTabHost().getTabWidget().getTabCount());
		assertEquals("CameraListTab", app.getTabHost().getCurrentTabTag());
	}
}
