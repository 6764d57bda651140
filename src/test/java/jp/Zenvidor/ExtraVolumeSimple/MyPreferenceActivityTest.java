/*
 * Robolectric tests of the settings screen. Each checkbox must write to PrefrencesFile, the file
 * the service and launcher read. The preferenceKey1 entry must start the installed plugin's main
 * activity or, without the plugin, offer a dialog whose positive button opens the plugin's store
 * page.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest {
	/**
	 * Checkbox keys that EqServiceTest shows the service acting on; each must be stored under this
	 * same key.
	 */
	static final String[] SETTINGS = {"checkbox_notification", "checkbox_overlay", "checkbox_call_by_volumeoff",
			"checkbox_cambutton_management", "checkbox_volume_management", "checkbox_headset_management",
			"checkbox_stop_calling", "checkbox_special_tuning"};

	Application app = RuntimeEnvironment.getApplication();

	MyPreferenceActivity open() {
		return Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
	}

	@Test
	public void checkboxesAreStoredInPrefrencesFile() {
		MyPreferenceActivity activity = open();
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (String key : SETTINGS) {
			CheckBoxPreference box = (CheckBoxPreference) activity.findPreference(key);
			boolean before = box.isChecked();
			box.performClick(screen);
			// The default is the old value, so a key written to some other file reads unchanged
			// and fails.
			assertEquals(key, !before, app.getSharedPreferences("PrefrencesFile", 0).getBoolean(key, before));
		}
	}

	@Test
	public void noAdEntryStartsInstalledPlugin() {
		// A fake installed plugin with one exported main activity, so the launch intent resolves.
		ActivityInfo main = new ActivityInfo();
		main.packageName = "jp.Zenvidor.ExtraVolumePlugin";
		main.name = "jp.Zenvidor.ExtraVolumePlugin.MainActivity";
		main.exported = true;
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = main.packageName;
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = main.packageName;
		main.applicationInfo = plugin.applicationInfo;
		plugin.activities = new ActivityInfo[] {main};
		shadowOf(app.getPackageManager()).installPackage(plugin);
		// With activity checking on, Robolectric throws ActivityNotFoundException for a start that
		// resolves to nothing, so the launch must really match the plugin.
		shadowOf(app).checkActivities(true);
		MyPreferenceActivity activity = open();
		activity.findPreference("preferenceKey1").performClick(activity.getPreferenceScreen());
		assertEquals(main.name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// No dialog appears when the plugin is present.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noAdEntryOffersMarketWhenPluginIsMissing() {
		shadowOf(app).checkActivities(true);
		MyPreferenceActivity activity = open();
		Preference noAd = activity.findPreference("preferenceKey1");
		noAd.performClick(activity.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button only closes the dialog; the looper is idled so that any posted start
		// would show up.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		noAd.performClick(activity.getPreferenceScreen());
		// Checking is turned off so the store intent can start although nothing here handles it.
		shadowOf(app).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.Zenvidor.ExtraVolumePlugin", market.getDataString());
	}
}
