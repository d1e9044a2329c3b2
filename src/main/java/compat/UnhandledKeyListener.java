/*
 * Adapts an AndroidX compat unhandled-key listener to the platform View interface, which exists
 * from API 28. Each event goes straight to the compat listener, and its return value, true meaning
 * consumed, is passed back unchanged.
 */
package compat;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

public final class UnhandledKeyListener implements View.OnUnhandledKeyEventListener {
   public final ViewCompat.OnUnhandledKeyEventListenerCompat compatListener;

   public UnhandledKeyListener(ViewCompat.OnUnhandledKeyEventListenerCompat compatListener) {
      this.compatListener = compatListener;
   }

   public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
      return this.compatListener.onUnhandledKeyEvent(view, event);
   }
}
