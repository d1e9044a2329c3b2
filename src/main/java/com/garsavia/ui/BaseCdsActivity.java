package com.garsavia.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import app.browse.dialog.BaseThemedActivity;
import app.cache2.MediaIndex;
import app.cast.CastHelper;
import app.cast.CastMessageListener;
import app.cache.CacheTask;
import app.cache.CallbackRequestTask;
import app.cache.CdsClient;
import app.cache.CdsRequestTask;
import app.util3.AppUtils;
import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Request;
import app.http.HttpException;
import app.http.Server;
import app.http.ServerException;
import app.http.SessionExpiredException;
import app.http.UnsupportedJsonException;
import app.http.UpgradeRequiredException;
import image.ImageLoader;
import app.log.ErrorLogger;
import app.util.Texts;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsavia.App;
import com.garsavia.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base functionality used by most CDS aware activities.
 */
public abstract class BaseCdsActivity extends BaseThemedActivity implements CdsRequestTask.ResponseListener,
    ConsentInfoUpdateListener {

  private static final String TAG = "BaseCDSActivity";

  public RetainedState              retainedState;

  // FIXME fixe whether an activity does expensive in onCreate should be an optional feature
  public boolean                freshStart   = true;

  public ProgressDialog         progressDialog;

  public MediaIndex               dataCache;

  public ImageLoader              imageLoader;

  public CastSession              castSession;

  public CastContext              castContext;

  public final CastSessionListener castListener = new CastSessionListener();

  public ConsentForm consentForm;

  public static final class RetainedState {

    public CdsRequestTask loadTask;

    public CallbackRequestTask        pendingLoadTask;

    /**
     * Abort any loading in progress and send the disconnect on a background thread.
     */
    public final void cancel() {
      // The callback is cleared before cancelling so the abandoned task cannot report back to an
      // activity.
      if (loadTask != null) {
        loadTask.callback = null;
        loadTask.cancel(true);

        // Force a disconnection
        // The disconnect runs on its own thread, so cancel() does not block the calling thread.
        new Thread(new CacheTask(App.instance)).start();

        // Release reference to the infrastructure
        loadTask = null;
      }
    }

    /**
     * @return {@link CdsRequestTask} associated with the new loading.
     */
    public final CdsRequestTask createTask(BaseCdsActivity activity) {
      // Only one task is held at a time; any earlier one is cancelled and disconnected first.
      cancel();

      CdsRequestTask result = new CdsRequestTask(activity);
      loadTask = result;
      return result;
    }

  }

  /**
   * Runs on every load outcome: the dialog is dismissed and the pending task released even when the
   * activity is finishing, but the pending action or error display happens only while it is still
   * alive.
   */
  @Override
  public final void onPendingLoadFinished(Exception error) {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    CallbackRequestTask task = retainedState.pendingLoadTask;
    Runnable later = task.pendingAction;
    task.callback = null;
    retainedState.pendingLoadTask = null;

    if (isFinishing()) return;

    // A null exception means success; the Runnable captured before the task was cleared is the
    // one run.
    if (error == null) {
      // Loading was successful so run the pending action
      later.run();
    }
    else {
      // Something went wrong the user needs to know about
      handleUserVisibleException(error);
    }
  }

  @Override
  public final void onConsentInfoUpdated(ConsentStatus consentStatus) {
    Log.d(TAG, "[onConsentInfoUpdated] " + consentStatus.toString());

    // User's consent status successfully updated
    switch (consentStatus) {
      case PERSONALIZED:
        loadAds(true);
        break;
      case NON_PERSONALIZED:
        loadAds(false);
        break;
      // Outside the EEA an unknown status loads personalised ads without asking.
      case UNKNOWN:
        // Consent is unknown, so ask for it if the user may be in the EEA
        ConsentInformation consentInformation = ConsentInformation.getInstance(getBaseContext());
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
          requestConsent();
        }
        else {
          loadAds(true);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final void onFailedToUpdateConsentInfo(String errorDescription) {
    Log.d(TAG, "[onFailedToUpdateConsentInfo] " + errorDescription);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    /* Inflate the cast menu when casting is available. Sub-classes
     * call this if they want to add additional items to the menu.
     */
    super.onCreateOptionsMenu(menu);
    if (castContext != null) {
      getMenuInflater().inflate(R.menu.cast, menu);
      CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.menu_item_media_route);
    }
    // Always true, so the menu is shown even when casting is unavailable and only the base items
    // exist.
    return true;
  }

  /**
   * Listener for changes to the Cast session.
   */
  public final class CastSessionListener implements SessionManagerListener  {
    @Override
    public final void onSessionEnded(Session session, int error) {
      // Only the tracked session is cleared, so an end event for another session leaves the
      // current one in place.
      if (session == castSession) {
        castSession = null;
      }

      invalidateOptionsMenu();
    }

    @Override
    public final void onSessionResumed(Session session, boolean wasSuspended) {
      castSession = (CastSession) session;
      invalidateOptionsMenu();
    }

    @Override
    public final void onSessionStarted(final Session session, String sessionId) {
      castSession = (CastSession) session;
      invalidateOptionsMenu();

      // If the data channel cannot be registered, no debug, version or licence messages are sent.
      try {
        ((CastSession) session).setMessageReceivedCallbacks(
            "urn:x-cast:com.garsavia.cast.data",
            new CastMessageListener()
        );
      }
      catch (IOException e) {
        Log.e("GarsaVia:Cast", "Exception while creating channel", e);
        return;
      }

      // Send debug message
      CastHelper.sendMessage(CastHelper.buildCommand("setDebug", false));

      // Send the version number
      String[] versionInfo = new String[] {
          App.instance.getString(R.string.app_name) + " 5.3 (2100254; production; release)"
      };
      // Gives {"command":"setSenderVersionInfo","args":["<app name> 5.3 (...)"]}, with one array
      // entry per versionInfo element.
      JSONObject versionCommand = new JSONObject();
      try {
        versionCommand.put("command", "setSenderVersionInfo");
        JSONArray args = new JSONArray();
        for (String info : versionInfo) {
          args.put(info);
        }
        versionCommand.put("args", args);
      }
      catch (JSONException e) {
        // JSONException is turned into an unchecked exception, so any failure here ends the
        // callback.
        throw new RuntimeException(e);
      }
      CastHelper.sendMessage(versionCommand.toString());

      // Inform the receiver how much is allowed
      CastHelper.sendMessage(CastHelper.buildCommand("setFullVersion", !App.appFlag));
    }

    @Override
    public final void onSessionStarting(Session session) {

    }

    @Override
    public final void onSessionStartFailed(Session session, int error) {

    }

    @Override
    public final void onSessionEnding(Session session) {

    }

    @Override
    public final void onSessionResuming(Session session, String sessionId) {

    }

    @Override
    public final void onSessionResumeFailed(Session session, int error) {

    }

    @Override
    public final void onSessionSuspended(Session session, int reason) {

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setUpActivity(savedInstanceState, 0);
  }

  @Override
  public void onDestroy() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    super.onDestroy();
  }

  @Override
  public final void onPause() {
    if (castContext != null) {
      // Removal here pairs with the add in onResume, so the listener is registered only while the
      // activity is in the foreground.
      castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
    }

    super.onPause();
  }

  @Override
  public final void onResume() {
    if (castContext != null) {
      castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);

      // Events delivered while paused are missed, so an active session is read directly. A
      // RuntimeException from the cast framework is logged and treated as no session.
      if (castSession == null) {
        CastSession currentSession;
        try {
          currentSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        }
        catch (RuntimeException e) {
          ErrorLogger.logException(e);
          currentSession = null;
        }
        castSession = currentSession;
      }
    }

    super.onResume();
  }

  @Override
  public final Object onRetainCustomNonConfigurationInstance() {
    // The retained state outlives the activity. Callbacks are cleared so results do not reach the
    // old instance; setUpActivity attaches them to the new one.
    if (retainedState != null) {
      // Ignore result from the obsolete activity
      if (retainedState.loadTask != null) {
        retainedState.loadTask.callback = null;
      }

      if (retainedState.pendingLoadTask != null) {
        retainedState.pendingLoadTask.callback = null;
      }

      return retainedState;
    }
    return null;
  }

  public final void handleUserVisibleException(Exception error) {
    Log.w(TAG, "[handleUserVisibleException]", error);

    // TODO could use polymorphism much better here
    if (error instanceof ServerException) {
      if (error instanceof SessionExpiredException) {
        logout();
      }
      else {
        // Only a 401 that also carries error code 553 is treated as an invalid session here.
        boolean invalidSession = error instanceof HttpException &&
            ((HttpException) error).httpCode == 401 &&
            ((HttpException) error).errorCode == 553;

        if (invalidSession) {
          logout();
        }
        else {
          // Other HttpExceptions log out only for codes 554 and 100551; any other code just shows
          // the error.
          if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            if (httpException.errorCode == 554) {
              logout();
            }
            else if (httpException.errorCode == 100551) {
              logout();
            }
          }
          else if (error instanceof UnsupportedJsonException) {
            // TODO this needs a better way to handle this, some errors are
            // debugging related and others production related.
            if (error.getMessage() != null &&
                (error.getMessage().contains("No value for fileType") ||
                 error.getMessage().contains("Unknown value for filetype") ||
                 error.getMessage().contains("Unknown value for type"))) {
              error = new UpgradeRequiredException(error);
            }
            else {
              UnsupportedJsonException jsonException = (UnsupportedJsonException) error;
              ErrorLogger.logKeyValue("json", jsonException.responseBody);
              FirebaseCrashlytics.getInstance().recordException(jsonException);
              FirebaseCrashlytics.getInstance().setCustomKey("json", null);
            }
          }
        }
      }

      ((ServerException) error).showError(this);
    }
    else {
      ErrorLogger.logException(error);
      // Tell the user something went wrong
      Toast.makeText(
          BaseCdsActivity.this,
          R.string.error_unknown,
          Toast.LENGTH_SHORT
      ).show();
    }
  }

  /**
   * Log out, clear data and navigate to the launch activity.
   */
  public final void logout() {
    // Loading is cancelled first so no result arrives after the session data is cleared.
    cancelLoading();
    App.instance.logout();

    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the logged-out
    // screens.
    startActivity(
        new Intent(BaseCdsActivity.this, CDSLauncher.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .setAction("com.garsavia.ui.CDSLauncher.LOGOUT")
    );
    finish();
  }

  public final void setUpActivity(Bundle savedInstanceState, int flags) {
    setupActivity(savedInstanceState, flags, false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Check whether a retained state exists.
    RetainedState retained = (RetainedState) getLastCustomNonConfigurationInstance();
    if (retained == null) {
      retained = new RetainedState();
    }

    retainedState = retained;

    // Update result listeners
    if (retainedState.loadTask != null) {
      retainedState.loadTask.callback = this;
    }

    boolean loading = false;
    // A surviving pending task means a load was in flight, so the progress dialog is shown again for
    // the new instance.
    if (retainedState.pendingLoadTask != null) {
      retainedState.pendingLoadTask.callback = this;
      loading = true;
    }

    // Reconnect the progress dialog
    if (loading) {
      showProgressDialog();
    }

    // Tracks the fact that this is a fresh start if there is no saved state
    if (savedInstanceState != null) {
      freshStart = false;
    }

    // Connect to CDS on background worker thread
    App app = App.instance;
    // The client and image loader are created once and shared through App. Later activities reuse
    // them.
    if (app.cdsClient == null) {
      Server server = app.serverStore.getLastConnectedServer();
      // With no usable session the launcher is restarted and setup stops here, so imageLoader,
      // dataCache and castContext stay unset.
      if (server == null || !server.hasValidSession()) {
        AppUtils.restartActivity(
            BaseCdsActivity.this,
            CDSLauncher.class
        );
        return;
      }
      else {
        Date lastConnected = server.checkedAt;
        // A server that has never connected successfully (null or zero time) throws instead of
        // building a client.
        if (lastConnected == null || lastConnected.getTime() == 0L) {
          throw new IllegalArgumentException(
              "Do not know enough about the server as have not " +
              "connected successfully before"
          );
        }

        app.setCdsClient(new CdsClient(
            app,
            Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
            server
        ));
      }
    }

    imageLoader = app.imageLoader;
    dataCache = app.mediaIndex;

    // The cast context is fetched only when Play Services is available. Otherwise castContext
    // stays null and the cast listener is never registered.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      CastContext sharedContext;
      try {
        sharedContext = CastContext.getSharedInstance(this);
      }
      catch (RuntimeException e) {
        ErrorLogger.logException(e);
        sharedContext = null;
      }
      castContext = sharedContext;
    }

    // Ads are not shown, so hide the ad bar
    View adBar = findViewById(R.id.layoutAdBar);
    if (adBar != null) {
      adBar.setVisibility(View.GONE);
    }
  }

  /**
   * Show an alert dialog prompting the user for their
   * consent. Update the consent status accordingly.
   */
  private void requestConsent() {
    Log.d(TAG, "[requestConsent]");

    // If the URL string is malformed the stack trace is printed and the form is built with a null
    // URL.
    URL privacyUrl = null;
    try {
      privacyUrl = new URL(getResources().getString(R.string.privacy_policy_url));
    }
    catch (MalformedURLException e) {
      // Handle privacy policy URL error.
      e.printStackTrace();
    }

    consentForm = new ConsentForm.Builder(this, privacyUrl)
        .withListener(new ConsentFormHandler(this))
        .withPersonalizedAdsOption()
        .withNonPersonalizedAdsOption()
        .build();

    consentForm.load();
  }

  public static void loadAds(boolean personalised) {
    // TODO Do something?
    Log.d(TAG, "[loadAds] Show personalised " + personalised);
  }

  public final void loadDataAndRun(
      Container    container,
      int          mode,
      Runnable     later) {
    // Any earlier task is cancelled before the cache check, so a cache hit also abandons it.
    retainedState.cancel();

    // Check whether the data is already cached
    if (mode == Request.defaultMode ?
        dataCache.objects.containsKey(container.id) :
        dataCache.objects.containsKey(container.id + Texts.productName(mode))) {
      // Presume that the data is still available, trigger the run
      later.run();
      return;
    }

    // Attempt to get the container from the parent's items instead of loading it from CDS
    // TODO the type of loader needed here could be passed as an option if it's not possible to know what type of container to load. A GenericPage loader
    if (container.itemContainer) {
      // Get the container from the parent...
      ContainerPage parent = (ContainerPage) dataCache.getObjectByType(
          container.parentId,
          mode
      );

      if (parent != null) {
        for (BrowseNode browseNode : parent.children) {
          if (browseNode.id.equals(container.id)) {
            // Recreate a minimal view of the container from the public fields
            ContainerPage itemContainer = new ContainerPage(
                container,
                browseNode
            );

            // Register the item container so that it can be used by later screens.
            dataCache.putFolder(
                itemContainer,
                mode
            );

            // Trigger the run
            later.run();
            return;
          }
        }
      }
    }

    showProgressDialog();

    retainedState.cancel();
    // The task keeps `later`, which onPendingLoadFinished runs once the request succeeds.
    retainedState.pendingLoadTask = new CallbackRequestTask(BaseCdsActivity.this, later);
    AppUtils.executeParallel(
        retainedState.pendingLoadTask,
        new Request[] {
            new BrowseRequest(
                container.id,
                container.parentId,
                container.title,
                container.itemContainer ? 2 : 1,
                mode
            )
        }
    );
  }

  public final void showProgressDialog() {
    // Create and show the progress dialog
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(getText(R.string.loading));
    progressDialog.setTitle(getText(R.string.please_wait));
    progressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // The user cancelled the request, and with it the pending action
            if (retainedState.pendingLoadTask != null &&
                retainedState.pendingLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
              retainedState.pendingLoadTask.cancel(true);
              retainedState.pendingLoadTask = null;
              retainedState.cancel();
            }
          }
        }
    );
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Cancels loading and reverts UI to normal state.
   */
  public final void cancelLoading() {
    retainedState.cancel();
    setProgressVisible(false);
  }
}
