/*
 * Screen that explains why to pay, with a note built from string resources, a donate button and a
 * cancel button. Donate first tries to open the unlock key's listing in the store app. If that
 * fails, it tries the same listing as a web page, and if that fails too it shows a toast. In every
 * case the activity then finishes. Cancel and the home action simply close the screen.
 */
package com.garsavia.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garsavia.R;

import app.browse.dialog.BaseThemedActivity;
import app.util.Texts;
import app.util3.AppUtils;

public class WhyPayActivity extends BaseThemedActivity
{
    @BindView(R.id.textViewServiioPro)
    public TextView mTextViewServiioPro;
    @BindView(R.id.buttonPositive)
    public Button mButtonPositive;
    @BindView(R.id.buttonNegitive)
    public Button mButtonNegative;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The layout must be in place before ButterKnife.bind can find the annotated views.
        setupActivity(savedInstanceState, R.layout.activity_why_pay, true);
        ButterKnife.bind(this);

        // The note's format placeholders take the server edition name and the purchase site, both
        // read from resources.
        mTextViewServiioPro.setText(getString(R.string.why_pay_serviio_pro_note, getString(R.string.server_edition), getString(R.string.server_buy_pro_site)));
        mButtonPositive.setText(R.string.donate);
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                WhyPayActivity activity = WhyPayActivity.this;
                Character[] characters = AppUtils.reservedChars;
                // open the unlock key in the store app, falling back to the store web page
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package name to show comes from resources, so the listing opened depends
                // only on that string.
                intent.setData(Uri.parse(Texts.newBuilderWith("market://details?id=")
                        .append(activity.getResources().getString(R.string.unlockkey_package_name)).toString()));
                // NEW_TASK with CLEAR_TASK opens the store in its own fresh task instead of
                // stacking it on this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The same intent is reused with only its data changed to the web address, so
                    // a browser can handle it when no store app is installed.
                    intent.setData(Uri.parse(Texts.newBuilderWith("http://play.google.com/store/apps/details?id=")
                            .append(activity.getResources().getString(R.string.unlockkey_package_name)).toString()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        // When neither the store nor a browser can take the intent, the user is
                        // told no browser is available.
                        Toast.makeText(activity, R.string.error_no_web_browser, Toast.LENGTH_SHORT).show();
                    }
                }
                // The screen closes whether or not anything was opened.
                finish();
            }
        });
        mButtonNegative.setText(R.string.cancel);
        mButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
