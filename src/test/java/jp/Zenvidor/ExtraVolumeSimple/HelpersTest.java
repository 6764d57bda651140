/*
 * Checks two helpers: NumberToNDigit left-pads numbers with zeros and formats a time as 24-hour
 * HH:mm:ss, and MyLog.v logs only when the debag string resource reads "true".
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void numbersArePaddedAndTimesAre24Hour() {
		assertEquals("09", NumberToNDigit.toNDigitStr("9", 2));
		// Strings already longer than the width come back unchanged.
		assertEquals("123", NumberToNDigit.toNDigitStr("123", 2));
		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.JANUARY, 2, 19, 5, 3);
		assertEquals("19:05:03", NumberToNDigit.millitimeTo2DigitStr(time.getTimeInMillis()));
	}

	@Test
	public void logWritesOnlyWhenDebagIsTrue() {
		final Context app = RuntimeEnvironment.getApplication();
		// With the shipped resources, nothing is logged.
		MyLog.v(app, "MyLogTest", "shipped");
		assertTrue(ShadowLog.getLogsForTag("MyLogTest").isEmpty());
		// A Resources that answers "true" for debag, handed out by a ContextWrapper, turns logging
		// on without changing the shipped resources.
		final Resources debug = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.debag ? "true" : super.getString(id);
			}
		};
		MyLog.v(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return debug;
			}
		}, "MyLogTest", "debug");
		assertEquals("debug", ShadowLog.getLogsForTag("MyLogTest").get(0).msg);
	}
}
