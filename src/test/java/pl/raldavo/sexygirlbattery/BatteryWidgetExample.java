/*
 * Runs the app under Robolectric as a demo that prints instead of asserting, steered by system
 * properties: "boxes" names the settings boxes to click, "levels" the battery levels to send, and
 * the other properties override single battery readings.
 */
package pl.raldavo.sexygirlbattery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): places the widget, taps it, clicks the named settings boxes and sends
 * one battery broadcast a level, printing what the widget, notification and toast show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class BatteryWidgetExample {

	@Test
	public void run() {
		Phone phone = new Phone();
		phone.placeWidget();
		phone.tapWidget();
		// With no "boxes" property the split yields one empty string, which the check below skips,
		// so no box is clicked.
		for (String box : System.getProperty("boxes", "").split(",")) {
			if (!box.isEmpty()) {
				phone.click(box);
				System.out.println("clicked " + box);
			}
		}
		for (String level : System.getProperty("levels", "95,57,0").split(",")) {
			// Counting toasts before the broadcast shows whether this level raised a new toast
			// rather than reprinting an earlier one.
			int toasts = ShadowToast.shownToastCount();
			phone.battery(Integer.parseInt(level.trim()), option("status", 3),
					option("plugged", 0), option("temperature", 315), option("voltage", 4200),
					option("health", 2), System.getProperty("technology", "Li-ion"));
			System.out.println("level " + level + ": widget text \"" + phone.widgetText()
					+ "\", image " + phone.widgetImage());
			String[] notification = phone.notificationTexts();
			if (notification != null) {
				System.out.println("  notification: \"" + String.join("\" | \"", notification)
						+ "\"");
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/**
	 * A property value that is not an integer throws NumberFormatException and ends the run.
	 */
	static int option(String name, int defValue) {
		return Integer.parseInt(System.getProperty(name, String.valueOf(defValue)));
	}
}
