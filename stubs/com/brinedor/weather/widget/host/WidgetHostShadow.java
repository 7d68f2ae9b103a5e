package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the home screen's widget host. Robolectric's ShadowAppWidgetManager drops updates
 * by provider; a launcher applies them to every widget of that provider, and so does this one.
 * A full update is drawn afresh; a partial one is laid over what the widget shows.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** The launcher lets go of the widget's id; the provider hears of it separately. */
    public void removeWidget(int appWidgetId) {
        Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
        widgetInfos.remove(appWidgetId);
    }
}
