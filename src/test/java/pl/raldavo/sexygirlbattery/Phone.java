package pl.raldavo.sexygirlbattery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the launcher's and the system's part for the example and the tests: places the widget,
 * runs the services that the app starts, sends battery broadcasts and reads what is shown.
 */
class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Null whenever no service is alive. runServices creates it and destroys it.
	 */
	ServiceController<BatteryWidget.UpdateService> service;
	BatteryActivity activity;
	int widgetId;
	/**
	 * Each start gets a new, increasing id, as the system gives.
	 */
	int startId;

	void placeWidget() {
		widgetId = widgets.createWidget(BatteryWidget.class, R.layout.battery_layout);
		runServices();
	}

	/** Starts each service that the app asked for, on one instance as the system does, and destroys it once the app stops it. */
	void runServices() {
		// Delivers pending broadcasts first, since their receivers queue service starts.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// One instance serves all starts, so onCreate runs once, as on a device.
			if (service == null) {
				service = Robolectric.buildService(BatteryWidget.UpdateService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			// A start can queue further starts or a stop, and the loop picks these up in turn.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The service is destroyed only on a stop the app requested. A stop with no live service
		// is consumed and ignored.
		if (shadowOf(app).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
	}

	void tapWidget() {
		widgetView().findViewById(R.id.widget_image).performClick();
		// Built from the intent that the widget tap started, so it carries what the widget's click
		// sent.
		activity = Robolectric.buildActivity(BatteryActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Clicks the settings box with that id name, as a user would. */
	void click(String box) {
		activity.findViewById(app.getResources().getIdentifier(box, "id", app.getPackageName()))
				.performClick();
		runServices();
	}

	void battery(int level, int status, int plugged, int temperature, int voltage, int health,
			String technology) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology));
		runServices();
	}

	View widgetView() {
		return widgets.getViewFor(widgetId);
	}

	String widgetText() {
		return text(widgetView(), R.id.widget_textview);
	}

	/** The name of the drawable that the widget's image holds. */
	String widgetImage() {
		ImageView image = widgetView().findViewById(R.id.widget_image);
		// Relies on Robolectric recording which resource the drawable was created from.
		return app.getResources().getResourceEntryName(
				shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/** The notification's level text, title and line, or null where none is shown. */
	String[] notificationTexts() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(BatteryWidget.NOTIFICATION_ID);
		if (n == null) {
			return null;
		}
		// Inflates the notification's RemoteViews, so its texts can be read like a layout.
		View v = n.contentView.apply(app, null);
		return new String[] { text(v, R.id.noti_widget_textview), text(v, R.id.title),
				text(v, R.id.text) };
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
