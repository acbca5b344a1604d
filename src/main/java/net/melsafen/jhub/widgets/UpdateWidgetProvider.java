/*
 * Shows a count badge in an update widget and opens the updates screen on tap. showUpdateCount
 * rebuilds and replaces the full layout each time, and it is called both by system update
 * broadcasts through onUpdate and by the "ACTION_UPDATE_DATA_DONE" broadcast.
 */
package net.melsafen.jhub.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import lib.common.text.TextFormatter;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

public class UpdateWidgetProvider extends AppWidgetProvider {

	/**
	 * Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent and
	 * creates a new one from the current updates intent.
	 */
	private static PendingIntent getUpdateClickIntent(Context context) {
		PendingIntent p = PendingIntent.getActivity(context, 0,
				ViewUtils.getUpdatesIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
		return p;
	}

	public static void showUpdateCount(Context c,
			AppWidgetManager appWidgetManager) {
		RemoteViews updateViews = new RemoteViews("net.melsafen.jhub.charkhune", R.layout.widget_update);

		ComponentName thisWidget = new ComponentName(
				"net.melsafen.jhub.charkhune", UpdateWidgetProvider.class.getName());

		updateViews.setOnClickPendingIntent(R.id.root, getUpdateClickIntent(c));

		// A count of 0 or less hides the badge; otherwise the count is turned into a string,
		// formatted and shown, so 5 displays as the formatter's rendering of "5".
		int count = JHubApp.me.getUpdateCount(true);
		if (count > 0) {
			updateViews.setViewVisibility(R.id.textUpdatesAvailableCount,
					View.VISIBLE);
			updateViews.setTextViewText(R.id.textUpdatesAvailableCount,
					TextFormatter.formatNumber(String.valueOf(count)));
		} else {
			updateViews.setViewVisibility(R.id.textUpdatesAvailableCount,
					View.GONE);
		}

		appWidgetManager.updateAppWidget(thisWidget, updateViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Deletion calls onDeleted directly for the single id and skips super.onReceive; extras
		// must be present or getInt is called on null.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			if (intent.getAction().equals(
					"ACTION_UPDATE_DATA_DONE")) {
				showUpdateCount(context,
						AppWidgetManager.getInstance(context));
			}
			// The base class dispatches standard widget actions, so a system update reaches
			// showUpdateCount through onUpdate.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		showUpdateCount(context, appWidgetManager);
	}
}
