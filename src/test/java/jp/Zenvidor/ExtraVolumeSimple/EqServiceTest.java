/*
 * Robolectric tests that drive EqService as Android would. start() creates the service and widens
 * its equalizer's level range, command() delivers action intents, and broadcast() sends system
 * events. Every helper idles the paused main looper so posted work finishes before the assertions
 * run. Expectations cover the foreground notification, the overlay window and its controls,
 * presets kept under preset_<name> keys, and reactions to volume keys, the ringer, a headset, the
 * camera button and calls. All state lives in the shared PrefrencesFile, which each test seeds
 * before start().
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.nend.android.NendAdIconLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EqServiceTest {
	static final String ACTION = "jp.Zenvidor.ExtraVolumeSimple";
	/**
	 * Expected band levels in millibels: each stage above 10 adds 150 to every band, and the two
	 * outer bands sit two steps (300) higher. So stage 10 gives this array, and stage 15 gives 750
	 * in the middle and 1050 outside.
	 */
	static final short[] FLAT = {300, 0, 0, 0, 300};
	static final short[] STAGE_15 = {1050, 750, 750, 750, 1050};

	Application app;
	ShadowApplication shadowApp;
	SharedPreferences sp;
	AudioManager am;
	ServiceController<EqService> controller;
	EqService service;
	/**
	 * Default locale saved in setUp and put back in tearDown, since some tests force US or Japan.
	 */
	Locale locale;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		sp = app.getSharedPreferences("PrefrencesFile", Context.MODE_PRIVATE);
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/** Creates the service as Android does and gives its equalizer a device's range, -1500..1500 mB over 5 bands. */
	EqService start() {
		// Only onCreate runs here; tests that need onStartCommand go through command().
		controller = Robolectric.buildService(EqService.class).create();
		service = controller.get();
		Equalizer eq = equalizer();
		// The field is null when setup failed, as in setupFailureShowsErrorAndDisablesEqualizer.
		if (eq != null) {
			// The range parameter is two shorts, minimum then maximum, in native byte order,
			// filling the four bytes allocated.
			eq.setParameter(Equalizer.PARAM_LEVEL_RANGE, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
					.putShort((short) -1500).putShort((short) 1500).array());
		}
		return service;
	}

	Equalizer equalizer() {
		// Reads the service's private myEq by reflection; it is null after onDestroy.
		return ReflectionHelpers.getField(service, "myEq");
	}

	void command(String suffix, String key, Object value) {
		Intent intent = new Intent(app, EqService.class).setAction(ACTION + suffix);
		if (value instanceof Integer) intent.putExtra(key, (Integer) value);
		if (value instanceof String) intent.putExtra(key, (String) value);
		// withIntent replaces the intent the controller hands to onStartCommand; flags 0 and start
		// id 1 are those of a first ordinary start.
		controller.withIntent(intent).startCommand(0, 1);
		idle();
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	static void idle() {
		// Robolectric's main looper is paused, so broadcasts and posted runnables run only when it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	short[] bands() {
		Equalizer eq = equalizer();
		short[] levels = new short[eq.getNumberOfBands()];
		for (short i = 0; i < levels.length; i++) levels[i] = eq.getBandLevel(i);
		return levels;
	}

	Notification notification() {
		// A notification counts as shown only while the service stays in the foreground.
		return shadowOf(service).isForegroundStopped() ? null : shadowOf(service).getLastForegroundNotification();
	}

	String notificationText() {
		// Inflates the notification's RemoteViews to read the status line the user sees.
		View view = notification().contentView.apply(app, null);
		return ((TextView) view.findViewById(R.id.status_text)).getText().toString();
	}

	List<View> windows() {
		// Every view added through the window manager is an overlay window.
		ShadowWindowManagerImpl shadowWm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return shadowWm.getViews();
	}

	void assertBands(short[] expected) {
		// Comparing string forms makes a failure print both arrays.
		assertEquals(Arrays.toString(expected), Arrays.toString(bands()));
	}

	// ----- service start -----

	@Test
	public void startAppliesStoredStageWithNotificationAndKeepAliveAlarm() {
		sp.edit().putBoolean("checkbox_enable", true).putInt("extra_volume", 15).commit();
		start();
		Equalizer eq = equalizer();
		ShadowAudioEffect shadowEq = Shadow.extract(eq);
		// Audio session 0 is the global output mix, so the equalizer shapes all playback.
		assertEquals(0, shadowEq.getAudioSession());
		assertTrue(eq.getEnabled());
		assertTrue(service.ready);
		assertEquals("Extra : 5", notificationText());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.MINUTE, 15);
		Calendar at = Calendar.getInstance();
		// The keep-alive alarm must fall on a whole minute about 15 minutes ahead; the 61 s
		// tolerance allows for the rounding to the minute.
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(0, at.get(Calendar.SECOND));
		assertTrue(Math.abs(alarm.triggerAtTime - expected.getTimeInMillis()) < 61000);
		assertEquals("EXTRAVOLUMESIMPLE_KEEP_SERVICE_MYSELF", shadowOf(alarm.operation).getSavedIntent().getAction());
		// The equalizer follows the stored stage from the level it holds (a call ending restores it).
		shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Stored stage 15 must show as the STAGE_15 bands once re-applied against the widened
		// range.
		assertBands(STAGE_15);
	}

	@Test
	public void configPackageStopsServiceAndItsCommands() {
		// With a launcher activity of this other package installed, start must show the
		// extravolumeconfig_error toast and stop the service, and later commands must show no
		// notification.
		ComponentName config = new ComponentName("jp.Zenvidor.ExtraVolumeConfig", "jp.Zenvidor.ExtraVolumeConfig.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(config);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(config, launcher);
		start();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.extravolumeconfig_error)));
		assertTrue(shadowOf(service).isStoppedBySelf());
		command("_STATUS_BAR_ON", null, null);
		assertNull(notification());
	}

	@Test
	public void setupFailureShowsErrorAndDisablesEqualizer() {
		// A string under an int key makes getInt throw ClassCastException during setup, which must
		// end in the eq_error toast with ready left false.
		sp.edit().putString("extra_volume", "broken").commit();
		start();
		assertEquals(app.getString(R.string.eq_error), ShadowToast.getTextOfLatestToast());
		assertFalse(service.ready);
	}

	@Test
	public void restartWithNoIntentChangesNothing() {
		start();
		String before = sp.getAll().toString();
		// A null intent mirrors a system restart of a sticky service; it must return
		// START_STICKY_COMPATIBILITY without touching storage or posting a notification.
		assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(null, 0, 2));
		assertEquals(before, sp.getAll().toString());
		assertNull(notification());
	}

	// ----- notification, status bar on/off -----

	@Test
	public void notificationShowsStageOrDisableAndItsTextsSendActions() {
		start();
		// The second argument is the displayed stage, so 3 reads Extra : 3 with the green icon,
		// and false shows Disable with the gray icon.
		service.notifyNotificationTurnOn(true, 3);
		assertEquals("Extra : 3", notificationText());
		assertEquals(R.drawable.icon_green, notification().getSmallIcon().getResId());
		service.notifyNotificationTurnOn(false, 3);
		assertEquals("Extra : Disable", notificationText());
		assertEquals(R.drawable.icon_gray, notification().getSmallIcon().getResId());
		View view = notification().contentView.apply(app, null);
		// The notification texts are wired to start the service with _EXTRA_SWITCH and _OPEN_EDIT.
		view.findViewById(R.id.switchText).performClick();
		assertEquals(ACTION + "_EXTRA_SWITCH", shadowApp.getNextStartedService().getAction());
		view.findViewById(R.id.openText).performClick();
		assertEquals(ACTION + "_OPEN_EDIT", shadowApp.getNextStartedService().getAction());
	}

	@Test
	public void statusBarOffRemovesNotificationUnlessEnabledOrAsked() {
		start();
		// _STATUS_BAR_ON shows the notification even while the switch is off; _STATUS_BAR_OFF
		// removes it only while checkbox_notification is false.
		command("_STATUS_BAR_ON", null, null);
		assertEquals("Extra : Disable", notificationText());
		command("_STATUS_BAR_OFF", null, null);
		assertNull(notification());
		sp.edit().putBoolean("checkbox_notification", true).commit();
		command("_STATUS_BAR_OFF", null, null);
		assertNotNull(notification());
	}

	// ----- overlay window -----

	@Test
	public void overlayOpensAtSavedPlaceWithBannerAndCloses() {
		// Saved overlay offsets, which may be negative, must be used as given when the window
		// opens.
		sp.edit().putInt("overlayPointX1", 30).putInt("overlayPointY1", -40).commit();
		start();
		command("_OVERLAY_ON", null, null);
		assertEquals(Collections.singletonList((View) service.layout), windows());
		assertEquals(30, service.wmlp.x);
		assertEquals(-40, service.wmlp.y);
		// Under the US locale the second child of the overlay layout is a banner AdView.
		assertTrue(service.layout.getChildAt(1) instanceof AdView);
		service.overlayView.findViewById(R.id.overlay_close).performClick();
		// The looper is idled so any posted removal finishes before the check.
		idle();
		assertTrue(windows().isEmpty());
		command("_OVERLAY_ON", null, null);
		command("_OVERLAY_OFF", null, null);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void overlayAdFollowsLanguageAndPlugin() throws Exception {
		// Under the Japanese locale the overlay holds an icon ad inside overlayView instead of a
		// banner, so the layout keeps a single child.
		Locale.setDefault(Locale.JAPAN);
		start();
		command("_OVERLAY_ON", null, null);
		assertTrue(service.overlayView.findViewById(R.id.overlay_nend) instanceof NendAdIconLayout);
		assertEquals(1, service.layout.getChildCount());
		command("_OVERLAY_OFF", null, null);
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "jp.Zenvidor.ExtraVolumePlugin";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		// The plugin's data directory sits beside this app's, so createPackageContext can open its
		// PluginData preferences, where extra_volume_ad_disable hides the icon ad.
		plugin.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), plugin.packageName).getPath();
		shadowOf(app.getPackageManager()).installPackage(plugin);
		app.createPackageContext(plugin.packageName, 0).getSharedPreferences("PluginData", Context.MODE_MULTI_PROCESS)
				.edit().putBoolean("extra_volume_ad_disable", true).commit();
		command("_OVERLAY_ON", null, null);
		assertNull(service.overlayView.findViewById(R.id.overlay_nend));
		assertEquals(1, service.layout.getChildCount());
	}

	@Test
	public void overlayClosesItselfAfterFiveSeconds() throws Exception {
		start();
		command("_OVERLAY_ON", null, null);
		// Polls real time in 100 ms steps for up to 9 s; the overlay must close on its own, no
		// sooner than 4 s after opening.
		long opened = System.currentTimeMillis();
		while (service.overlayView != null && System.currentTimeMillis() - opened < 9000) Thread.sleep(100);
		assertTrue(System.currentTimeMillis() - opened >= 4000);
		assertTrue(windows().isEmpty());
	}

	// ----- overlay controls -----

	@Test
	public void overlayBarsSetLevelAndStreamAndSaveOnRelease() {
		sp.edit().putBoolean("checkbox_enable", true).commit();
		start();
		command("_OVERLAY_ON", null, null);
		SeekBar extra = service.seekBar1;
		SeekBar.OnSeekBarChangeListener listener = shadowOf(extra).getOnSeekBarChangeListener();
		// Dragging to 15 applies STAGE_15 and the label 5 at once. Only the release saves the
		// stage, both as extra_volume and in slot set00 under index -1, and refreshes the
		// notification.
		listener.onStartTrackingTouch(extra);
		extra.setProgress(15);
		listener.onProgressChanged(extra, 15, true);
		assertBands(STAGE_15);
		assertEquals("5", ((TextView) service.overlayView.findViewById(R.id.overlay_extra_text_view)).getText().toString());
		listener.onStopTrackingTouch(extra);
		assertEquals(15, sp.getInt("extra_volume", 0));
		assertEquals(15, sp.getInt("preset_set00_-1", 0));
		assertEquals("Extra : 5", notificationText());
		SeekBar media = service.seekBar2;
		// The media bar's progress is written straight to the music stream volume.
		shadowOf(media).getOnSeekBarChangeListener().onProgressChanged(media, 7, true);
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void overlayToggleAndExtraIconSwitchAndApply() {
		sp.edit().putInt("extra_volume", 15).commit();
		start();
		command("_OVERLAY_ON", null, null);
		// The switch is stored off, so the overlay toggle starts unchecked with the stage bar
		// disabled. One click stores the switch under both checkbox_enable and preset_set00 and
		// applies the stored stage 15.
		assertFalse(service.seekBar1.isEnabled());
		service.checkboxEnable.performClick();
		assertTrue(sp.getBoolean("checkbox_enable", false));
		assertTrue(sp.getBoolean("preset_set00", false));
		assertTrue(service.seekBar1.isEnabled());
		assertBands(STAGE_15);
		assertEquals("Extra : 5", notificationText());
		// The extra icon turns the switch off again: the stored flags clear, the bands fall to
		// FLAT and the notification goes, and a later media bar release must not bring it back.
		service.iconExtra.performClick();
		assertFalse(sp.getBoolean("checkbox_enable", true));
		assertFalse(sp.getBoolean("preset_set00", true));
		assertBands(FLAT);
		assertNull(notification());
		shadowOf(service.seekBar2).getOnSeekBarChangeListener().onStopTrackingTouch(service.seekBar2);
		assertNull(notification());
	}

	@Test
	public void moveIconDragsWindowAndClampsItOnRelease() {
		start();
		command("_OVERLAY_ON", null, null);
		View move = service.overlayView.findViewById(R.id.overlay_move);
		long t = SystemClock.uptimeMillis();
		// A down at (100,100) followed by a move to (150,130) shifts the window by the touch
		// delta, giving x 50 and y 30.
		move.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 130, 0));
		assertEquals(50, service.wmlp.x);
		assertEquals(30, service.wmlp.y);
		move.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100000, 130, 0));
		// Releasing far past the right edge must clamp x and store the clamped position in
		// overlayPointX1 and overlayPointY1.
		move.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100000, 130, 0));
		// The host lays the window out over the whole display, so it may only stand centred.
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Offsets are measured from the centre, so the largest allowed is half the space left
		// beside the layout.
		int maxX = (display.getWidth() - service.layout.getWidth()) / 2;
		int maxY = (display.getHeight() - service.layout.getHeight()) / 2;
		assertEquals(maxX, service.wmlp.x);
		assertEquals(maxX, sp.getInt("overlayPointX1", -1));
		// y stays 30 unless the vertical bound is smaller.
		assertEquals(Math.min(30, maxY), sp.getInt("overlayPointY1", -1));
	}

	// ----- set extra volume, extra switch, open edit -----

	@Test
	public void setExtraVolumeSetsBandsAndNotification() {
		sp.edit().putBoolean("checkbox_enable", true).commit();
		start();
		// With the switch on, stage 15 sent as the launcher does applies STAGE_15 and updates the
		// notification.
		command("_SET_EXTRAVOLUME", "extravolume_value", 15);
		assertBands(STAGE_15);
		assertEquals("Extra : 5", notificationText());
	}

	@Test
	public void extraSwitchFlipsStoredSwitchWhenOverlayIsClosed() {
		sp.edit().putInt("extra_volume", 15).commit();
		start();
		// With no overlay open, _EXTRA_SWITCH flips the stored switch itself. Turning it on
		// applies stored stage 15 and shows the notification; turning it off flattens the bands
		// and removes the notification.
		command("_EXTRA_SWITCH", null, null);
		assertTrue(sp.getBoolean("checkbox_enable", false));
		assertBands(STAGE_15);
		assertEquals("Extra : 5", notificationText());
		command("_EXTRA_SWITCH", null, null);
		assertFalse(sp.getBoolean("checkbox_enable", true));
		assertBands(FLAT);
		assertNull(notification());
	}

	@Test
	public void extraSwitchFlipsOverlayToggleWhenOpen() {
		start();
		command("_OVERLAY_ON", null, null);
		// With the overlay open, the switch goes through its toggle, which also stores the new
		// state.
		command("_EXTRA_SWITCH", null, null);
		assertTrue(service.checkboxEnable.isChecked());
		assertTrue(sp.getBoolean("checkbox_enable", false));
	}

	@Test
	public void openEditShowsOverlayOrEditScreen() {
		start();
		command("_OPEN_EDIT", null, null);
		Intent started = shadowApp.getNextStartedActivity();
		assertEquals(AudioEqualizerActivity.class.getName(), started.getComponent().getClassName());
		// A service context must add FLAG_ACTIVITY_NEW_TASK to start an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		sp.edit().putBoolean("checkbox_overlay", true).commit();
		// With checkbox_overlay set, _OPEN_EDIT opens the overlay window instead of the screen.
		command("_OPEN_EDIT", null, null);
		assertEquals(1, windows().size());
	}

	// ----- presets -----

	@Test
	public void setPresetAppliesRingerVolumesStageAndKeys() {
		// Preset data lives under preset_<name>: the boolean is that preset's switch and suffix -1
		// its stage. The other suffixes are stream types, here 2 for ring and 3 for music as in
		// AudioManager.
		sp.edit().putBoolean("preset_set01", true).putInt("preset_set01_-1", 15).putInt("preset_set01_3", 5)
				.putInt("preset_set01_2", 4).putInt("preset_manner_3", 2).commit();
		start();
		command("_SET_PRESET", "preset_key", "set01");
		// set01 selects the normal ringer and becomes both preset_key and last_preset_key.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_RING));
		assertBands(STAGE_15);
		assertEquals("set01", sp.getString("preset_key", ""));
		assertEquals("set01", sp.getString("last_preset_key", ""));
		assertEquals("Extra : 5", notificationText());
		// manner selects vibrate and, with its switch unset, flat bands, while last_preset_key
		// must still hold set01.
		command("_SET_PRESET", "preset_key", "manner");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertBands(FLAT);
		assertEquals("manner", sp.getString("preset_key", ""));
		assertEquals("set01", sp.getString("last_preset_key", ""));
	}

	@Test
	public void presetVolumesKeepQuietStreamsUnderSilentAndMannerOnly() {
		sp.edit().putInt("preset_silent_3", 6).putInt("preset_set01_3", 6).commit();
		// Music at 0 must stay 0 under the silent preset although that preset stores 6; set01 then
		// applies its own 6.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		start();
		command("_SET_PRESET", "preset_key", "silent");
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		command("_SET_PRESET", "preset_key", "set01");
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void setVolumesToPresetAppliesStageAndVolumesWithoutRingerChange() {
		sp.edit().putInt("preset_set02_-1", 15).putInt("preset_set02_3", 3).putInt("preset_set02_4", 2).commit();
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		start();
		// Called directly, this skips the ringer change a _SET_PRESET command makes. So vibrate
		// must survive, while the stage, extra_volume and the music and alarm (4) volumes follow
		// set02.
		service.setVolumesToPreset("set02");
		assertBands(STAGE_15);
		assertEquals(15, sp.getInt("extra_volume", 0));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
	}

	// ----- system broadcasts and calls -----

	Intent volumeChanged(int type, int value, int previous) {
		// Extras of the system volume change broadcast, spelled out as strings.
		return new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", type)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous);
	}

	@Test
	public void volumeKeysSaveVolumeOpenOverlayAtZeroAndMoveMediaBar() {
		sp.edit().putBoolean("checkbox_call_by_volumeoff", true).commit();
		start();
		// Ring dropping from 3 to 0 is stored in slot set00. With checkbox_call_by_volumeoff on,
		// it also asks for the overlay by starting the service, which the test delivers by hand
		// with start id 2.
		broadcast(volumeChanged(AudioManager.STREAM_RING, 0, 3));
		assertEquals(0, sp.getInt("preset_set00_2", -1));
		Intent overlayOn = shadowApp.getNextStartedService();
		assertEquals(ACTION + "_OVERLAY_ON", overlayOn.getAction());
		controller.withIntent(overlayOn).startCommand(0, 2);
		assertEquals(1, windows().size());
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		// A music key press is stored in set00 and moves the open overlay's media bar without
		// starting the service again.
		broadcast(volumeChanged(AudioManager.STREAM_MUSIC, 9, 8));
		assertEquals(9, sp.getInt("preset_set00_3", -1));
		assertEquals(9, service.seekBar2.getProgress());
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void cameraButtonFlattensWhileCameraIsOnTop() throws Exception {
		sp.edit().putBoolean("checkbox_cambutton_management", true).putBoolean("checkbox_enable", true).putInt("extra_volume", 15).commit();
		start();
		command("_SET_EXTRAVOLUME", "extravolume_value", 15);
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The camera app is on top when the button is pressed, so the bands flatten and must stay
		// flat past 5 s while it remains on top. Once another app is on top, the stage must come
		// back within 8 s.
		shadowOf(activityManager).setTasks(Collections.singletonList(task("com.android.camera")));
		broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
		assertBands(FLAT);
		Thread.sleep(5500);
		assertBands(FLAT);
		shadowOf(activityManager).setTasks(Collections.singletonList(task("com.example.home")));
		long until = System.currentTimeMillis() + 8000;
		while (!Arrays.equals(STAGE_15, bands()) && System.currentTimeMillis() < until) Thread.sleep(100);
		assertBands(STAGE_15);
	}

	static ActivityManager.RunningTaskInfo task(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity is filled in; the tests set nothing else.
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		return task;
	}

	@Test
	public void ringerChangeAppliesMannerThenLastPreset() {
		sp.edit().putBoolean("checkbox_volume_management", true).putInt("preset_manner_3", 2).putBoolean("preset_manner", true)
				.putInt("preset_manner_-1", 15).putInt("preset_set01_3", 8).commit();
		start();
		command("_SET_PRESET", "preset_key", "set01");
		// The test expects the first ringer broadcast after switching to vibrate to leave set01 in
		// place and the second to apply manner, whose enabled switch and stage 15 give STAGE_15
		// and music 2. Returning to normal restores set01 and music 8.
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		broadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
		assertEquals("set01", sp.getString("preset_key", ""));
		broadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
		assertEquals("manner", sp.getString("preset_key", ""));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertBands(STAGE_15);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		broadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
		assertEquals("set01", sp.getString("preset_key", ""));
		assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void headsetPlugAppliesHeadsetPresetAndUnplugReturns() {
		sp.edit().putBoolean("checkbox_headset_management", true).putInt("preset_headset_3", 6).putInt("preset_set01_3", 8).commit();
		start();
		command("_SET_PRESET", "preset_key", "set01");
		// Plugging in (state 1) applies the headset preset, music 6, and keeps set01 in
		// last_headset_preset_key; unplugging (state 0) returns to set01 and music 8.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals("headset", sp.getString("preset_key", ""));
		assertEquals("set01", sp.getString("last_headset_preset_key", ""));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals("set01", sp.getString("preset_key", ""));
		assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void callsFlattenUntilIdleUnlessStopCallingIsOff() {
		sp.edit().putBoolean("checkbox_enable", true).commit();
		start();
		command("_SET_EXTRAVOLUME", "extravolume_value", 15);
		TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both flatten the bands, and idle restores stage 15; once
		// checkbox_stop_calling is stored false, an off-hook call leaves the stage in place.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertBands(FLAT);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertBands(FLAT);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertBands(STAGE_15);
		sp.edit().putBoolean("checkbox_stop_calling", false).commit();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertBands(STAGE_15);
	}

	// ----- band rule, special tuning, service end -----

	@Test
	public void specialTuningRunsLowestBandTheOtherWay() {
		sp.edit().putBoolean("checkbox_special_tuning", true).commit();
		start();
		service.setEqualizerLevel(15);
		// With special tuning, stage 15 puts the lowest band at -450 instead of 1050, while the
		// others keep the usual 750 and 1050.
		assertBands(new short[] {-450, 750, 750, 750, 1050});
	}

	@Test
	public void outerBandsGoTwoStepsFurtherWithinRangeAndLevelReadsBack() {
		start();
		service.setEqualizerLevel(20);
		// Stage 20 puts the middle bands at 1500; the outer bands would reach 1800, so they clamp
		// to the 1500 maximum, and getEqualizerLevel still reads back 20.
		assertBands(new short[] {1500, 1500, 1500, 1500, 1500});
		assertEquals(20, service.getEqualizerLevel());
		service.setEqualizerLevel(7);
		// Stage 7 gives (7 - 10) * 150 = -450 in the middle and -150 outside.
		assertBands(new short[] {-150, -450, -450, -450, -150});
		assertEquals(7, service.getEqualizerLevel());
	}

	@Test
	public void destroyReleasesEqualizerAndRestoresHeadsetPreset() {
		sp.edit().putBoolean("checkbox_headset_management", true).putString("preset_key", "set02").commit();
		start();
		Equalizer eq = equalizer();
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals("headset", sp.getString("preset_key", ""));
		// Destroying releases the equalizer, clearing the field and removing it from Robolectric's
		// effect list, and puts back the set02 preset held before the headset was plugged in.
		controller.destroy();
		assertNull(equalizer());
		assertFalse(ShadowAudioEffect.getAudioEffects().contains(eq));
		assertEquals("set02", sp.getString("preset_key", ""));
	}
}
