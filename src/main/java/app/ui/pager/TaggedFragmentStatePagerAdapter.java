/*
 * Pages detail fragments for a list of clips and keeps each page's saved state and tag by
 * position. A page destroyed and later rebuilt for the same clip gets its state back. The subclass
 * must be VideoPagerAdapter: instantiateItem casts this to read its clips and extras, and uses the
 * clip id as the fragment tag. Adds and removes share one FragmentTransaction, opened lazily and
 * committed and run by finishUpdate. saveState and restoreState carry the saved states, tags and
 * live fragments through a Bundle.
 */
package app.ui.pager;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import app.audio.cache.StreamTypes;
import app.browse.EpisodeDetailsFragment;
import app.browse.MovieDetailsFragment;
import app.content.Clip;
import app.util.Texts;

import com.garsavia.ui.video.VideoDetailsActivity.VideoPagerAdapter;
import com.garsavia.ui.video.VideoDetailsFragment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager adapter that saves the state of its fragments like FragmentStatePagerAdapter and additionally
 * remembers the tags of all attached fragments, so that {@link FragmentManager#findFragmentByTag(String)}
 * can resolve them.
 */
public abstract class TaggedFragmentStatePagerAdapter extends PagerAdapter {
    private static final String TAG = "TaggedFragmentStatePagerAdapter";

    public final FragmentManager fragmentManager;
    /**
     * Opened by the first instantiateItem or destroyItem in an update pass and shared until
     * finishUpdate commits it and sets it back to null.
     */
    public FragmentTransaction curTransaction = null;

    /**
     * savedStates and savedTags are indexed by position and grown together in destroyItem; the tag
     * at an index tells which clip the state at that index belongs to.
     */
    public ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    /**
     * Live fragments by position, with null where a page was destroyed or never built.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * The one page whose menu and user visible hint are on.
     */
    public Fragment currentPrimaryItem = null;
    public ArrayList<String> savedTags = new ArrayList<>();

    public TaggedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void startUpdate(ViewGroup container) {
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Any subclass other than VideoPagerAdapter fails here with a ClassCastException.
        VideoPagerAdapter adapter = (VideoPagerAdapter) this;
        String fragmentTag = adapter.videos.get(position).id;
        if (fragmentTag == null) {
            throw new IllegalArgumentException("getTag(int) for position " + position + " returned null");
        }
        // A live fragment is reused only if its tag still equals the clip id; if the list changed
        // so position 2 now holds another clip, the slot is cleared and a new fragment is built.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                if (fragmentTag.equals(f.getTag())) {
                    return f;
                }
                else {
                    // If the tag does not match, then we do not want to re-use this fragment,
                    // forcing a re-generation
                    fragments.set(position, null);
                }
            }
        }
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        Clip clip = adapter.videos.get(position);
        BaseBundle extras = adapter.extras;
        Bundle arguments = new Bundle();
        arguments.putInt("index", position);
        arguments.putString("id", clip.id);
        // Pick the details fragment by the clip's type
        int typeOrdinal = StreamTypes.toOrdinal(clip.contentType);
        Fragment fragment;
        // Ordinal 0 gives a movie page titled with the display title, 1 an episode page, and any
        // other value a generic video page titled with the clip title.
        if (typeOrdinal != 0) {
            if (typeOrdinal != 1) {
                fragment = new VideoDetailsFragment();
                arguments.putString("title", clip.title);
            } else {
                fragment = new EpisodeDetailsFragment();
                // Season and series come from the adapter extras only for ids starting with "V_S".
                // Otherwise they come from the clip's own details, which parsed keeps from being
                // parsed more than once.
                if (extras != null && clip.id.startsWith("V_S")) {
                    // Bundle.getString returns null for a missing key, so absent extras give null
                    // season and series arguments.
                    arguments.putString("season", extras.getString("season"));
                    arguments.putString("series", extras.getString("series"));
                } else {
                    if (!clip.parsed) {
                        clip.parseTitle();
                    }
                    arguments.putString("season", clip.season);
                    if (!clip.parsed) {
                        clip.parseTitle();
                    }
                    arguments.putString("series", clip.seriesTitle);
                }
                if (!clip.parsed) {
                    clip.parseTitle();
                }
                arguments.putString("title", clip.episodeTitle);
            }
        } else {
            fragment = new MovieDetailsFragment();
            arguments.putString("title", clip.getDisplayTitle());
        }
        fragment.setArguments(arguments);
        // Saved state is applied only when the tag saved at this position equals the clip id, so
        // state left by a different clip at the same position is not restored.
        if (savedStates.size() > position) {
            if (fragmentTag.equals(savedTags.get(position))) {
                Fragment.SavedState fss = savedStates.get(position);
                if (fss != null) {
                    fragment.setInitialSavedState(fss);
                }
            }
        }
        // Pads with nulls so set works when position is beyond the current end of the list.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem turns on the one being shown.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // The clip id as tag is what lets FragmentManager.findFragmentByTag find this page.
        curTransaction.add(container.getId(), fragment, fragmentTag);

        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the fragment instantiateItem returned for this position.
        Fragment fragmentToDelete = (Fragment) object;

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        // Save the state of this outgoing fragment and discard it, since this fragment is supposed
        // to ultimately go away.
        while (savedStates.size() <= position) {
            // Both lists grow together so their indexes stay aligned.
            savedStates.add(null);
            savedTags.add(null);
        }
        // State is captured before the remove is queued, while the fragment is still attached.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragmentToDelete));
        savedTags.set(position, fragmentToDelete.getTag());
        // Clearing the slot makes the next instantiateItem for this position build a new fragment.
        fragments.set(position, null);
        curTransaction.remove(fragmentToDelete);
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Hints change only when the primary page changes, turning the old page off before the new
        // one on.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public final void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // commitAllowingStateLoss does not throw when the commit comes after the host saved
            // its state; executePendingTransactions then runs the queued adds and removes at once
            // instead of later on the main thread.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // A page matches a view only if that view is the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public final Parcelable saveState() {
        // Returns null when there are no saved states and no live fragments.
        Bundle state = null;
        if (!savedStates.isEmpty()) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
            state.putStringArrayList("tags", savedTags);
        }
        for (int i=0; i<fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // restoreState treats each key starting with "f" as a fragment entry and parses
                // the rest as its position, so this key must keep that form.
                String key = Texts.concatStringInt("f", i);
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle rather than merged with what they held.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i=0; i<fss.length; i++) {
                    savedStates.add((Fragment.SavedState)fss[i]);
                }
            }
            if (bundle.containsKey("tags")) {
                // The tag list is replaced only when the bundle has one, which saveState writes
                // only alongside states.
                savedTags = bundle.getStringArrayList("tags");
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    // For example key "f3" gives index 3, and the list is padded with nulls up to
                    // four entries.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments start hidden until setPrimaryItem shows one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        // The slot stays null, so instantiateItem builds a new fragment for that
                        // position.
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
