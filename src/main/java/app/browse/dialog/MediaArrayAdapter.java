/*
 * ArrayAdapter base that keeps its own reference to the item list, the row layout, a layout
 * inflater and the app's shared image loader. bindThumbnail sets a row's image, and getCount is
 * taken from the kept list.
 */
package app.browse.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.content.BrowseNode;
import app.content.Container;
import image.ImageLoader;

import com.garsavia.App;

import java.util.List;

public abstract class MediaArrayAdapter<T> extends ArrayAdapter<T> {
   public Context context;
   public LayoutInflater inflater;
   public ImageLoader imageLoader;
   public List<T> items;
   public int rowLayoutRes;

   public MediaArrayAdapter(Context context, List items, int rowLayoutRes) {
      super(context, rowLayoutRes, items);
      this.context = context;
      this.items = items;
      this.rowLayoutRes = rowLayoutRes;
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.imageLoader = App.instance.imageLoader;
   }

   /**
    * With a thumbnail URL, the loader fills the view. Without one, any pending load for this
    * possibly recycled view is cancelled and its tag cleared, so a late image cannot land on the
    * wrong row; then a placeholder is chosen by whether the node is a Container.
    */
   public final void bindThumbnail(BrowseNode node, ImageView imageView, Drawable itemPlaceholder, Drawable containerPlaceholder) {
      if (node.thumbnailUrl != null) {
         this.imageLoader.loadThumbnail(node).into(imageView);
      } else {
         this.imageLoader.cancel(imageView);
         imageView.setTag(null);
         if (node instanceof Container) {
            imageView.setImageDrawable(containerPlaceholder);
         } else {
            imageView.setImageDrawable(itemPlaceholder);
         }
      }

   }

   /**
    * Counts the list passed to the constructor, the same list ArrayAdapter was given.
    */
   @Override
   public final int getCount() {
      return this.items.size();
   }
}
