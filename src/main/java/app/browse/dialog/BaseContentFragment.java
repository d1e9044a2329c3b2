/*
 * Builds and restores the fragment that shows one browsed container page. createContentFragment
 * picks a subclass from the page's media type, packs id, view mode, type and parent title into the
 * argument bundle, and hands over the page object directly. onCreate reads those arguments back.
 * If no page was handed over, it looks the page up by id in the shared media index and, failing
 * that, rebuilds it from the bundle that onSaveInstanceState stored. updateStatusViews turns the
 * page's load status into the text and visibility of the message, progress bar and retry button,
 * while subclasses supply showContent and onViewModeChanged.
 */
package app.browse.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import app.audio.cache.StreamTypes;
import app.browse.VideoBrowseFragment;
import app.browse.VideoGridFragment;
import app.browse.VideoListFragment;
import app.browse.SeriesBrowseFragment;
import app.cache2.MediaIndex;
import app.content.ContainerPage;
import app.content.MediaType;
import app.util.Texts;
import audio.browse.AlbumBrowseFragment;
import audio.browse.AudioBrowseFragment;
import audio.browse.BaseBrowseFragment;
import browse.BrowseImageFragment;

import com.garsavia.App;
import com.garsavia.R;

import java.util.HashMap;

public abstract class BaseContentFragment extends BaseFragment {
   /**
    * Media types that offer a choice of view mode; the code here only checks whether a key is
    * present, so the stored true values are never read.
    */
   public static final HashMap<MediaType, Boolean> alternativeViewTypes = new HashMap();
   public boolean alternativeViews = false;
   public String contentId;
   public MediaType containerType;
   public ContentLoadingProgressBar loadingBar;
   public TextView messageView;
   public String parentTitle;
   public ContainerPage response;
   public MediaIndex responseCache;
   public Button retryButton;
   /**
    * Defaults to 1 and is replaced from the arguments in onCreate only when alternativeViews is
    * set.
    */
   public int viewMode = 1;

   static {
      alternativeViewTypes.put(MediaType.AUDIO_ARTISTS, true);
      alternativeViewTypes.put(MediaType.AUDIO_ARTIST, true);
      alternativeViewTypes.put(MediaType.AUDIO_ALBUMS, true);
      alternativeViewTypes.put(MediaType.IMAGE, true);
      alternativeViewTypes.put(MediaType.VIDEO_MOVIE, true);
      alternativeViewTypes.put(MediaType.VIDEO_SERIES_LIST, true);
   }

   public static MixedContentListFragment createContentFragment(ContainerPage page, String parentTitle) {
      MediaType mediaType = page.getMediaType();
      int viewMode;
      if (alternativeViewTypes.containsKey(mediaType)) {
         // The preference key is "displayViewMode:" plus the first character of the page id, so
         // pages whose ids share a first character share one saved mode. For example, id "a12"
         // reads key "displayViewMode:a", with 1 as the default. page.id must be non-empty because
         // charAt(0) is read.
         viewMode = PreferenceManager.getDefaultSharedPreferences(App.instance).getInt(Texts.newBuilderWith("displayViewMode:").append(page.id.charAt(0)).toString(), 1);
      } else {
         viewMode = 1;
      }

      Bundle arguments;
      MixedContentListFragment fragment;
      // Switches on the ordinal, so reordering or inserting MediaType constants changes which
      // fragment each type gets. Unlisted ordinals fall back to MixedContentListFragment.
      switch(mediaType.ordinal()) {
      case 1:
      case 8:
         fragment = new BaseBrowseFragment();
         break;
      case 2:
      case 4:
      case 5:
         fragment = new AudioBrowseFragment();
         break;
      case 3:
      case 6:
         fragment = new AlbumBrowseFragment();
         break;
      case 10:
         fragment = new BrowseImageFragment();
         break;
      case 12:
      case 14:
      case 15:
      case 18:
         fragment = new VideoBrowseFragment();
         break;
      case 16:
      case 20:
         fragment = new VideoGridFragment();
         break;
      case 19:
         fragment = new SeriesBrowseFragment();
         break;
      case 21:
         fragment = new VideoListFragment();
         break;
      default:
         fragment = new MixedContentListFragment();
      }

      // These keys are exactly the ones onCreate reads back. containerType is written with
      // toString and parsed with valueOf, so toString must return the constant's name.
      arguments = new Bundle();
      arguments.putString("id", page.id);
      arguments.putBoolean("alternativeViews", alternativeViewTypes.containsKey(mediaType));
      arguments.putInt("viewMode", viewMode);
      arguments.putString("containerType", mediaType.toString());
      arguments.putString("parentTitle", parentTitle);
      fragment.setArguments(arguments);
      // The page object is set as a field, not put in the bundle, so it is lost when the system
      // recreates the fragment; onCreate covers that case with the index lookup and the saved
      // bundle.
      fragment.response = page;
      return fragment;
   }

