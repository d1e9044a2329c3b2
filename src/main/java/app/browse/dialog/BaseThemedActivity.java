/*
 * Base activity that chooses a dark or light theme from the display-theme setting before the
 * activity is created, then sets the layout, toolbar and toolbar progress bar. Subclasses call
 * setupActivity from their onCreate instead of super.onCreate, because it calls super.onCreate
 * itself after setTheme. In dialog style, large screens get a floating, dimmed window sized from
 * the screen. Smaller screens keep the normal theme with a dialog background colour.
 * onOptionsItemSelected handles the shared menu items, and setProgressVisible toggles the toolbar
 * progress bar.
 */
package app.browse.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util3.AppUtils;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.AboutActivity;
import com.garsavia.ui.WhyPayActivity;
import com.garsavia.ui.audio.AudioPlayerActivity;
import com.garsavia.ui.settings.SettingsActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class BaseThemedActivity extends AppCompatActivity {
   public SmoothProgressBar progressBar;
   /**
    * When false, setupActivity skips all theme and window setup and the manifest theme stays; it
    * must be cleared before setupActivity runs.
    */
   public boolean themeEnabled = true;

   public final void setupActivity(Bundle savedInstanceState, int layoutRes, boolean dialogStyle) {
      if (this.themeEnabled) {
         if (dialogStyle) {
            // On large screens a dialog-styled activity becomes a floating window sized from the
            // screen in dp. Landscape uses 65% of the width and 85% of the height,
            // and portrait the reverse. For example, 1280x800 dp in landscape gives 832x680 dp.
            if (this.getResources().getBoolean(R.bool.large_screen)) {
               Configuration configuration = this.getResources().getConfiguration();
               int width = configuration.screenWidthDp;
               int orientation = configuration.orientation;
               int percent;
               if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                  percent = 65;
               } else {
                  percent = 85;
               }

               // Integer arithmetic truncates, so for example a 1279 dp width in landscape gives
               // 1279 * 65 = 83135, then 83135 / 100 = 831 dp.
               width = width * percent / 100;
               int height = configuration.screenHeightDp;
               orientation = configuration.orientation;
               if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                  percent = 85;
               } else {
                  percent = 65;
               }

               height = height * percent / 100;
               boolean dark;
               // Only the exact string "DARK" selects the dark resources; any other setting gets
               // the light ones.
               if (AccessGroupFormatter.getDisplayTheme(this).equals("DARK")) {
                  dark = true;
               } else {
                  dark = false;
               }

               int themeRes;
               if (dark) {
                  themeRes = R.style.Theme_GarsaVia_ActivityDialog;
               } else {
                  themeRes = R.style.Theme_GarsaVia_Light_ActivityDialog;
               }

               int backgroundRes;
               if (dark) {
                  backgroundRes = R.drawable.dialog_full_holo_dark;
               } else {
                  backgroundRes = R.drawable.dialog_full_holo_light;
               }

               this.setTheme(themeRes);
               this.getWindow().setBackgroundDrawableResource(backgroundRes);
               // dim the activity behind the dialog-styled window
               this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
               WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
               // The window itself stays fully opaque, while the activity behind it is dimmed to
               // half.
               attributes.alpha = 1.0F;
               attributes.dimAmount = 0.5F;
               this.getWindow().setAttributes(attributes);
               // The dp sizes are converted to pixels before the window is sized.
               this.getWindow().setLayout((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics()));
            } else {
               // Small screens get the ordinary full-window theme; only the window background
               // switches to the dialog colour.
               boolean dark;
               if (AccessGroupFormatter.getDisplayTheme(this).equals("DARK")) {
                  dark = true;
               } else {
                  dark = false;
               }

               int themeRes = R.style.Theme_GarsaVia;
               if (!dark) {
                  themeRes = R.style.Theme_GarsaVia_Light;
               }

               int backgroundRes;
               if (!dark) {
                  backgroundRes = R.color.background_activity_dialog_light;
               } else {
                  backgroundRes = R.color.background_activity_dialog;
               }

               this.setTheme(themeRes);
               this.getWindow().setBackgroundDrawableResource(backgroundRes);
            }
         } else {
            boolean dark;
            if (AccessGroupFormatter.getDisplayTheme(this).equals("DARK")) {
               dark = true;
            } else {
               dark = false;
            }

            int themeRes = R.style.Theme_GarsaVia;
            if (!dark) {
               themeRes = R.style.Theme_GarsaVia_Light;
            }

            this.setTheme(themeRes);
         }
      }

      // setTheme has to come before super.onCreate for the theme to apply to the views created
      // afterwards.
      super.onCreate(savedInstanceState);
      // A layoutRes of 0 skips setContentView, so a subclass can set its own content view
      // afterwards.
      if (layoutRes != 0) {
         this.setContentView(layoutRes);
      }

      // The toolbar is optional: without a view with id toolbar, the theme's own action bar stays
      // in use.
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      if (toolbar != null) {
         this.setSupportActionBar(toolbar);
      }

      // In dialog style the action bar is used without a null check, so such activities need
      // either a toolbar in the layout or a theme with an action bar.
      ActionBar actionBar = this.getSupportActionBar();
      if (dialogStyle) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      this.progressBar = (SmoothProgressBar)this.findViewById(R.id.progressBarToolbar);
      if (this.progressBar != null) {
         // Starts INVISIBLE, which keeps its space; setProgressVisible toggles it later.
         this.progressBar.setVisibility(View.INVISIBLE);
      }

   }

   /**
    * Final and only delegating, so subclasses handle keys through callbacks such as onKeyDown
    * rather than here.
    */
   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      return super.dispatchKeyEvent(event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == R.id.menu_item_settings) {
         this.startActivity(new Intent(this, SettingsActivity.class));
         return true;
      } else if (itemId == R.id.menu_item_about) {
         this.startActivity(new Intent(this, AboutActivity.class));
         return true;
      } else if (itemId == R.id.menu_item_audio_player) {
         this.startActivityClearTask(AudioPlayerActivity.class);
         return true;
      } else if (itemId == R.id.menu_item_donate) {
         // updateAppFlag refreshes App.appFlag before it is read. When the flag is false, a
         // thank-you toast shows and recreate() rebuilds the activity instead of opening the
         // donation screen.
         AppUtils.updateAppFlag(App.instance);
         if (App.appFlag) {
            this.startActivity((new Intent(this, WhyPayActivity.class)).setFlags(603979776));
         } else {
            Toast.makeText(this, R.string.donate_thankyou, 1).show();
            this.recreate();
         }

         return true;
      } else if (itemId == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Needs progressBar to be non-null, meaning setupActivity has run and the layout contains
    * progressBarToolbar.
    */
   public final void setProgressVisible(boolean visible) {
      int visibility;
      if (visible) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.INVISIBLE;
      }

      this.progressBar.setVisibility(visibility);
   }

   /**
    * Builds the intent from the application context. With these flags, an existing instance of the
    * target in the task is brought to the front, the activities above it are finished, and the
    * intent is delivered to that instance instead of creating a new one.
    */
   public final void startActivityClearTask(Class<?> activityClass) {
      // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
      this.startActivity((new Intent(this.getApplicationContext(), activityClass)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
   }
}
