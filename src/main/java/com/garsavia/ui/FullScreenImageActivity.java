/*
 * Shows one image across the whole screen. Its address comes from the "url" string extra and is
 * handed to the app image loader. The activity closes at once if the user is not logged in. On
 * destroy it drops the drawable and the view reference.
 */
package com.garsavia.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garsavia.App;
import com.garsavia.R;

/**
 * Activity shows full screen image.
 * The image URL is passed as string in intent extra 'url'.
 */
public class FullScreenImageActivity extends AppCompatActivity
{
    public ImageView imageView;

    @TargetApi(14)
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_image);

        // The layout is set before this check, so a logged-out user sees an empty screen that
        // finishes at once, with nothing loaded.
        if (!App.instance.isLoggedIn()) {
            finish();
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getSupportActionBar().hide();

        imageView = findViewById(R.id.imageView);

        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so callers must supply the
        // "url" extra.
        Bundle args = intent.getExtras();
        String url = args.getString("url");

        App.instance.imageLoader.loadUrl(url)
            .into(imageView);
    }

    @Override
    public final void onDestroy()
    {
        if (imageView != null) {
            // Clearing the drawable first lets the loaded bitmap be released together with the
            // activity.
            imageView.setImageDrawable(null);
            imageView = null;
        }
        super.onDestroy();
    }
}