   public abstract void showContent();

   /**
    * Does nothing until messageView and response are both set, and then needs loadingBar and
    * retryButton to be non-null too. Status 0 or 2 shows only the progress bar, 1 shows the
    * "empty" text without retry, and 3 shows the failure text with retry. Any other status changes
    * the text to "empty" but leaves every visibility as it was.
    */
   public final void updateStatusViews() {
      if (this.messageView != null) {
         if (this.response != null) {
            int status = StreamTypes.toOrdinal(this.response.status);
            int textRes;
            if (status == 0 || status == 2) {
               textRes = R.string.loading;
            } else if (status == 3) {
               textRes = R.string.failed_to_load_content;
            } else {
               textRes = R.string.empty;
            }

            this.messageView.setText(textRes);
            status = StreamTypes.toOrdinal(this.response.status);
            if (status != 0) {
               if (status != 1) {
                  if (status == 2) {
                     this.messageView.setVisibility(View.GONE);
                     this.loadingBar.show();
                     this.retryButton.setVisibility(View.GONE);
                  } else if (status == 3) {
                     this.messageView.setVisibility(View.VISIBLE);
                     this.loadingBar.hide();
                     // ContentLoadingProgressBar.hide can postpone hiding to respect a minimum
                     // show time, so GONE is also set to remove the bar at once.
                     this.loadingBar.setVisibility(View.GONE);
                     this.retryButton.setVisibility(View.VISIBLE);
                  }
               } else {
                  this.messageView.setVisibility(View.VISIBLE);
                  this.loadingBar.hide();
                  this.loadingBar.setVisibility(View.GONE);
                  this.retryButton.setVisibility(View.GONE);
               }
            } else {
               this.messageView.setVisibility(View.GONE);
               this.loadingBar.show();
               this.retryButton.setVisibility(View.GONE);
            }
         }
      }

   }

   public abstract void onViewModeChanged(int viewMode);

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // All fragments share the one index held by App, which is also where cached pages are looked
      // up below.
      this.responseCache = App.instance.mediaIndex;
      Bundle arguments = this.getArguments();
      // getArguments must be non-null, so these fragments need to be built by
      // createContentFragment or given the same keys.
      this.contentId = arguments.getString("id");
      this.alternativeViews = arguments.getBoolean("alternativeViews");
      if (this.alternativeViews) {
         this.viewMode = arguments.getInt("viewMode");
         this.setHasOptionsMenu(true);
      }

      // valueOf throws IllegalArgumentException when the stored name matches no MediaType
      // constant.
      this.containerType = MediaType.valueOf(arguments.getString("containerType"));
      this.parentTitle = arguments.getString("parentTitle");
      // The page comes from three places, in this order: the object set by createContentFragment,
      // then the index entry for contentId, then the bundle saved before recreation.
      if (this.response == null) {
         this.response = (ContainerPage)this.responseCache.getObject(this.contentId);
         if (this.response == null && savedInstanceState != null) {
            this.response = new ContainerPage(savedInstanceState.getBundle("response"));
         }
      }

   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // Saves nothing while no page is loaded; a restore then relies on the index alone.
      if (this.response != null) {
         outState.putBundle("response", this.response.toBundle());
      }

      super.onSaveInstanceState(outState);
   }
}
