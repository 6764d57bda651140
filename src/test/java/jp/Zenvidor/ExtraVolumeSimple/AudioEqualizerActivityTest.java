package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioEqualizerActivityTest {

	@Test
	public void launcherOpensScreenAndStartsService() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("PrefrencesFile", 0).edit().putBoolean("checkbox_enable", true).putInt("extra_volume", 15).commit();
		AudioEqualizerActivity activity = Robolectric.buildActivity(AudioEqualizerActivity.class).setup().get();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.extra_seekbar);
		assertEquals(20, bar.getMax());
		assertEquals("5", ((TextView) activity.findViewById(R.id.extra_text_view)).getText().toString());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EqService.class.getName(), started.getComponent().getClassName());
		ServiceController<EqService> controller = Robolectric.buildService(EqService.class, started).create().startCommand(0, 1);
		assertTrue(controller.get().ready);
		assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
	}
}
