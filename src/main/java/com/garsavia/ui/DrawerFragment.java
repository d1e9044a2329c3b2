/*
 * Builds the navigation drawer list from the cached root page "0" of the media index. Each root
 * child becomes a level-1 row, and when the host's current key starts with that child's id, the
 * child's own container entries follow it as level-2 rows. onCreateView installs an empty adapter,
 * asks the host for its current key and calls updateMenu. Tapping a row hands the MenuItem2 stored
 * in the row's tag to the host. The hosting activity is cast to MenuHost, so it must implement
 * that interface.
 */
package com.garsavia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.BaseFragment;
import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.AccessGroupFormatter;
import app.cache2.MediaIndex;
import app.content.BrowseNode;
import app.content.Container;
import app.content.ContainerPage;
import app.audio.cache.StreamTypes;

import com.garsavia.App;
import com.garsavia.R;

import java.util.ArrayList;

public class DrawerFragment extends BaseFragment {

  /**
   * Implemented by the activity hosting the drawer.
   */
  public interface MenuHost {

    /**
     * When a menu item was selected with either the key or the parent key.
     *
     * @param key Key for menu item selected or its parent.
     */
    void onMenuItemSelected(MenuItem2 key);

    String getCurrentKey();

  }

  public static final class MenuItem2 {

    public String title;

    public String key;

    public String parentKey;

    public int level;

    public Integer iconRes;

    public MenuItem2(Container container) {
      title = container.title;
      key = container.id;
      level = 1;
      iconRes = AccessGroupFormatter.getIconResource(container.id);
    }

    public MenuItem2(Container container, String parent) {
      title = container.title;
      key = container.id;
      parentKey = parent;
      level = 2;
      iconRes = AccessGroupFormatter.getIconResource(container.id);
    }

  }

  public static final class MenuAdapter extends MediaArrayAdapter<MenuItem2> {

    // TODO Support a pressed state for each of the items in the menu, otherwise
    // you can't see the item is pressed for views with an transparent background.
    public int iconSize;
    public int paddingSize;

    public MenuAdapter(FragmentActivity activity, ArrayList<MenuItem2> items) {
      super(activity, items, R.layout.row_layout_menu);
      // The density factor is densityDpi / 160; at 320 dpi it is 2.0, which makes iconSize 72 px
      // and paddingSize 24 px.
      double density = context.getResources().getDisplayMetrics().densityDpi / 160.0;
      iconSize = (int) (36 * density);
      paddingSize = (int) (12 * density);
    }

    @Override
    public final int getViewTypeCount() {
      // StreamTypes.toOrdinal(level) must stay below this count or list recycling fails.
      return 3;
    }

    @Override
    public final int getItemViewType(int position) {
      return StreamTypes.toOrdinal(items.get(position).level);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      MenuItem2 item = items.get(position);
      // A recycled row is reused as it is, so the level-specific layout below is chosen only when
      // a new row has to be inflated.
      TextView dimmableText = (TextView) convertView;
      if (dimmableText == null) {
        dimmableText = (TextView) ((LayoutInflater)
            context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            )
        ).inflate(
            item.level == 1 ?
                R.layout.row_layout_menu :
                R.layout.row_layout_menu_level_2,
            parent,
            false
        );
      }

      dimmableText.setText(item.title);

      if (item.iconRes != null) {
        Drawable menuIcon = context.getResources().getDrawable(item.iconRes.intValue());
        // Fixed bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws the drawable at exactly these bounds.
        menuIcon.setBounds(0, 0, iconSize, iconSize);  //set the correct bound to prevent icon from being stretched
        dimmableText.setCompoundDrawablePadding(paddingSize);
        dimmableText.setCompoundDrawables(menuIcon, null, null, null);
      }
      else {
        // Clearing the drawables matters for recycled rows, which may still show the icon of the
        // item they displayed before.
        dimmableText.setCompoundDrawables(null, null, null, null);
      }

      // The click listener reads the item from this tag rather than looking it up by position.
      dimmableText.setTag(item);
      return dimmableText;
    }

  }

  public MenuAdapter adapter;

  public AdapterView.OnItemClickListener itemClickListener =
      new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // Clicks that arrive while the activity is not alive are dropped instead of being
          // forwarded to the host.
          if (isActivityAlive()) {
            ((MenuHost) getActivity()).onMenuItemSelected((MenuItem2) view.getTag());
          }
        }

      };

  @Override
  public final View onCreateView(
      LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.drawer, container, false);

    ListView list = rootView.findViewById(android.R.id.list);
    list.setOnItemClickListener(itemClickListener);
    list.setAdapter(adapter = new MenuAdapter(
        getActivity(),
        new ArrayList<MenuItem2>()
    ));

    // The key must not be null, because updateMenu calls startsWith on it once the root page has
    // children.
    String key = ((MenuHost) getActivity()).getCurrentKey();
    updateMenu(key);

    return rootView;
  }

  public final void updateMenu(String key) {
    // Called before onCreateView has built the adapter, this does nothing.
    if (adapter == null) {
      return;
    }

    ArrayList<MenuItem2> newItems = new ArrayList<>();
    MediaIndex index = App.instance.mediaIndex;
    ContainerPage top = (ContainerPage) index.getObject("0");
    // If the root page is not cached, the drawer keeps whatever items it already shows.
    if (top == null) {
      return;
    }

    for (BrowseNode folder : top.children) {
      // Every root child is cast to Container, so a root child of any other type throws here.
      newItems.add(new MenuItem2((Container) folder));

      // This is a prefix match, so a key of "ab" expands the folder whose id is "a".
      if (key.startsWith(folder.id)) {
        ContainerPage container = (ContainerPage) index.getObject(folder.id);
        if (container != null) {
          for (BrowseNode item : container.children) {
            // Children that are not containers are left out of the drawer.
            if (item instanceof Container) {
              newItems.add(new MenuItem2((Container) item, folder.id));
            }
          }
        }
      }
    }

    // The whole item list is replaced and not merged, so rows from an earlier key disappear.
    adapter.items = newItems;
    adapter.notifyDataSetChanged();
  }

}
