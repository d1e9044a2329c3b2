/*
 * Dialog that checks a server before it is added, then runs whatever follow-up step the check
 * result calls for. onCreate starts a ServerCheckTask on the public server field. Its result
 * arrives in onResult(CheckResult), which updates the server's address, password and access group
 * and then draws the outcome through showCheckResult. Pressing the positive button calls
 * notifyPositive, which opens a set-password dialog or a credentials dialog, or adds a
 * ConnectFragment, depending on the stored status. Because the instance is retained, task
 * callbacks are rebound in onAttach and cleared in onDestroy.
 */
package app.server.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavia.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;

import app.audio.cache.StreamTypes;
import app.browse.dialog.ConfirmDialogFragment;
import app.browse.dialog.AccessGroupFormatter;
import app.http.ApiVersions;
import app.http.Server;
import app.http.ServerCheckTask;
import app.http.ServerCheckTask.CheckResult;
import app.remote.RemoteAccessTask;
import app.util3.AppUtils;

public class CheckServerFragment extends ConfirmDialogFragment implements ServerCheckTask.ResultCallback2, RemoteAccessTask.Callback2 {
    public TextView accessGroupView;
    public View accessGroupLayout;
    public TextView addressView;
    /**
     * Starts as an empty result, not null, so notifyPositive and onCreateView can read it before
     * the first check returns.
     */
    public CheckResult checkResult = new CheckResult();
    public ServerCheckTask checkTask;
    public TextView infoLicenseView;
    public TextView infoVersionView;
    public TextView noUsersView;
    public ImageView hasUsersIcon;
    public ProgressBar progressBar;
    public RemoteAccessTask saveTask;
    public Server server;
    public TextView versionView;
    public ImageView validLicenseView;
    public View usersLayout;

    @Override
    public final String getMessage() {
        return "CheckServerFragment";
    }

    @Override
    public final int getPositiveLabelRes() {
        return R.string.add_server;
    }

    @Override
    public final int getNegativeLabelRes() {
        return R.string.cancel;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps checkTask and checkResult across activity recreation, so
        // the check runs once and its result is redrawn in onCreateView.
        setRetainInstance(true);
        // The server field must be set before onCreate for a check to start; with no server,
        // onCreateView reports a negative click instead.
        if (this.checkTask == null && this.server != null) {
            this.checkTask = new ServerCheckTask(this);
            setProgressVisible(false);
            AppUtils.executeParallel(this.checkTask, this.server);
        }
    }

    @Override
    public final void onAttach(Activity context) {
        // Rebinds a pending check task to this fragment, since onDestroy clears the callback, and
        // shows the spinner while the task runs.
        if (this.checkTask != null) {
            this.checkTask.callback = this;
            setProgressVisible(true);
        }
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createView(inflater, container, R.layout.fragment_check_server);
        // With no server there is nothing to show, so the bare view is returned after the listener
        // is notified.
        if (this.server == null) {
            if (this.listener != null) {
                this.listener.onNegativeClick("CheckServerFragment");
            }
            return view;
        }
        ((TextView) view.findViewById(R.id.textName)).setText(this.server.name);
        ((TextView) view.findViewById(R.id.textPrivateIP)).setText(this.server.privateIp);
        this.infoVersionView = (TextView) view.findViewById(R.id.textInfoVersion);
        // The too-old text is filled in now but stays hidden until showCheckResult sees status 2.
        this.infoVersionView.setText(getString(R.string.error_server_too_old, new Object[]{getString(R.string.server_minimum_version), getString(R.string.server_download_site)}));
        this.infoVersionView.setVisibility(View.GONE);
        this.versionView = (TextView) view.findViewById(R.id.textVersion);
        this.versionView.setText(null);
        this.infoLicenseView = (TextView) view.findViewById(R.id.textInfoLicense);
        this.infoLicenseView.setVisibility(View.GONE);
        this.validLicenseView = (ImageView) view.findViewById(R.id.imageViewValidLicense);
        this.validLicenseView.setVisibility(View.GONE);
        this.addressView = (TextView) view.findViewById(R.id.textAddress);
        this.addressView.setText(this.server.address);
        this.accessGroupLayout = view.findViewById(R.id.layoutAccessGroup);
        this.accessGroupView = (TextView) view.findViewById(R.id.textViewAccessGroup);
        this.usersLayout = view.findViewById(R.id.layoutUsers);
        this.hasUsersIcon = (ImageView) view.findViewById(R.id.imageViewHasUsers);
        this.hasUsersIcon.setVisibility(View.GONE);
        this.noUsersView = (TextView) view.findViewById(R.id.textInfoNoUsers);
        this.noUsersView.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
        // Adding stays disabled until a drawn check result enables it.
        this.positiveButton.setEnabled(false);
        // A result retained from before recreation is redrawn at once; a fresh empty result has no
        // serverInfo and is skipped.
        if (!(this.checkResult == null || this.checkResult.serverInfo == null)) {
            showCheckResult(this.checkResult);
        }
        return view;
    }

