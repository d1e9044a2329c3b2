package app.util3;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto bus that always delivers posted events on the main thread.
 */
public final class MainThreadBus extends Bus {
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			mainHandler.post(() -> MainThreadBus.super.post(event));
		}
	}
}
