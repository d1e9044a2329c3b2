/*
 * Edits one stored server or creates a new one inside a confirm dialog: onCreate loads the server
 * named by the "id" argument and builds the access-group value-to-label map, onCreateView binds
 * the fields and fills them from the server, and notifyPositive writes them back and saves.
 * Listeners on the SSL checkbox, username field and spinner keep the address port, password hint
 * and password field in line with the user's edits. Save is refused when the address does not
 * parse or a needed password is missing, and only a successful save notifies the listener.
 */
package com.garsavia.ui.setup;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.http.ApiVersions;
import app.http.Server;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.cache.RequestSigner;

import com.garsavia.App;
import com.garsavia.R;

import java.net.URI;
import java.util.LinkedHashMap;

import app.browse.dialog.ConfirmDialogFragment;

import app.db.ServerStore;

import app.util3.AnalyticsHelper;
import app.util3.AppUtils;

import app.license.ApplicationResponse.Version;

public class EditServerManualFragment extends ConfirmDialogFragment {

    /**
     * Marks a missing "id" argument, which means a new server.
     */
    private static final int DEFAULT_VALUE = -1;

    @BindView(R.id.editTextName) public EditText mTextName;
    @BindView(R.id.editTextAddress) public EditText mTextAddress;
    @BindView(R.id.editTextUsername) public EditText mTextUsername;
    @BindView(R.id.editTextPassword) public EditText mTextPassword;
    @BindView(R.id.checkBoxSSL) public CompoundButton mCheckBoxSSL;
    @BindView(R.id.checkBoxSelfSignedCerts) public CompoundButton mCheckBoxAllowSelfSigned;
    @BindView(R.id.spinnerAccessGroup) public Spinner mSpinnerAccessGroup;
    @BindView(R.id.layoutAccessGroup) public View mLayoutAccessGroup;
    @BindView(R.id.layoutUsername) public View mLayoutUsername;