    @Override
    public final void onDestroy() {
        // Detaches both tasks so they no longer hold this fragment as their callback.
        if (this.checkTask != null) {
            this.checkTask.callback = null;
            this.checkTask = null;
        }
        if (this.saveTask != null) {
            this.saveTask.callback = null;
            this.saveTask = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResult(CheckResult result) {
        this.progressBar.setVisibility(View.GONE);
        this.checkResult = result;
        // The address is reset to the private IP on every result. Only the external-address branch
        // below may replace it, and ConnectFragment later labels the setup as private or remote by
        // comparing the two.
        this.server.address = this.server.privateIp;
        // Ordinal 0 skips every server update below, leaving only the status test.
        int statusOrdinal = StreamTypes.toOrdinal(result.status);
        if (statusOrdinal != 0) {
            switch (statusOrdinal) {
                // Ordinal 3 clears any password; ordinal 5 copies the one from remoteAccess.
                case 3:
                    this.server.password = null;
                    break;
                case 5:
                    this.server.password = result.remoteAccess.password;
                    break;
                // Ordinal 7 uses the external address's host as the server address, when one
                // parses, and copies the remote password.
                case 7:
                    URI uri = null;
                    String url = result.remoteAccess.externalAddress;
                    if (!TextUtils.isEmpty(url)) {
                        String addr = url.trim();
                        try {
                            if (AppUtils.addressPattern.matcher(addr).matches()) {
                                uri = new URI("http://" + addr);
                            } else {
                                uri = new URI(addr);
                            }
                            if (uri.getScheme() == null || (uri.getHost() == null && uri.getAuthority() == null)) {
                                uri = new URI("http://" + addr);
                            }
                        } catch (URISyntaxException e) {
                            uri = null;
                        }
                        // A URI that still has no host, or a syntax error, leaves the address at
                        // the private IP.
                        if (uri != null && TextUtils.isEmpty(uri.getHost())) {
                            uri = null;
                        }
                    }
                    if (uri != null) {
                        this.server.address = uri.getHost();
                    }
                    this.server.password = result.remoteAccess.password;
                    break;
                default:
                    break;
            }
            String groupId = result.defaultAccessGroupId;
            if (groupId != null) {
                this.server.accessGroupId = groupId;
            }
            // An empty password on a server that has users forces status 7, so notifyPositive asks
            // for a username and password; an empty string becomes null.
            if (TextUtils.isEmpty(this.server.password) && result.users.size() > 0) {
                result.status = 7;
                this.server.password = null;
            }
            this.server.updateFrom(result.serverInfo);
        }
        // Status 1 only shows a toast and leaves the dialog without a drawn result; every other
        // status is drawn.
        if (this.checkResult.status == 1) {
            Toast.makeText(getActivity(), R.string.error_failed_to_connect, Toast.LENGTH_SHORT).show();
        } else {
            showCheckResult(result);
        }
    }

    /**
     * Needs the views from onCreateView and a non-null serverInfo. The version, access level and
     * expiry date are read from the server, not from result.
     */
    public final void showCheckResult(CheckResult result) {
        this.versionView.setText(this.server.version);
        if (result.status == 2) {
            this.infoVersionView.setVisibility(View.VISIBLE);
        }
        // Edition 1 shows the invalid-edition text in red and no license icon; other editions
        // branch on the server's access level.
        if (result.serverInfo.edition == 1) {
            this.infoLicenseView.setText(getString(R.string.error_invalid_edition, new Object[]{getString(R.string.server_edition), getString(R.string.server_edition), getString(R.string.server_buy_pro_site)}));
            this.infoLicenseView.setTextColor(getResources().getColor(R.color.red_error));
            this.infoLicenseView.setVisibility(View.VISIBLE);
        } else {
            // Levels 2 and 3 show the valid-license icon. Levels 4 and 5 show evaluation text with
            // the expiry date, or the unknown string if the date is null. Any other level shows
            // neither.
            switch (this.server.accessLevel) {
                case 2:
                case 3:
                    this.validLicenseView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                case 5:
                    Date date = this.server.expiryDate;
                    DateFormat dateFmt = DateFormat.getDateInstance();
                    StringBuilder msg = new StringBuilder();
                    Object[] objArr = new Object[2];
                    objArr[0] = getString(R.string.server_edition);
                    objArr[1] = date != null ? dateFmt.format(date) : getString(R.string.unknown);
                    msg.append(getString(R.string.info_evaluation_license, objArr));
                    // The hint about extending the license follows after a blank line.
                    msg.append('\n').append('\n').append(getString(R.string.info_evaluation_license_extend, new Object[]{getString(R.string.server_edition), getString(R.string.server_buy_pro_site)}));
                    this.infoLicenseView.setText(msg.toString());
                    this.infoLicenseView.setVisibility(View.VISIBLE);
                    break;
            }
        }
        this.addressView.setText(this.server.address);
        // Servers at or above ApiVersions.CURRENT_VERSION show whether user accounts exist and
        // hide the access group; older servers show the access group name and hide the users row.
        if (result.serverInfo.isAtLeast(ApiVersions.CURRENT_VERSION)) {
            this.accessGroupLayout.setVisibility(View.GONE);
            boolean userAccess = result.users.size() > 0;
            this.noUsersView.setVisibility(userAccess ? View.GONE : View.VISIBLE);
            this.hasUsersIcon.setVisibility(userAccess ? View.VISIBLE : View.GONE);
        } else {
            this.usersLayout.setVisibility(View.GONE);
            this.accessGroupView.setText(AccessGroupFormatter.getAccessGroupName(getActivity(), result.defaultAccessGroupId));
        }
        this.progressBar.setVisibility(View.GONE);
        // Statuses 2, 3 and 5 keep Add disabled; any other drawn status, such as 4 or 7, enables
        // it so notifyPositive can run.
        this.positiveButton.setEnabled(!(result.status == 3 || result.status == 2 || result.status == 5));
    }

    @Override
    public final void notifyPositive() {
        // Status 4 asks for a new password and saves it through PasswordSaveListener. Status 7
        // asks for a username and password and connects through CredentialsSaveListener. Any other
        // status connects with the server as it stands.
        switch (this.checkResult.status) {
            case 4:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_set_password, null);
                EditText editTextPassword1 = (EditText) layout.findViewById(R.id.editTextPassword1);
                EditText editTextPassword2 = (EditText) layout.findViewById(R.id.editTextPassword2);
                dialog.setView(layout);
                dialog.setTitle(this.server.name);
                dialog.setPositiveButton(R.string.save, new PasswordSaveListener(this, editTextPassword2));
                AlertDialog alert = dialog.create();
                alert.show();
                // The positive button exists only after show(), so
                // it is disabled after show.
                Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setEnabled(false);
                // Edits to either field re-check the match.
                editTextPassword1.addTextChangedListener(new PasswordWatcher(editTextPassword1, editTextPassword2, okButton));
                editTextPassword2.addTextChangedListener(new PasswordWatcher(editTextPassword1, editTextPassword2, okButton));
                return;
            case 7:
                AlertDialog.Builder credentialsDialog = new AlertDialog.Builder(getActivity());
                View credentialsLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_credentials, null);
                EditText passwordField = (EditText) credentialsLayout.findViewById(R.id.editTextPassword1);
                Spinner usernameSpinner = (Spinner) credentialsLayout.findViewById(R.id.spinnerUsername);
                ArrayAdapter<String> usernameAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);
                usernameAdapter.setDropDownViewResource(R.layout.row_layout_spinner_with_radio);
                // Only usernames from the check result can be chosen, and the server's current
                // username is preselected.
                usernameAdapter.addAll(this.checkResult.users);
                usernameSpinner.setAdapter(usernameAdapter);
                usernameSpinner.setSelection(usernameAdapter.getPosition(this.server.username));
                credentialsDialog.setView(credentialsLayout);
                credentialsDialog.setTitle(this.server.name);
                credentialsDialog.setPositiveButton(R.string.ok, new CredentialsSaveListener(this, usernameSpinner, passwordField));
                AlertDialog credentialsAlert = credentialsDialog.create();
                credentialsAlert.show();
                Button okCredentialsButton = credentialsAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                // As in the password dialog, OK starts disabled after show, and NonEmptyWatcher
                // enables it once the password is not blank.
                okCredentialsButton.setEnabled(false);
                passwordField.addTextChangedListener(new NonEmptyWatcher(passwordField, okCredentialsButton));
                return;
            default:
                // Adding ConnectFragment starts the login in its onCreate.
                getFragmentManager().beginTransaction().add(ConnectFragment.newInstance(this.server), "ConnectFragment").commit();
                return;
        }
    }

    @Override
    public final void onResult() {
        if (this.checkTask != null) {
            this.checkTask.callback = null;
            this.checkTask = null;
        }
        this.checkTask = new ServerCheckTask(this);
        setProgressVisible(true);
        AppUtils.executeParallel(this.checkTask, this.server);
    }

    /**
     * Does nothing until onCreateView has set progressBar.
     */
    public final void setProgressVisible(boolean visible) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
