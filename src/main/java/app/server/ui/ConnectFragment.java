/*
 * Progress dialog that runs a LoginTask against a server and acts on the outcome. newInstance
 * packs the server into arguments, and onCreate rebuilds it and starts the task. The task reports
 * back through onLoginError, where a null exception means success. A new server is then saved and
 * the activity finished, while an existing server opens browsing; errors are shown and the dialog
 * dismissed. Cancelling the dialog aborts the running request.
 */
package app.server.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.LoginTask;
import app.http.RestClient.NetworkConnectionHolder;
import app.http.Server;
import app.http.ServerException;
import app.http.UnsupportedJsonException;
import app.license.ApplicationResponse;
import app.log.ErrorLogger;
import app.util.Texts;
import app.util3.AnalyticsHelper;
import app.util3.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsavia.App;
import com.garsavia.R;

public class ConnectFragment extends DialogFragment implements LoginTask.LoginListener {
    public LoginTask connectTask;
    public Server server;

    public static ConnectFragment newInstance(Server server) {
        Bundle args = new Bundle();
        // A server not yet stored (id -1) is carried field by field; a stored one needs only its
        // id, because onCreate reloads it from the server store.
        if (server.serverId == -1) {
            args = new Bundle();
            args.putLong("id", server.serverId);
            args.putString("address", server.address);
            args.putString("name", server.name);
            args.putString("version", server.version);
            args.putString("privateIp", server.privateIp);
            args.putString("wifiSsid", server.wifiSsid);
            args.putString("username", server.username);
            args.putString("hashedPassword", server.hashedPassword);
            args.putString("password", server.password);
            args.putString("accessGroupId", server.accessGroupId);
            args.putString("currentVersion", server.databaseId);
            args.putInt("accessLevel", server.accessLevel);
            args.putSerializable("expiryDate", server.expiryDate);
        }
        // serverId is always written, and onCreate reads it with -1 as the default to choose
        // between the two paths.
        args.putLong("serverId", server.serverId);
        ConnectFragment fragment = new ConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the running LoginTask and its server survive activity recreation.
        setRetainInstance(true);
        long serverId = getArguments().getLong("serverId", -1);
        if (serverId != -1) {
            this.server = App.instance.serverStore.getServerById(serverId);
        } else {
            this.server = new Server(getArguments());
        }
        // An address that AppUtils.toValidUri rejects dismisses the dialog without trying to log
        // in.
        if (AppUtils.toValidUri(App.instance, this.server.buildUrl()) != null) {
            // Any earlier task is detached before a new one replaces it.
            if (this.connectTask != null) {
                this.connectTask.callback = null;
            }
            this.connectTask = new LoginTask(this);
            // The saved auth token is cleared before each login.
            this.server.authToken = null;
            AppUtils.executeParallel(this.connectTask, this.server);
            return;
        }
        dismiss();
    }

    @Override
    public final void onAttach(Activity activity) {
        // onAttach and onDetach bind and unbind the task's callback, so the task holds this
        // fragment only while it is attached.
        if (this.connectTask != null) {
            this.connectTask.callback = this;
        }
        super.onAttach(activity);
    }

    @Override
    public final void onDetach() {
        if (this.connectTask != null) {
            this.connectTask.callback = null;
        }
        super.onDetach();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // A spinning wheel, with no progress figure.
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getText(R.string.connecting));
        dialog.setTitle(getText(R.string.please_wait));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                AsyncTask task = ConnectFragment.this.connectTask;
                // Only a running task is stopped. It is marked notified, its session requests and
                // open connection are aborted, and then the AsyncTask is cancelled with
                // interruption.
                if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                    LoginTask loginTask = ConnectFragment.this.connectTask;
                    loginTask.notified = Boolean.TRUE;
                    try {
                        loginTask.session.cancelRequests();
                    } catch (NullPointerException e) {
                        // nothing to abort yet
                    }
                    NetworkConnectionHolder request = loginTask.connection;
                    if (request != null) {
                        request.abort();
                    }
                    ConnectFragment.this.connectTask.cancel(true);
                }
            }
        });
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // The host activity learns of the dismissal when it implements OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public final void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog from sending it
        // when the view is destroyed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public final void onLoginError(Exception exception) {
        // Results that arrive while the activity is gone or finishing are dropped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (this.connectTask != null) {
                this.connectTask.callback = null;
                this.connectTask = null;
            }
            // A null exception is success.
            if (exception == null) {
                String name;
                // A server with id -1 was never stored. It is saved, an Add Server event is sent,
                // labelled by whether its address is still the private IP, and the activity
                // finishes.
                if (this.server.serverId == -1) {
                    App.instance.serverStore.saveServer(this.server);
                    if (this.server.address.equals(this.server.privateIp)) {
                        name = "Automatic Setup:Private IP";
                    } else {
                        name = "Automatic Setup:Remote Address";
                    }
                    AnalyticsHelper.sendEvent("Core", "Add Server", name);
                    getActivity().finish();
                    dismissAllowingStateLoss();
                    return;
                }
                // For a stored server, analytics dimension 2 gets the version name and dimension 3
                // the license type name. UNKNOWN is used when the response or the license is
                // missing or the type is 0; a missing response leaves dimension 3 untouched.
                ApplicationResponse authResult = App.instance.cdsClient.authResponse;
                if (authResult != null) {
                    AnalyticsHelper.setCustomDimension(2, authResult.versionName);
                    if (authResult.license != null) {
                        if (authResult.license.type != 0) {
                            AnalyticsHelper.setCustomDimension(3, Texts.licenseTypeName(authResult.license.type));
                        } else {
                            AnalyticsHelper.setCustomDimension(3, "UNKNOWN");
                        }
                    } else {
                        AnalyticsHelper.setCustomDimension(3, "UNKNOWN");
                    }
                } else {
                    AnalyticsHelper.setCustomDimension(2, "UNKNOWN");
                }
                AnalyticsHelper.sendEvent("Core", "Login", "Login");
                AppUtils.updateAppFlag(App.instance);
                dismissAllowingStateLoss();
                AppUtils.openBrowseAndFinish(getActivity());
            } else if (exception instanceof ServerException) {
                ((ServerException) exception).showError(getActivity());
                // For unsupported JSON, the response body is logged under the key json and the
                // exception is recorded with Crashlytics, after which that custom key is set to
                // null.
                if (exception instanceof UnsupportedJsonException) {
                    String key = "json";
                    ErrorLogger.logKeyValue(key, ((UnsupportedJsonException) exception).responseBody);
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    FirebaseCrashlytics.getInstance().setCustomKey(key, null);
                }
                dismissAllowingStateLoss();
            } else {
                // Any other exception is logged, and a generic error toast is shown on the
                // application context.
                ErrorLogger.logException(exception);
                Toast.makeText(App.instance, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        }
    }
}
