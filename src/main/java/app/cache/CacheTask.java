package app.cache;

public final class CacheTask implements Runnable {
    public final ServerRepository repository;

    public CacheTask(ServerRepository repo) {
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