    /**
     * Insertion order follows the resource arrays, so iteration position matches spinner position.
     */
    public LinkedHashMap<String, String> accessGroupMap;
    public ServerStore serverRepository;
    public boolean isNewServer = false;
    public Server server;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverRepository = App.instance.serverStore;
        long id = getArguments().getLong("id", DEFAULT_VALUE);
        if (id != DEFAULT_VALUE) {
            server = serverRepository.getServerById(id);
        }
        // A missing argument and an id with no stored server both end here, with a fresh Server
        // flagged as new.
        if (server == null) {
            server = new Server();
            isNewServer = true;
        }
        Resources res = getResources();
        String[] values = res.getStringArray(R.array.access_group_values);
        String[] entries = res.getStringArray(R.array.access_group_entries);
        int length = values.length;
        LinkedHashMap<String, String> map = new LinkedHashMap<>(length);
        // entries must hold at least as many items as values; entries[i] is the label shown for
        // values[i].
        for (int i = 0; i < length; i++) {
            map.put(values[i], entries[i]);
        }
        accessGroupMap = map;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = createView(inflater, container, R.layout.fragment_edit_server_manual);
        ButterKnife.bind(this, view);
        // A null version, as on a new server, leaves both the username row and the access-group
        // row visible.
        if (server.version != null) {
            final Version v = new Version(server.version);
            // Servers at or above the current API version use the username and password; older
            // ones use the access group, so the username row is hidden.
            if (v.code >= ApiVersions.CURRENT_VERSION.code) {
                mLayoutAccessGroup.setVisibility(View.GONE);
                mTextPassword.setHint(R.string.password_use_existing);
            } else {
                mLayoutUsername.setVisibility(View.GONE);
            }
        }
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.row_layout_spinner_with_radio);
        for (final String s : accessGroupMap.values()) {
            spinnerAdapter.add(s);
        }
        mSpinnerAccessGroup.setAdapter(spinnerAdapter);
        // Skipped on recreation so restored field contents are not overwritten with the stored
        // values.
        if (savedInstanceState == null) {
            mTextName.setText(server.name);
            // 23424 is treated as the default port: it is left out here, and the save code assigns
            // it when the address has none.
            if (server.port != 23424) {
                mTextAddress.setText(server.address + ":" + server.port);
            } else {
                mTextAddress.setText(server.address);
            }
            mTextUsername.setText(server.username);
            if (TextUtils.isEmpty(server.username)) {
                // only set the password when using legacy access
                mTextPassword.setText(server.password);
            }
            mCheckBoxSSL.setChecked("https".equals(server.protocol));
            mCheckBoxAllowSelfSigned.setEnabled(mCheckBoxSSL.isChecked());
            // The self-signed checkbox state is kept in server.allowSelfSignedCerts.
            mCheckBoxAllowSelfSigned.setChecked(server.allowSelfSignedCerts);
            // position of the server's access group among the map keys, 0 if not found
            int selection = 0;
            int index = 0;
            // Example: with keys "0","1","2" and accessGroupId "2" the selection is 2; a null or
            // unknown id keeps 0.
            for (String key : accessGroupMap.keySet()) {
                if (key.equals(server.accessGroupId)) {
                    selection = index;
                    break;
                }
                index++;
            }
            mSpinnerAccessGroup.setSelection(selection);
        }
        mTextUsername.addTextChangedListener(new TextWatcher() {
            @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // the existing password no longer applies once the username changes
                mTextPassword.setHint("");
            }

            @Override public final void afterTextChanged(Editable s) {
            }
        });
        mCheckBoxSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Replaces any port with the one matching the new SSL state, e.g. "myhost:8080"
                // becomes "myhost:443" when checked and "myhost:23424" when unchecked.
                final String addr = readTrimmedText(mTextAddress);
                String host = addr;
                final int i = addr.indexOf(":");
                if (i != -1) {
                    host = host.substring(0, i);
                }
                final StringBuilder sb = new StringBuilder().append(host).append(":");
                sb.append(isChecked ? "443" : "23424");
                mTextAddress.setText(sb.toString());
                mCheckBoxAllowSelfSigned.setEnabled(isChecked);
            }
        });
        mSpinnerAccessGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Comparing against the stored group means moving the spinner back to the saved
                // entry leaves the password field alone.
                if (isNewServer || AppUtils.keyAt(accessGroupMap, pos).equals(server.accessGroupId) || server.accessGroupId.equals("1")) {
                    return; // skip for a newly added server, an unchanged access group or access group "1"
                }
                // clear password when access group changes to make sure it is provided
                mTextPassword.setText("");
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override public final int getPositiveLabelRes() {
        return R.string.save;
    }

    @Override public final void notifyPositive() {
        server.name = readTrimmedText(mTextName);

        // The stored user name: an earlier Save that was refused has already written the typed one.
        String oldUsername = isNewServer ? null : serverRepository.getServerById(server.serverId).username;
        server.username = readTrimmedText(mTextUsername);
        String password = readTrimmedText(mTextPassword);
        // Writes the trimmed password back so a refused save leaves the field showing the value
        // that was checked.
        mTextPassword.setText(password);

        server.protocol = mCheckBoxSSL.isChecked() ? "https" : "http";
        server.allowSelfSignedCerts = mCheckBoxAllowSelfSigned.isChecked();
        // The spinner position maps back to an access-group value through the map's ordering.
        server.accessGroupId = AppUtils.keyAt(accessGroupMap, mSpinnerAccessGroup.getSelectedItemPosition());

        boolean hasSavedServer = false;
        String address = readTrimmedText(mTextAddress);
        // A null result means the address could not be parsed, and nothing is saved.
        final URI uri = AppUtils.toValidUri(getActivity(), address);
        if (uri != null) {
            // Example: "myhost" gets port 23424 and the field shows "myhost"; "myhost:8080" keeps
            // 8080 and the field shows "myhost:8080".
            if (uri.getPort() == -1) {
                server.port = 23424;
                server.address = uri.getHost();
                mTextAddress.setText(server.address);
            } else {
                server.port = uri.getPort();
                server.address = uri.getHost();
                mTextAddress.setText(server.address + ":" + server.port);
            }
            // A password is required unless a username is given and equals the stored one: an
            // existing server with unchanged username "admin" and an empty password saves and
            // keeps its stored hash, while an empty or changed username with an empty password is
            // refused.
            if (TextUtils.isEmpty(password) && (TextUtils.isEmpty(server.username) || !server.username.equals(oldUsername))) {
                Toast.makeText(App.instance, R.string.error_no_password, Toast.LENGTH_SHORT).show();
            } else {
                // An empty username keeps the plain password; with a username, a typed password is
                // stored only as a hash from RequestSigner.sign and the plain one is cleared,
                // while an empty password leaves the existing hash untouched.
                if (TextUtils.isEmpty(server.username)) {
                    server.password = password;
                } else if (!TextUtils.isEmpty(password)) {
                    server.hashedPassword = RequestSigner.sign(server.username, password);
                    server.password = null;
                }
                serverRepository.saveServer(server);
                if (isNewServer) {
                    AnalyticsHelper.sendEvent("Core", "Add Server", "Manual Setup");
                }
                hasSavedServer = true;
            }
        }
        if (hasSavedServer) {
            // AddServerActivity.onPositiveClick finishes the activity for this message.
            listener.onPositiveClick("EditServerManualFragment");
        }
    }

    @Override public final String getMessage() {
        // Neither of AddServerActivity's handlers has a branch for this string, so it reaches
        // their finish cases.
        return "EditServerManualFragment";
    }

    @Override public final int getNegativeLabelRes() {
        return R.string.cancel;
    }

    /**
     * Every text field read goes through here, so leading or trailing spaces never reach the
     * stored server or the URI parser.
     */
    public static String readTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

}
