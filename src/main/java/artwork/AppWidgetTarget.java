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
   * @param views 要从中检索视图的RemoteViews实例。
   * @param appWidgetIds 要更新的一个或多个小部件的ID。
   */
  public AppWidgetTarget(RemoteViews views, int[] appWidgetIds) {
    super(views);
    this.appWidgetIds = appWidgetIds;
  }
}
