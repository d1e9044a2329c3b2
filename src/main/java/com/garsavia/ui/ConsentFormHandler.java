/*
 * Reacts to consent form callbacks for a BaseCdsActivity. Once the form has loaded, it is shown on
 * that activity unless the activity is finishing. When the form closes, the chosen consent status
 * decides whether ads load personalized or non-personalized. The opened and error callbacks do
 * nothing.
 */
package com.garsavia.ui;

import android.util.Log;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import app.log.ErrorLogger;
import app.util.Texts;

/**
 * Handles consent form events.
 */
public final class ConsentFormHandler extends ConsentFormListener
{
    public final BaseCdsActivity activity;

    public ConsentFormHandler(BaseCdsActivity activity)
        { this.activity = activity; }

    @Override
    public void onConsentFormLoaded() {
        // Showing a form over a finishing activity cannot work, so a late load is ignored.
        if (activity.isFinishing())
            return;
        try {
            activity.consentForm.show();
        } catch (Exception ex) {
            // Any failure while showing is logged and swallowed, so this callback never throws.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onConsentFormOpened() {
    }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        Log.d("BaseCDSActivity", Texts.newBuilderWith("[onConsentFormClosed] ").append(consentStatus.toString()).toString());
        switch (consentStatus) {
        case PERSONALIZED:
            BaseCdsActivity.loadAds(true);
            break;
        case NON_PERSONALIZED:
            BaseCdsActivity.loadAds(false);
            break;
        // Any other status starts no ad load here.
        default:
            break;
        }
    }

    @Override
    public void onConsentFormError(String errorMessage) {
    }
}
