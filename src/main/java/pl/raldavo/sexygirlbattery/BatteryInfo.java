/*
 * Turns each battery broadcast's raw level into a percentage and saves it with the other battery
 * extras through one editor, so a single commit carries a whole reading before UpdateService runs.
 */
package pl.raldavo.sexygirlbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

/**
 * Stores each battery broadcast under BatteryWidget.PREFS_NAME, as buildUpdate reads it, and has
 * the widget redrawn by starting the UpdateService.
 */
public class BatteryInfo extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing level reads as 0 and a missing scale as 100; level 50 with scale 200 gives 50
		// * 100 / 200 = 25, the value stored below.
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		SharedPreferences.Editor editor = context.getSharedPreferences(
				BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(BatteryWidget.KEY_LEVEL, level * 100 / scale);
		editor.putInt(BatteryWidget.KEY_CHARGING,
				intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN));
		editor.putInt(BatteryWidget.KEY_STATUS,
				intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
		editor.putInt(BatteryWidget.KEY_TEMPERATURE,
				intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
		editor.putInt(BatteryWidget.KEY_VOLTAGE,
				intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
		editor.putInt(BatteryWidget.KEY_HEALTH,
				intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
		editor.putString(BatteryWidget.KEY_TECHNOLOGY,
				intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
		// commit writes synchronously, so the values are saved before the service started next
		// reads them.
		editor.commit();
		context.startService(new Intent(context, BatteryWidget.UpdateService.class));
	}
}
