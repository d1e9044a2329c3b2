/*
 * Runnable that asks the repository's cdsClient to abort its in-flight requests, swallowing any
 * exception such as a null client.
 */
package app.cache;

import com.garsavia.App;

public final class CacheTask implements Runnable {
    public final App repository;

    public CacheTask(App repo) {
        this.repository = repo;
    }

    @Override
    public final void run() {
        try {
            this.repository.cdsClient.cancelRequests();
        } catch (Exception ignored) {
        }

    }
}
