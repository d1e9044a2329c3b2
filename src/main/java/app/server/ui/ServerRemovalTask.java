package app.server.ui;

import com.garsavia.App;

import app.http.Server;

/**
 * Removes the server's currentVersion from the app-wide registry. It runs on a separate thread
 * after the database delete.
 */
public final class ServerRemovalTask implements Runnable {

        public final Server server;

        public ServerRemovalTask(Server server) {
            this.server = server;
        }

        @Override
        public void run() {
            App.instance.getServerRegistry().removeServer(server.currentVersion);
        }
    }
