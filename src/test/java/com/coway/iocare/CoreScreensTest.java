package com.coway.iocare;

import android.app.Dialog;
import android.os.Looper;

import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

	@Test
	public void smoke() throws Exception {
		SlideFragmentActivity a = Robolectric.buildActivity(SlideFragmentActivity.class).setup().get();
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		System.out.println("FRAGMENTS " + BMCInit.activities);
		BMCManager.getInstance().execPluginWithJSB("{\"id\":\"PROGRESS_CONTROLLER\",\"param\":{\"type\":\"show\"}}");
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " " + (d != null && d.isShowing()));
	}
}
