/*
 * Shows the servers saved in ServerStore, connects to a server on tap, and offers edit and delete
 * through a contextual action mode on long press. refreshServerList reloads every server from the
 * store and swaps it into the adapter; it runs in onCreateView, onResume and onDismiss. A long
 * press starts the mode with actionCallback and remembers the pressed row in selectedView. The
 * callback reads that row's Server tag and clears both fields when the mode ends. The empty view's
 * button and the add menu item both open AddServerActivity.
 */
package app.server.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.CDSLauncher;
import com.garsavia.ui.setup.AddServerActivity;
import com.garsavia.ui.setup.SetupHelpActivity;
import com.garsavia.view.CheckableLinearLayout;

import java.util.ArrayList;
import java.util.Date;

import app.browse.dialog.BaseFragment;
import app.db.ServerStore;
import app.http.Server;
import app.log.ErrorLogger;

public class ManageServersFragment extends BaseFragment implements
        DialogInterface.OnDismissListener {

    public static final int DEFAULT_INDEX = 0;

    public ListView serverList;
    public ServerListAdapter adapter;
    public ServerStore store;
    /**
     * Non-null while the contextual bar is shown, which blocks a second long press;
     * onDestroyActionMode resets it to null.
     */
    public ActionMode actionMode;
    /**
     * The long-pressed row, whose tag is the Server that the edit and delete actions work on.
     */
    public View selectedView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Taken in onCreate so that it is set before onCreateView's first refreshServerList reads
        // from it.
        store = App.instance.serverStore;
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_manage_servers, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_servers, container, false);
        serverList = view.findViewById(android.R.id.list);
        // Starts with an empty list; refreshServerList replaces items with the stored servers.
        // Passing true lets rows show username and access group as ServerListAdapter decides.
        adapter = new ServerListAdapter(getActivity(), new ArrayList<Server>(), true);
        serverList.setAdapter(adapter);

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Connect to the selected server
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while the activity is not alive, because getActivity is cast and
                // used right away.
                if (isActivityAlive()) {
                    CDSLauncher cdsLauncher = (CDSLauncher) getActivity();
                    Server server = (Server) view.getTag();
                    // ConnectFragment is added by tag without a container, on top of this screen
                    // rather than replacing it.
                    ConnectFragment connectFragment = ConnectFragment.newInstance(server);
                    cdsLauncher.getSupportFragmentManager().beginTransaction()
                            .add(connectFragment, "ConnectFragment").commit();
                }
            }
        });

        serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // only show action mode if one is not already displayed
                if (actionMode != null) {
                    return false;
                }

                // The returned mode is kept so later long presses are refused until
                // onDestroyActionMode clears it.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);

                view.setSelected(true);
                // Only a CheckableLinearLayout row gets a checked state; other views are only
                // marked selected.
                if (view instanceof CheckableLinearLayout) {
                    ((CheckableLinearLayout) view).setChecked(true);
                }
                selectedView = view;

                // indicate that the long click is handled
                return true;
            }
        });

        View emptyArrayLayout = view.findViewById(android.R.id.empty);
        serverList.setEmptyView(emptyArrayLayout);
        // Called after serverList is assigned, so the list fills as soon as the view exists when
        // the activity is alive.
        refreshServerList();

        Button findServerButton = emptyArrayLayout.findViewById(R.id.button);
        findServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CDSLauncher launcher = (CDSLauncher) getActivity();
                launcher.startActivity(new Intent(launcher, AddServerActivity.class));
            }
        });

        TextView textView = emptyArrayLayout.findViewById(R.id.text);
        // The edition name fills two placeholders in the message.
        textView.setText(getString(R.string.info_no_servers_setup, getString(R.string.server_edition),
                getString(R.string.server_edition)));
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // With no activity, every item is reported as handled without acting.
        if (isActivityGone()) {
            return true;
        }
        if (item.getItemId() == R.id.menu_item_add) {
            CDSLauncher launcher = (CDSLauncher) getActivity();
            launcher.startActivity(new Intent(launcher, AddServerActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_item_help) {
            getActivity().startActivity(new Intent(getActivity(), SetupHelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshServerList();
    }

    /**
     * One callback instance serves every action mode; it works on the enclosing fragment's
     * selectedView and store.
     */
    public ServerActionCallback actionCallback = new ServerActionCallback();

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Refresh the list when a dialog is dismissed
        refreshServerList();
    }


    /**
     * Does nothing before the view exists or when the activity is gone. Otherwise it loads all
     * servers from the store, assigns that list to adapter.items and notifies, so rows show the
     * database state.
     */
    public final void refreshServerList() {
        if (isActivityAlive() && serverList != null) {
            ArrayList<Server> servers = store.getAllServers();
            adapter.items = servers;
            adapter.notifyDataSetChanged();
        }
    }

    public class ServerActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu_manage_server, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu inflated in onCreateActionMode
            // was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No row is selected, so the action is not handled.
            if (selectedView == null) {
                return false;
            }

            // The server is read before mode.finish(), because ending the mode runs
            // onDestroyActionMode, which sets selectedView to null.
            Server server = (Server) selectedView.getTag();

            int itemId = item.getItemId();
            if (itemId == R.id.menu_item_edit) {
                mode.finish();
                Intent editIntent = new Intent(getActivity(),
                        AddServerActivity.class);
                // Editing reuses AddServerActivity, with the server's serverId passed under the
                // "id" extra.
                editIntent.putExtra("id", server.serverId);
                getActivity().startActivity(editIntent);
                return true;
            } else if (itemId == R.id.menu_item_delete) {
                mode.finish();
                try {
                    // Deletion runs on the UI thread. An SQLiteException is only logged, and the
                    // cache removal and refresh still happen.
                    store.db.delete("servers", "_id = ?", new String[]{Long.toString(server.serverId)});
                    // When the server has a database id, it is recorded as old, stamped with the
                    // current time.
                    if (server.databaseId != null) {
                        ServerStore.recordOldDatabaseId(store.db, server.databaseId, new Date());
                    }
                } catch (SQLiteException e) {
                    ErrorLogger.logException(e);
                }
                (new Thread(new ServerRemovalTask(server))).start();
                // The cache removal just started on its own thread may still be running when
                // the list reloads from the database.
                refreshServerList();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks the row and clears both fields, so the next long press can start a new
            // action mode.
            if (selectedView instanceof CheckableLinearLayout) {
                ((CheckableLinearLayout) selectedView).setChecked(false);
            }
            selectedView = null;
            actionMode = null;
        }

    }
}
