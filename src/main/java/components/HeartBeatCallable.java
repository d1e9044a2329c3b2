package components;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Runs one of two DefaultHeartBeatController operations, chosen by kind. Kind 0 selects e and any
 * other value selects c, so an unknown kind never raises an error.
 */
public final class HeartBeatCallable implements Callable {
    public final DefaultHeartBeatController controller;
    public final int kind;

    public HeartBeatCallable(DefaultHeartBeatController controller, int i) {
        this.kind = i;
        this.controller = controller;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException, JSONException {
        int i = this.kind;
        if (i == 0) {
            return DefaultHeartBeatController.e(this.controller);
        }
        return DefaultHeartBeatController.c(this.controller);
    }
}
