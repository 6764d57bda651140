/*
 * Builds the launcher activity through its full setup, then feeds each service intent it queued
 * into one EqService controller, so the service sees start 1 at launch and start 2 after the
 * toggle. Views are dumped depth-first from the content root. The notification's remote layout is
 * inflated against the activity and dumped the same way. NATIVE graphics mode lets drawing the
 * decor view yield real pixels for the PNG.
 */
package jp.Zenvidor.ExtraVolumeSimple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as Android would: opens the launcher, hands the service intent it started to
 * EqService, prints what the screen and the notification show and writes target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AudioEqualizerActivity activity = Robolectric.buildActivity(AudioEqualizerActivity.class).setup().get();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Uses the intent the activity queued during setup, as Android would deliver it.
		ServiceController<EqService> service = Robolectric.buildService(EqService.class, application.getNextStartedService());
		service.create().startCommand(0, 1);
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen:");
		print((ViewGroup) activity.findViewById(android.R.id.content), "  ");
		// The user turns extra volume on with the screen's toggle.
		activity.findViewById(R.id.checkbox_enable).performClick();
		// withIntent swaps in the intent the click queued, so the service handles the toggle's
		// request with start id 2.
		service.withIntent(application.getNextStartedService()).startCommand(0, 2);
		System.out.println("After the toggle:");
		print((ViewGroup) activity.findViewById(android.R.id.content), "  ");
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		System.out.println("Notification:");
		// RemoteViews.apply inflates real views from the notification layout; the cast expects the
		// layout's root to be a group.
		print((ViewGroup) notification.contentView.apply(activity, null), "  ");
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path is resolved against the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	private static void print(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Checkboxes and buttons extend TextView, so their labels print too.
			String text = child instanceof TextView ? " \"" + ((TextView) child).getText() + "\"" : "";
			System.out.println(indent + child.getClass().getSimpleName() + text + (child.isEnabled() ? "" : " (disabled)"));
			if (child instanceof ViewGroup) print((ViewGroup) child, indent + "  ");
		}
	}
}
