package ir.cyvitra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * «میان‌برها» روی صفحهٔ اصلی: چهار دکمهٔ یک‌لمسی که اپ را در صفحهٔ خودشان باز می‌کنند.
 * از سرور چیزی نمی‌خواند.
 */
public class QuickWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_quick);
        // Each button gets its own request code so that the four PendingIntents stay apart.
        v.setOnClickPendingIntent(R.id.quick_add, TodayWidget.open(context, "/?go=add", 4));
        v.setOnClickPendingIntent(R.id.quick_expense, TodayWidget.open(context, "/?go=expense", 5));
        v.setOnClickPendingIntent(R.id.quick_voice, TodayWidget.open(context, "/?go=voice", 6));
        v.setOnClickPendingIntent(R.id.quick_focus, TodayWidget.open(context, "/?go=focus", 7));
        appWidgetManager.updateAppWidget(appWidgetIds, v);
    }
}
