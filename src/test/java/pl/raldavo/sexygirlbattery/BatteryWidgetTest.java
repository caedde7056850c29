/*
 * Checks the app's behaviour end to end under Robolectric: Phone places and taps the widget,
 * clicks settings boxes and sends battery broadcasts, and each test then reads the widget's text
 * and image, the notification or the latest toast.
 */
package pl.raldavo.sexygirlbattery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class BatteryWidgetTest {
	/**
	 * JUnit builds a new test instance for each test, so every test starts with its own Phone.
	 */
	final Phone phone = new Phone();

	/**
	 * Fixed readings for the notification check: temperature 315 shows as 31.5, voltage 4200 as
	 * 4.2, plugged 2 as "USB" and health 3 as "Overheat".
	 */
	void battery(int level, int status) {
		phone.battery(level, status, 2, 315, 4200, 3, "Li-ion");
	}

	@Test
	public void placingTheWidgetStartsTheServiceAndItsTapOpensTheSettings() {
		// createWidget is called directly, not through placeWidget, so runServices has not
		// consumed the start request and it can still be read here.
		phone.widgetId = phone.widgets.createWidget(BatteryWidget.class, R.layout.battery_layout);
		assertEquals(BatteryWidget.UpdateService.class.getName(),
				shadowOf(phone.app).getNextStartedService().getComponent().getClassName());

		phone.widgetView().findViewById(R.id.widget_image).performClick();
		assertEquals(BatteryActivity.class.getName(),
				shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removingOrDisablingTheWidgetCancelsTheNotificationAndDisablingStopsTheService() {
		phone.placeWidget();
		phone.tapWidget();
		phone.click("noti_on");
		assertNotNull(phone.notificationTexts());
		new BatteryWidget().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, phone.widgetId));
		assertNull(phone.notificationTexts());

		// The noti_on preference is still ticked after the deletion, so a new broadcast brings the
		// notification back before disabling is tested.
		battery(50, 3);
		assertNotNull(phone.notificationTexts());
		new BatteryWidget().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(phone.notificationTexts());

		// runServices sees the stop request made on disable and destroys the service, which leaves
		// phone.service null.
		phone.runServices();
		assertNull("the service stops", phone.service);
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("its battery receiver is gone", shadowOf(phone.app).getNextStartedService());
	}

	@Test
	public void batteryBroadcastShowsItsLevelOnTheWidget() {
		phone.placeWidget();
		// A level of 57 shows the batt60 image.
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("57%", phone.widgetText());
		assertEquals("batt60", phone.widgetImage());
	}

	@Test
	public void chargingShowsOnac() {
		phone.placeWidget();
		battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("onac", phone.widgetImage());
	}

	@Test
	public void levelRules() {
		phone.placeWidget();
		battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("batt90", phone.widgetImage());
		// A full battery shows "100" without a percent sign, and a level of 0 shows " 0%" with a
		// leading space.
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals("100", phone.widgetText());
		assertEquals("batt100", phone.widgetImage());
		battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(" 0%", phone.widgetText());

		// Sent through sendBroadcast with only level and scale, so the stored percentage is 50 *
		// 100 / 200 = 25 and the other readings fall back to their defaults.
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200));
		phone.runServices();
		assertEquals("25%", phone.widgetText());
	}

	@Test
	public void notificationBoxShowsLevelStatusAndReadingsAndUntickingCancelsIt() {
		phone.placeWidget();
		phone.tapWidget();
		phone.click("noti_on");
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertArrayEquals(new String[] { "57%", "Battery Widget, Status: USB",
				"Temperature: 31.5,Voltage: 4.2,Health: Overheat,Technology: Li-ion" },
				phone.notificationTexts());
		phone.click("noti_on");
		assertNull(phone.notificationTexts());
	}

	@Test
	public void onScreenBoxToastsTheLevel() {
		phone.placeWidget();
		phone.tapWidget();
		phone.click("onscreen_on");
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("57%", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void untickingWidgetTextBlanksItAndIsKept() {
		phone.placeWidget();
		phone.tapWidget();
		assertTrue(((CheckBox) phone.activity.findViewById(R.id.widgtxt_on)).isChecked());
		phone.click("widgtxt_on");
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("", phone.widgetText().trim());
		// A new activity reads the box from the stored preference, not from the first activity's
		// views, so this shows that the untick was committed.
		BatteryActivity reopened = Robolectric.buildActivity(BatteryActivity.class).setup().get();
		assertFalse(((CheckBox) reopened.findViewById(R.id.widgtxt_on)).isChecked());
	}
}
