/*
 * Drives the app's broadcast receivers inside Robolectric and checks which service they start and
 * which alarm they set next. Each test writes schedule and holiday entries straight into shared
 * preferences, sends a broadcast and idles the main looper so it is handled. It then reads the
 * started-service queue and the next scheduled alarm from shadows. Timer tests first shift the
 * default time zone so weekday results are fixed, and tearDown restores it.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * Bit flags OR-ed into the stored day mask; for example MONDAY | THURSDAY is 2 + 16 = 18.
	 */
	static final int MONDAY = 1 << 1, THURSDAY = 1 << 4, HOLIDAYS = 1 << 7, SKIP_HOLIDAYS = 1 << 8;

	Application app;
	SharedPreferences sp;
	ShadowAlarmManager alarms;
	TimeZone zone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("PrefrencesFile", Context.MODE_PRIVATE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		// TimeZone.setDefault is JVM-wide, so the shifted zone would otherwise leak into later
		// tests.
		TimeZone.setDefault(zone);
	}

	void send(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcasts are delivered through the main looper, so idling it runs the receiver before
		// the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String local(long millis) {
		// A new formatter per call picks up the current default zone, so both sides of a
		// comparison use the shifted clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(millis);
	}

	@Test
	public void bootAndKeepAliveAlarmStartServiceAndSetNextAlarm() throws Exception {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Pass 0 checks the boot broadcast and pass 1 the alarm's own broadcast, showing the alarm
		// re-arms itself.
		for (int run = 0; run < 2; run++) {
			assertEquals(EqService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			Calendar expected = Calendar.getInstance();
			expected.add(Calendar.MINUTE, 15);
			expected.set(Calendar.SECOND, 0);
			// Seconds are zeroed and the format drops milliseconds, so the alarm must fall 15
			// minutes ahead on a whole minute.
			assertEquals(local(expected.getTimeInMillis()), local(alarm.triggerAtTime));
			// The keep-alive alarm goes off: its own broadcast comes back to ResetReceiver.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// ----- TimerReceiver, with today placed on a Monday at 10 o'clock and schedule 0 starting at 12:00 -----

	void todayIsMonday() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The +7 keeps the remainder non-negative; UTC Wednesday (4) gives (2 - 4 + 7) % 7 = 5
		// days.
		int days = (Calendar.MONDAY - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		// Continuing at 15:xx UTC, the offset is 5 days minus 5 hours, so the local clock reads
		// Monday 10:xx with minutes unchanged.
		TimeZone.setDefault(new SimpleTimeZone(days * 86400000 + (10 - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "Monday"));
	}

	void schedule(int days) {
		sp.edit().putInt("scheduleDayOfWeekType0", days).putInt("scheduleStartHour0", 12).putInt("scheduleStartMinute0", 0)
				.putString("schedulePresetKey0", "set01").commit();
	}

	/** A day counted from today, at the given hour sharp. */
	static Calendar day(int fromToday, int hour) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		return day;
	}

	void holiday(int fromToday, boolean makeup) {
		Calendar day = day(fromToday, 0);
		// With holidayMaxNum 1 only entry 0 counts, so each call replaces the previous holiday;
		// its time is that day's midnight.
		sp.edit().putInt("holidayMaxNum", 1).putBoolean("holidayEnable0", true).putLong("holidayTime0", day.getTimeInMillis())
				.putBoolean("makeupHoliday0", makeup).commit();
	}

	/** Sends the alarm's intent and returns when the next alarm falls. */
	String run() {
		send(new Intent(app, TimerReceiver.class).putExtra("timerRun", "0").setType("alarm0"));
		return local(alarms.getNextScheduledAlarm().triggerAtTime);
	}

	static String atNoon(int fromToday) {
		return local(day(fromToday, 12).getTimeInMillis());
	}

	@Test
	public void scheduleSetsPresetAndNextAlarmOnNextSelectedWeekday() {
		todayIsMonday();
		schedule(THURSDAY);
		assertEquals(atNoon(3), run());
		Intent preset = shadowOf(app).getNextStartedService();
		assertEquals(EqService.class.getName(), preset.getComponent().getClassName());
		assertEquals("jp.Zenvidor.ExtraVolumeSimple_SET_PRESET", preset.getAction());
		assertEquals("set01", preset.getStringExtra("preset_key"));
	}

	@Test
	public void holidaysTakeAnEarlierPlaceIncludingMakeupMonday() {
		todayIsMonday();
		schedule(HOLIDAYS);
		holiday(0, false);
		// Only HOLIDAYS is set and today is a holiday, so noon today, two hours away, comes next.
		assertEquals(atNoon(0), run());
		schedule(THURSDAY | HOLIDAYS);
		holiday(-1, false);
		assertEquals(atNoon(3), run());
		// The makeup flag on Sunday's holiday makes today a holiday too, pulling the alarm back
		// from Thursday to today.
		holiday(-1, true);
		assertEquals(atNoon(0), run());
	}

	@Test
	public void holidaySkipStartsNoPresetButSetsNextAlarm() {
		todayIsMonday();
		schedule(MONDAY | THURSDAY | SKIP_HOLIDAYS);
		holiday(0, false);
		assertEquals(atNoon(0), run());
		// A skipped day starts no preset, so nothing enters the started-service queue.
		assertNull(shadowOf(app).getNextStartedService());
		holiday(-1, true);
		run();
		assertNull(shadowOf(app).getNextStartedService());
		holiday(-1, false);
		run();
		// Sunday's holiday without makeup leaves Monday an ordinary day, so the preset starts.
		assertTrue(shadowOf(app).getNextStartedService() != null);
	}
}
