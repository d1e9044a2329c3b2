package app.server.ui;

import com.garsavia.App;

import app.http.Server;

/**
 * Removes the cached responses of the server's database id. It runs on a separate thread
 * after the database delete.
 */
public final class ServerRemovalTask implements Runnable {

        public final Server server;

        public ServerRemovalTask(Server server) {
            this.server = server;
        }

        @Override
        public void run() {
            App.instance.responseCache.remove(server.databaseId);
        }
    }
