/*
 * Picasso target that puts a loaded bitmap into the image view of a RemoteViews and pushes the
 * change to app widgets.
 */
package artwork;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.garsavia.App;
import com.garsavia.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A {@link Target} which updates a {@link RemoteViews}.
 */
public abstract class RemoteViewsTarget implements Target {
  public final RemoteViews views;
  public final int imageViewId;

  public RemoteViewsTarget(RemoteViews views) {
    this.views = views;
    this.imageViewId = R.id.image;
  }

  /**
   * The cast requires this target to be an AppWidgetTarget. partiallyUpdateAppWidget then applies
   * these views to every id in its appWidgetIds.
   */
  @Override public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
    views.setImageViewBitmap(this.imageViewId, bitmap);
    // Push the updated views to the target widgets
    AppWidgetTarget target = (AppWidgetTarget) this;
    AppWidgetManager.getInstance(App.context).partiallyUpdateAppWidget(target.appWidgetIds, target.views);
  }

  /**
   * Failures and placeholders change nothing, so the widget keeps the image it already had.
   */
  @Override public final void onBitmapFailed(Drawable errorDrawable) {
  }

  @Override public final void onPrepareLoad(Drawable placeHolderDrawable) {
  }
}
