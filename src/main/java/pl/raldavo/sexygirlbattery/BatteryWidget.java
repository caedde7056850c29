/*
 * Runs a home-screen battery widget. The provider starts UpdateService for every broadcast it
 * receives. On its first start, the service registers a BatteryInfo receiver for battery-change
 * broadcasts. On every start, buildUpdate reads stored battery values and user toggles from two
 * preference files, picks a band image and text, and may post an ongoing notification and a toast.
 * The resulting views are then pushed to all widget instances. The provider and the service share
 * the static flags and notificationManager, and notificationManager stays null until
 * notification() first runs.
 */
package pl.raldavo.sexygirlbattery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BatteryWidget extends AppWidgetProvider {
	/**
	 * Name of the preferences file holding the user toggles; the three PREF_ keys below are read
	 * from it in buildUpdate.
	 */
	public static String PREFS_ACTIVITY = "ACT_PREFS";
	public static String PREF_NOTI_ON = "KEY_NOTI_ON";
	public static String PREF_ONSCREEN_ON = "KEY_ONSCREEN_ON";
	public static String PREF_WIDGTXT_ON = "KEY_WIDGTXT_ON";

	/**
	 * Name of the preferences file buildUpdate reads battery readings from, under the KEY_ keys
	 * that follow.
	 */
	public static String PREFS_NAME = "BATWIDG_PREFS";

	public static String KEY_LEVEL = "BATWIDG_LEVEL";
	public static String KEY_STATUS = "BATWIDG_STATUS";
	public static String KEY_CHARGING = "BATWIDG_CHARGING";
	public static String KEY_TEMPERATURE = "BATWIDG_TEMPERATURE";
	public static String KEY_VOLTAGE = "BATWIDG_VOLTAGE";
	public static String KEY_HEALTH = "BATWIDG_HEALTH";
	public static String KEY_TECHNOLOGY = "BATWIDG_TECHNOLOGY";

	/**
	 * These flags are shared by the provider and the service; buildUpdate overwrites them from
	 * preferences on each run, and the teardown methods reset the first two to false.
	 */
	public static Boolean NOTIFICATION_ON = false;
	public static Boolean TOAST_ON = false;
	public static Boolean ONWIDGETTEXT = true;

	/**
	 * Assigned only inside notification(), so it is null in this process until a notification has
	 * been posted; the teardown methods check for null, while buildUpdate relies on its catch-all.
	 */
	static NotificationManager notificationManager;
	/**
	 * One fixed id, so each notify replaces the single ongoing notification and cancel removes it.
	 */
	public static int NOTIFICATION_ID = 29845;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The service is started before the superclass dispatches, so every widget broadcast
		// triggers a refresh; for a disable broadcast it starts just before onDisabled stops it.
		context.startService(new Intent(context, UpdateService.class));

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int count = appWidgetIds.length;

		for (int i = 0; i < count; i++) {
			Intent intent = new Intent(context, BatteryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 and flags 0 give all widgets the same PendingIntent, which opens
			// BatteryActivity.
			PendingIntent myPI = PendingIntent.getActivity(context, 0, intent,
					0);

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.battery_layout);

			views.setOnClickPendingIntent(R.id.widget_image, myPI);
			Log.d("BatteryWidget", "onUpdate method");
			// Each pass pushes these views to the whole appWidgetIds array, not only to
			// appWidgetIds[i].
			appWidgetManager.updateAppWidget(appWidgetIds, views);

		}
		// The image and text are filled in by the service's buildUpdate; the views above only
		// carry the click handler.
		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// the manager is only set once a notification has been shown
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		// Removing one widget turns off both flags, but the service keeps running until
		// onDisabled.
		NOTIFICATION_ON = false;
		TOAST_ON = false;
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		NOTIFICATION_ON = false;
		TOAST_ON = false;
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		// Stopping the service after the last widget is removed triggers its onDestroy, which
		// unregisters the battery receiver.
		context.stopService(new Intent(context, UpdateService.class));
		super.onDisabled(context);
	}

	public static class UpdateService extends Service {
		/**
		 * Created and registered on the first onStart only; non-null means registered, which
		 * onDestroy checks before unregistering.
		 */
		BatteryInfo mBI = null;

		@Override
		public void onDestroy() {
			if (notificationManager != null) {
				notificationManager.cancelAll();
			}
			NOTIFICATION_ON = false;
			if (notificationManager != null) {
				notificationManager.cancel(NOTIFICATION_ID);
			}
			TOAST_ON = false;
			if (mBI != null) {
				// Guarding on mBI avoids the IllegalArgumentException unregisterReceiver throws
				// for a receiver that was never registered.
				unregisterReceiver(mBI);
			}
			super.onDestroy();
		}

		void notification(String name, int batteryLevel, Boolean mPlugged,
				Double temp, double voltage, String health, String technology,
				String status) {
			// Storing the manager in the shared static makes it visible to the provider's teardown
			// methods and to the cancel path in buildUpdate.
			notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = String.valueOf(batteryLevel) + "%";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.batt80,
					tickerText, when);

			Context context = getApplicationContext();

			// The raw percentage is passed as the icon level of the status-bar drawable set on the
			// next line.
			notification.iconLevel = batteryLevel;
			notification.icon = R.drawable.lista;

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification_layout);
			// Bands are half-open from above: (90,100] gives batt100 and (20,30] gives batt30,
			// while (0,20] gives batt20; for example 85 selects batt90. A level of 0 or outside
			// 0..100 matches no band, and the plugged check below overrides any band.
			if (batteryLevel <= 100 && batteryLevel > 90) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt100);
			}
			if (batteryLevel <= 90 && batteryLevel > 80) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt90);
			}
			if (batteryLevel <= 80 && batteryLevel > 70) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt80);
			}
			if (batteryLevel <= 70 && batteryLevel > 60) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt70);
			}
			if (batteryLevel <= 60 && batteryLevel > 50) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt60);
			}
			if (batteryLevel <= 50 && batteryLevel > 40) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt50);
			}
			if (batteryLevel <= 40 && batteryLevel > 30) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt40);
			}
			if (batteryLevel <= 30 && batteryLevel > 20) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt30);
			}
			if (batteryLevel <= 20 && batteryLevel > 0) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.batt20);
			}
			if (mPlugged) {
				contentView.setImageViewResource(R.id.noti_widget_image,
						R.drawable.onac);
			}

			String value = "";
			String value2 = "";
			if (batteryLevel == 100) {
				value = "100";
			} else {
				value = String.valueOf(batteryLevel) + "%";

			}

			// At exactly 100 the text becomes a single space, so only the image shows; 57 gives
			// "57%".
			if (batteryLevel == 100) {
				value2 = " ";
			} else {
				value2 = value;
			}

			contentView.setTextViewText(R.id.noti_widget_textview, value2);

			// Produces a title such as the short app name followed by ", Status: USB".
			contentView.setTextViewText(R.id.title, getString(R.string.app_name_short) 
					+ ", " + "Status: " + status);
			contentView.setTextViewText(
					R.id.text,
					"Temperature: "
							+ temp
							+ ","
							+ "Voltage: "
							+ String.valueOf(voltage)
							+ ","
							+ "Health: "
							+ health
							+ ","
							+ "Technology: "
							+ technology);

			Intent notificationIntent = new Intent(context,
					BatteryActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.contentView = contentView;
			notification.contentIntent = contentIntent;

			// The ongoing flag keeps the notification from being dismissed by the user until it is
			// cancelled in code.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(NOTIFICATION_ID, notification);
		}

		@Override
		public void onStart(Intent intent, int startId) {

			// Later starts skip registration and only rebuild the views.
			if (mBI == null) {
				mBI = new BatteryInfo();
				final IntentFilter mIntentFilter = new IntentFilter();
				mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(mBI, mIntentFilter);
			}
			RemoteViews updateViews = buildUpdate(this);
			if (updateViews != null) {
				try {
					// This ComponentName addresses every instance of this provider, so a single
					// call updates all placed widgets.
					ComponentName thisWidget = new ComponentName(this,
							BatteryWidget.class);
					if (thisWidget != null) {
						AppWidgetManager manager = AppWidgetManager
								.getInstance(this);
						if (manager != null) {
							if (updateViews != null)
								manager.updateAppWidget(thisWidget, updateViews);
						}
					}
				} catch (Exception e) {
					Log.e("Widget", "Update Service Failed to Start", e);
				}
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			// We don't need to bind to this service
			return null;
		}

		/**
		 * Builds the widget views from stored values and applies the user toggles. As side effects
		 * it posts or cancels the notification and may show a toast, so every service start
		 * repeats these.
		 */
		public RemoteViews buildUpdate(Context context) {
			SharedPreferences activity_preferences = this
					.getSharedPreferences(BatteryWidget.PREFS_ACTIVITY,
							MODE_PRIVATE);
			int batteryLevel = 0;
			Boolean mPlugged = false;
			RemoteViews updateViews = new RemoteViews(context
					.getPackageName(), R.layout.battery_layout);

			Log.d("BatteryWidget", "Updating Views");

			String sstatus = "DC";
			int temp = 0;
			int voltage = 0;
			int health = 0;
			int status = 0;
			String technology = "Li-ion";

			SharedPreferences settings = this.getSharedPreferences(
					PREFS_NAME, MODE_PRIVATE);
			if (settings != null) {
				// When a key is missing, the level defaults to 0 (no band image), the temperature,
				// voltage, health and status default to -1, and the technology defaults to
				// "technology".
				batteryLevel = settings.getInt(KEY_LEVEL, 0);
				// Only BATTERY_STATUS_CHARGING counts as plugged; any other value, or a missing
				// key (default BATTERY_STATUS_UNKNOWN), leaves mPlugged false.
				if(settings.getInt(KEY_CHARGING, BatteryManager.BATTERY_STATUS_UNKNOWN)
						==BatteryManager.BATTERY_STATUS_CHARGING){
					mPlugged =true;
				}
				temp = settings.getInt(KEY_TEMPERATURE, -1);
				voltage = settings.getInt(KEY_VOLTAGE, -1);
				health = settings.getInt(KEY_HEALTH, -1);
				technology = settings.getString(KEY_TECHNOLOGY, "technology");
				status = settings.getInt(KEY_STATUS, -1);
				
			}

			String shealth = "Good";

			// Uses the same bands and plugged override as notification(), here applied to the
			// widget image.
			if (batteryLevel <= 100 && batteryLevel > 90) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt100);
			}
			if (batteryLevel <= 90 && batteryLevel > 80) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt90);
			}
			if (batteryLevel <= 80 && batteryLevel > 70) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt80);
			}
			if (batteryLevel <= 70 && batteryLevel > 60) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt70);
			}
			if (batteryLevel <= 60 && batteryLevel > 50) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt60);
			}
			if (batteryLevel <= 50 && batteryLevel > 40) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt50);
			}
			if (batteryLevel <= 40 && batteryLevel > 30) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt40);
			}
			if (batteryLevel <= 30 && batteryLevel > 20) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt30);
			}
			if (batteryLevel <= 20 && batteryLevel > 0) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.batt20);
			}
			if (mPlugged) {
				updateViews.setImageViewResource(R.id.widget_image,
						R.drawable.onac);
			}
			// A health value that matches none of these cases, including -1, keeps the initial
			// "Good".
			if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
				shealth = "Unknown";
			}
			if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
				shealth = "Good";
			}
			if (health == BatteryManager.BATTERY_HEALTH_COLD) {
				shealth = "Cold";
			}
			if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
				shealth = "Dead";
			}
			if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
				shealth = "Overheat";
			}
			if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
				shealth = "Over Voltage";
			}
			// Only AC and USB are mapped; every other value, including the -1 default, stays
			// "DC".
			if (status == BatteryManager.BATTERY_PLUGGED_AC)
				sstatus = "AC";
			if (status == BatteryManager.BATTERY_PLUGGED_USB)
				sstatus = "USB";

			// Values of 1000 or more are divided by 1000 and smaller ones by 100: 4123 becomes
			// 4.123, 412 becomes 4.12, and the -1 default becomes -0.01.
			Double mvoltage = (double) voltage;

			if (voltage >= 1000)
				mvoltage = mvoltage / 1000;
			if (voltage < 1000)
				mvoltage = mvoltage / 100;

			Double mtemp = (double) temp;
			// The stored temperature is in tenths, so 285 becomes 28.5.
			mtemp = mtemp / 10;
			float fahrenheit = (float) (mtemp * 9 / 5 + 32);
			String value = "";
			String value2 = "";
			// With the toggle on (the default), 57 shows "57%", 100 shows "100" and 0 shows " 0%";
			// with it off, two spaces blank the text.
			ONWIDGETTEXT = activity_preferences.getBoolean(PREF_WIDGTXT_ON, true);
			if(ONWIDGETTEXT){
			if (batteryLevel == 100) {
				value = "100";
			} else {
				value = String.valueOf(batteryLevel) + "%";

			}
			if (batteryLevel == 0) {
				value = " 0%";

			}
			value2 = value;
			}else{
				value2 = "  ";
			}

			NOTIFICATION_ON = activity_preferences.getBoolean(PREF_NOTI_ON,
					false);

			try {
				// The notification receives the scaled voltage and temperature and the mapped
				// health and status strings computed above.
				if (NOTIFICATION_ON) {
					notification(String.valueOf(batteryLevel), batteryLevel,
							mPlugged, mtemp, mvoltage, shealth, technology,
							sstatus);

				} else {
					// If no notification has been posted yet, notificationManager is null and the
					// resulting exception is swallowed by the empty catch.
					notificationManager.cancel(NOTIFICATION_ID);
				}
			} catch (Exception e) {

			}

			// The toast appears on every rebuild while the toggle is on, i.e. on each service
			// start.
			TOAST_ON = activity_preferences.getBoolean(PREF_ONSCREEN_ON, false);
			if (TOAST_ON) {
				Toast
						.makeText(context,
								String.valueOf(batteryLevel) + "%",
								Toast.LENGTH_SHORT).show();
			}

			updateViews.setTextViewText(R.id.widget_textview, value2);

			// onStart hands these views to AppWidgetManager for all instances.
			return updateViews;
		}

	}
}
