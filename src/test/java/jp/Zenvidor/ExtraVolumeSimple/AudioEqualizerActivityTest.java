/*
 * Robolectric tests of the launcher screen. One test seeds stored settings and checks the bar
 * range, the label, and that the intent started at creation brings EqService to a ready,
 * foreground state. The other drives the bar release, the toggle and the settings button, then
 * checks what is saved and which intents go out.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// Stage 15 with the switch on, so the label must read 15 - 10 = 5.
		app.getSharedPreferences("PrefrencesFile", 0).edit().putBoolean("checkbox_enable", true).putInt("extra_volume", 15).commit();
		AudioEqualizerActivity activity = Robolectric.buildActivity(AudioEqualizerActivity.class).setup().get();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.extra_seekbar);
		assertEquals(20, bar.getMax());
		assertEquals("5", ((TextView) activity.findViewById(R.id.extra_text_view)).getText().toString());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EqService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the captured intent is fed to a built
		// service by hand.
		ServiceController<EqService> controller = Robolectric.buildService(EqService.class, started).create().startCommand(0, 1);
		assertTrue(controller.get().ready);
		assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
	}

	@Test
	public void controlsSaveAndSendServiceActionsAndOpenSettings() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("PrefrencesFile", 0).edit().putBoolean("checkbox_enable", true).commit();
		AudioEqualizerActivity activity = Robolectric.buildActivity(AudioEqualizerActivity.class).setup().get();
		// Drops the plain start intent from onCreate, so the next read sees only intents sent by
		// the controls.
		shadowOf(app).getNextStartedService();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.extra_seekbar);
		bar.setProgress(13);
		// setProgress alone saves nothing; the release handler is called directly to act as
		// lifting the finger.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(13, app.getSharedPreferences("PrefrencesFile", 0).getInt("extra_volume", 0));
		Intent setExtra = shadowOf(app).getNextStartedService();
		assertEquals("jp.Zenvidor.ExtraVolumeSimple_SET_EXTRAVOLUME", setExtra.getAction());
		assertEquals(13, setExtra.getIntExtra("extravolume_value", 0));
		activity.findViewById(R.id.checkbox_enable).performClick();
		assertEquals("jp.Zenvidor.ExtraVolumeSimple_EXTRA_SWITCH", shadowOf(app).getNextStartedService().getAction());
		// The toggle began checked from the stored switch, so one click unchecks it and disables
		// the bar.
		assertFalse(bar.isEnabled());
		activity.findViewById(R.id.settings_button).performClick();
		assertEquals(MyPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
