package pl.raldavo.sexygirlbattery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the one launcher call that Robolectric's AppWidgetManager drops:
 * updateAppWidget(ComponentName, RemoteViews) hands the views to that provider's placed widgets.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Passes the views to the id-based overload, which the shadow records. getViewFor then
		// sees the update for every placed widget of that provider.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
