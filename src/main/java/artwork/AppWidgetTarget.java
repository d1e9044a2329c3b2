package artwork;

import android.widget.RemoteViews;

/**
 * A {@link RemoteViewsTarget} for {@link AppWidgetProvider}s.
 */
public final class AppWidgetTarget extends RemoteViewsTarget {
  /**
   * Every widget in this array receives the same partial update when the bitmap loads.
   */
  public final int[] appWidgetIds;

  /**
   * @param views The RemoteViews instance to update.
   * @param appWidgetIds The IDs of one or more widgets to update.
   */
  public AppWidgetTarget(RemoteViews views, int[] appWidgetIds) {
    super(views);
    this.appWidgetIds = appWidgetIds;
  }
}
