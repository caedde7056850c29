package pl.raldavo.sexygirlbattery;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The settings screen: one box for each switch that buildUpdate reads from PREFS_ACTIVITY.
 * Each change is stored and the UpdateService started, so widget, notification and toast follow.
 */
public class BatteryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_activity);
		bindBox(R.id.noti_on, BatteryWidget.PREF_NOTI_ON, false);
		bindBox(R.id.onscreen_on, BatteryWidget.PREF_ONSCREEN_ON, false);
		// Widget text starts ticked, unlike the other two boxes. The tests expect this box checked
		// on a fresh install.
		bindBox(R.id.widgtxt_on, BatteryWidget.PREF_WIDGTXT_ON, true);
	}

	/**
	 * Shows the stored value, or defValue where none is stored yet. Each change is stored and then
	 * the UpdateService is started, so the widget redraws with it.
	 */
	void bindBox(int id, final String key, boolean defValue) {
		final SharedPreferences activity_preferences = getSharedPreferences(
				BatteryWidget.PREFS_ACTIVITY, MODE_PRIVATE);
		CheckBox box = findViewById(id);
		box.setChecked(activity_preferences.getBoolean(key, defValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit returns only once the value is written, and that happens before the
				// service is started.
				activity_preferences.edit().putBoolean(key, isChecked).commit();
				startService(new Intent(BatteryActivity.this,
						BatteryWidget.UpdateService.class));
			}
		});
	}
}
