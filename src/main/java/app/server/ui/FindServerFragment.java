/*
 * Discovers UPnP media servers over SSDP and lists the ones whose device details match a fixed
 * model name or description marker, then hands a tapped server to CheckServerFragment. onCreate
 * adds a ControlPointFragment that reports back through onDeviceAdd and onSearchStateChanged.
 * onDeviceAdd appends matches to the servers list, which was given to the adapter built in
 * onCreateView, and then notifies that adapter. The refresh menu item starts a new search, and the
 * searching flag decides whether the item shows a progress spinner. onDestroy removes the control
 * point under the same tag that was used to add it.
 */
package app.server.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavia.R;
import com.garsavia.ui.setup.AddServerActivity;

import java.util.ArrayList;

import org.obnevik.upnp.ControlPointFragment;
import org.obnevik.upnp.ControlPointListener;
import org.obnevik.upnp.Device;

import app.browse.dialog.ConfirmDialogFragment;
import app.http.Server;

public class FindServerFragment extends ConfirmDialogFragment implements
        ControlPointListener {

    /**
     * Created in onAttach and passed to the adapter in onCreateView; onDeviceAdd appends to it and
     * then notifies serverAdapter so the rows update.
     */
    public ArrayList<Server> servers;
    public ServerListAdapter serverAdapter;
    /**
     * Written only by onSearchStateChanged and read in onCreateOptionsMenu, so the spinner follows
     * the control point's search state.
     */
    public boolean searching = false;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on every attach, including re-attachment of this retained instance to a new
        // activity, so servers found before that start over empty.
        servers = new ArrayList<Server>();
    }

    @Override
    public final int getPositiveLabelRes() {
        return R.string.manual_setup;
    }

    @Override
    public final int getNegativeLabelRes() {
        return R.string.cancel;
    }

    @Override
    public final String getMessage() {
        return "FindServerSSDPFragment";
    }

    // Start SSDP ControlPointFragment if this is the first time this is called
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is not re-created with its activity, so onCreate and the control
        // point setup below do not run again on rotation.
        setRetainInstance(true);

        // Start ControlPointFragment only the first time (ignore when recreating)
        if (savedInstanceState == null) {
            // The tag "SSDP:FindServerSSDPFragment" is also used for lookups in onDestroy and
            // onOptionsItemSelected, so all three must stay identical. The fragment is added
            // without a container, on the activity's manager rather than as a child.
            Fragment cpFragment = ControlPointFragment.newInstance(true);
            cpFragment.setTargetFragment(this, 0);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(cpFragment, "SSDP:FindServerSSDPFragment").commit();
        }
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_find_server, menu);
        // While a search runs, the refresh item is replaced by an indeterminate progress layout.
        // onSearchStateChanged invalidates the menu so this choice is made again when the state
        // flips.
        if (searching) {
            MenuItemCompat.setActionView(menu.findItem(R.id.menu_item_refresh),
                    R.layout.action_bar_indeterminate_progress);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Create List view to show all found servers
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                   Bundle savedInstanceState) {
        View view = createView(inflater, parent, R.layout.fragment_find_server);
        ListView serverListView = view.findViewById(android.R.id.list);

        // Adapter over the servers found so far
        serverAdapter = new ServerListAdapter(getActivity(), servers, false);
        serverListView.setAdapter(serverAdapter);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Go to CheckServerFragment with the selected server
                AddServerActivity addServerAct = (AddServerActivity) getActivity();
                // ServerListAdapter.getView stores each row's Server as its tag, so the tapped
                // server is read from the view rather than looked up by position.
                Server server = (Server) view.getTag();
                FragmentTransaction transaction = addServerAct.getSupportFragmentManager().beginTransaction();
                CheckServerFragment checkServerFragment = new CheckServerFragment();
                // The server is set directly on the new fragment's field instead of through
                // arguments. The transaction then replaces whatever is in
                // contentFragmentContainer.
                checkServerFragment.server = server;
                transaction.replace(R.id.contentFragmentContainer, checkServerFragment, "CheckServerFragment");
                transaction.commit();
            }
        });

        View emptyElement = view.findViewById(android.R.id.empty);
        serverListView.setEmptyView(emptyElement);
        TextView emptyText = emptyElement.findViewById(R.id.text);
        // The minimum version string gets "+" appended, so a version V reads as "V+" in the
        // empty-list message.
        emptyText.setText(getString(R.string.info_search_for_servers,
                getString(R.string.server_minimum_version) + "+"));
        return view;
    }

    // Stop SSDP ControlPointFragment when this fragment is destroyed
    @Override
    public final void onDestroy() {
        // Removal is skipped once the activity is destroyed. A commit that fails with
        // IllegalStateException, such as after state has been saved, is swallowed so teardown
        // continues.
        if (!getActivity().isDestroyed()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            try {
                Fragment cpFragment = fm.findFragmentByTag("SSDP:FindServerSSDPFragment");
                fm.beginTransaction().remove(cpFragment).commit();
            } catch (IllegalStateException e) {
                // Ignored: the transaction can no longer be committed
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onDeviceAdd(Device device) {
        // A lot of devices are UPnP Media Servers, need to check if any match as serviio
        boolean serviioServer = false;
        // Only MediaServer:1 devices can qualify. An exact model name match wins; otherwise the
        // model description must contain the marker text, and a null description rejects the
        // device.
        if ("urn:schemas-upnp-org:device:MediaServer:1".equals(device.deviceType)) {
            if ("Serviio Media Server".equals(device.modelName)) {
                serviioServer = true;
            } else {
                String modelDescription = device.modelDescription;
                serviioServer = modelDescription != null && modelDescription.contains("Serviio");
            }
        }

        // If we found a server, lets store it in the list and refresh the adapter
        if (serviioServer) {
            // Every matching report appends a new Server. Nothing is de-duplicated, so a device
            // reported twice is listed twice.
            Server server = new Server(device);
            servers.add(server);
            serverAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDeviceRemove(Device device) {

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            // The lookup uses the tag from onCreate. If no control point is found, the click is
            // still consumed and nothing happens.
            ControlPointFragment cpFragment = (ControlPointFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("SSDP:FindServerSSDPFragment");
            if (cpFragment != null) {
                cpFragment.asyncSearch();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSearchStateChanged(final boolean isSearching) {
        // Stores the state first so that the menu rebuild triggered next picks the spinner or the
        // plain refresh icon.
        this.searching = isSearching;
        getActivity().supportInvalidateOptionsMenu();
    }
}
