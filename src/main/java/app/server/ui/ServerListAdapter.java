/*
 * Turns each Server into a row_layout_server view, with a title and a multi-line subtitle, and
 * tags the row with the Server so click handlers can read it. The title is the server's name, or
 * its address when the name is null or empty. The subtitle adds the version, the address, license
 * lines chosen by accessLevel, and a username and access group depending on the server's version
 * and the showAccessGroup flag. For example, with the flag true and a version older than
 * ApiVersions.CURRENT_VERSION, both the username and the access group appear. With the flag false
 * and a version that is the same or newer, neither appears.
 */
package app.server.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garsavia.R;

import java.text.DateFormat;
import java.util.ArrayList;

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.AccessGroupFormatter;
import app.http.ApiVersions;
import app.http.Server;
import app.license.ApplicationResponse;

/**
 * UI element that stores all known media server in a list
 *
 */
public final class ServerListAdapter extends MediaArrayAdapter<Server> {

    /**
     * Caller's flag; the local of the same name in getView shadows it, so inside getView only
     * this.showAccessGroup refers to the field.
     */
    public final boolean showAccessGroup;
    /**
     * Formats expiryDate in the default locale's date style.
     */
    public DateFormat dateFormat = DateFormat.getDateInstance();

    public ServerListAdapter(FragmentActivity context, ArrayList<Server> values, boolean showAccessGroup) {
        super(context, values, R.layout.row_layout_server);
        this.showAccessGroup = showAccessGroup;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        // Reuses the recycled row when there is one; otherwise inflates rowLayoutRes.
        View workingView = (convertView == null)
                ? ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(rowLayoutRes, parent, false)
                : convertView;
        Server server = items.get(position);

        TextView textViewTitle = workingView.findViewById(R.id.textViewTitle);

        if (server.name != null && !server.name.isEmpty()) {
            textViewTitle.setText(server.name);
        } else {
            textViewTitle.setText(server.address);
        }

        TextView textViewSubtitle = workingView
                .findViewById(R.id.textViewSubtitle);
        StringBuilder display = new StringBuilder();

        // These defaults apply when the version is empty: the username is shown if present, and
        // the access group is never shown.
        boolean showUsername = true;
        boolean showAccessGroup = false;

        if (!TextUtils.isEmpty(server.version)) {
            display.append(context.getString(R.string.heading_version)).append(' ');
            display.append(server.version).append('\n');

            ApplicationResponse.Version serverVersion = new ApplicationResponse.Version(server.version);
            ApplicationResponse.Version requiredVersion = ApiVersions.CURRENT_VERSION;
            // Compares numeric version codes: an older server shows the username and shows the
            // access group only if the flag allows it. An equal or newer server shows the username
            // only when the flag is set.
            if (serverVersion.code < requiredVersion.code) {
                showAccessGroup = this.showAccessGroup;
                showUsername = true;
            } else {
                showUsername = this.showAccessGroup;
                showAccessGroup = false;
            }
        }

        display.append(context.getString(R.string.heading_address)).append(' ');
        display.append(server.address);
        // Only a port other than 23424 is appended, as address:port.
        if (server.port != 23424) {
            display.append(':').append(server.port);
        }

        // Level 1 adds an expired license line. Levels 4 and 5 add an expiry line with the date,
        // or an unknown label when expiryDate is null. Other levels add nothing.
        if (server.accessLevel == 1) {
            display.append('\n').append(context.getString(R.string.heading_server_license));
            display.append(' ').append(context.getString(R.string.expired));
        } else if (server.accessLevel == 5 || server.accessLevel == 4) {
            display.append('\n').append(context.getString(R.string.heading_server_license));
            display.append(' ').append(context.getString(R.string.expires_on,
                    server.expiryDate != null ? dateFormat.format(server.expiryDate) : context.getString(R.string.unknown)));
        }

        if (showUsername && !TextUtils.isEmpty(server.username)) {
            display.append('\n').append(context.getString(R.string.heading_username));
            display.append(' ').append(server.username);
        }
        if (showAccessGroup) {
            display.append('\n').append(context.getString(R.string.heading_access_group));
            display.append(' ').append(AccessGroupFormatter.getAccessGroupName(context, server.accessGroupId));
        }

        textViewSubtitle.setText(display.toString());

        // store references to real values, so that it's possible to fetch them in other parts
        // of the application
        workingView.setTag(server);
        return workingView;
    }

}
