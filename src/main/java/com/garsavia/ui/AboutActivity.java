/*
 * Shows the about screen: a tabbed pager with a details page and a credits page, fixed version and
 * build labels, and a hidden gesture on the app icon that opens the developer-mode dialog. The
 * pager adapter creates each page fragment on demand and supplies tab titles in the same order as
 * its positions. Each fragment inflates its layout, binds its views through ButterKnife and then
 * wires them. The details page gets its website, mail and other links, and the credits page gets
 * clickable HTML text.
 */
package com.garsavia.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browse.dialog.BaseThemedActivity;
import app.http.ApiVersions;
import app.server.ui.DevModeDialogFragment;
import app.util.Texts;
import app.util3.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.garsavia.App;
import com.garsavia.R;

public class AboutActivity extends BaseThemedActivity {
  public static final int DEFAULT_TAB = 0;

  @Override public final void onCreate(final Bundle savedInstanceState) {
    setupActivity(savedInstanceState, R.layout.activity_about, true);

    getSupportActionBar().setDisplayShowTitleEnabled(false);

    FragmentPagerAdapter pagerAdapter =
        new AboutPagerAdapter(this, getSupportFragmentManager());
    ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
    TabLayout tabs = (TabLayout) findViewById(R.id.indicator);
    // The tabs are built from the adapter's page count and titles when the pager is attached.
    viewPager.setAdapter(pagerAdapter);
    tabs.setupWithViewPager(viewPager);

    ((TextView) findViewById(R.id.textViewAppVersion)).setText("5.3");
    ((TextView) findViewById(R.id.textViewAppBuildInfo)).setText("(2100254; production; release)");

    findViewById(R.id.imageViewIcon).setOnTouchListener(new View.OnTouchListener() {
      public long lastTapTime = 0;
      public int tapCount = 0;

      @Override public final boolean onTouch(final View v, final MotionEvent event) {
        // when the icon is tapped 5 times with no more than 3 seconds between taps,
        // opens the dev mode settings dialog
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          long currentTime = System.currentTimeMillis();
          // outside interval: reset
          if (currentTime - lastTapTime > 3000) {
            tapCount = 0;
          }
          lastTapTime = currentTime;

          // show dev mode settings dialog
          if (++tapCount >= 5) {
            // The count is reset on opening, so a sixth tap does not reopen the dialog straight
            // away; five more taps are needed.
            tapCount = 0;
            FragmentManager fragmentManager = AboutActivity.this.getSupportFragmentManager();
            new DevModeDialogFragment().show(fragmentManager, "DevModeConfigDialogFragment");
          }
        }
        // Returning true consumes every event, so the icon keeps receiving the touches of its
        // gesture.
        return true;
      }
    });
  }

  @Override public final boolean onOptionsItemSelected(final MenuItem item) {
    // The action bar's up button just closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static final class AboutPagerAdapter extends FragmentPagerAdapter {
    public final String[] titles;

    public AboutPagerAdapter(final Context context, final FragmentManager fm) {
      super(fm);

      // Titles are indexed like getItem: 0 is the about page and 1 is the credits page.
      titles = new String[] {
          context.getString(R.string.about), context.getString(R.string.credits)
      };
    }

    @Override public final CharSequence getPageTitle(final int position) {
      return titles[position];
    }

    @Override public final Fragment getItem(final int position) {
      switch (position) {
        case 0:
          return new DetailsFragment();
        case 1:
          return new CreditsFragment();
        default:
          // Only positions 0 and 1 exist, matching getCount; any other position throws.
          throw new IllegalArgumentException(Texts.concatStringInt("Invalid position : ", position));
      }
    }

    @Override public final int getCount() {
      return 2;
    }
  }

  public static class DetailsFragment extends Fragment {
    @BindView(R.id.textViewDonateVersion) public TextView mTextViewDonateVersion;
    @BindView(R.id.textViewSupportedServerVersions) public TextView mTextViewSupportedServerVersions;
    @BindView(R.id.layoutServiio) public View mLayoutServiio;
    @BindView(R.id.layoutWebsite) public View mLayoutWebsite;
    @BindView(R.id.layoutEmail) public View mLayoutEmail;
    @BindView(R.id.layoutTranslateApp) public View mLayoutTranslateApp;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_about_details, container, false);

      // Binding must happen before the annotated fields are used below, since they are null until
      // then.
      ButterKnife.bind(this, view);

      // The donate-version text is shown only when the app flag is set; otherwise it keeps the
      // visibility set in the layout.
      if (App.appFlag) {
        mTextViewDonateVersion.setVisibility(View.VISIBLE);
      }

      // Reads as the server edition label followed by the legacy API version and a plus sign.
      mTextViewSupportedServerVersions.setText(
          getString(R.string.server_edition) + " " + ApiVersions.LEGACY_VERSION + "+");

      mLayoutServiio.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(final View v) {
          AppUtils.openUrl(getActivity(), "http://serviio.org/");
        }
      });
      mLayoutWebsite.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(final View v) {
          AppUtils.openUrl(getActivity(), "http://app-website.example/garsavia/");
        }
      });
      mLayoutEmail.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(final View v) {
          Context activity = getActivity();
          // A sendto intent with a mailto URI is handled only by mail apps, and the chooser lets
          // the user pick one with the subject filled in.
          Intent intent = new Intent(Intent.ACTION_SENDTO,
              Uri.fromParts("mailto", "developer@mail.example", null));
          intent.putExtra(Intent.EXTRA_SUBJECT, "GarsaVia");
          activity.startActivity(Intent.createChooser(intent, null));
        }
      });
      mLayoutTranslateApp.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(final View v) {
          AppUtils.openUrl(getActivity(), "http://www.getlocalization.com/garsavia/");
        }
      });

      mLayoutTranslateApp.setVisibility(View.GONE);

      return view;
    }
  }

  public static class CreditsFragment extends Fragment {
    @BindView(R.id.textViewCredits) public TextView mTextViewCredits;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_about_credits, container, false);

      ButterKnife.bind(this, view);

      String credits = getString(R.string.credits_html);
      // The HTML string becomes styled text, Linkify then adds links for web addresses, emails,
      // phone numbers and map addresses, and LinkMovementMethod makes those links respond to taps.
      mTextViewCredits.setText(Html.fromHtml(credits));
      Linkify.addLinks(mTextViewCredits, Linkify.ALL);
      mTextViewCredits.setMovementMethod(LinkMovementMethod.getInstance());

      return view;
    }
  }
}
