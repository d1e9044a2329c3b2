/*
 * Turns media button key presses and an EXIT broadcast into commands for AudioPlayerService, each
 * sent with startService so that the service handles it in onStartCommand. The service enables
 * this receiver in onCreate and disables it in onDestroy.
 */
package com.garsavia.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down of a press is handled, so one press sends one command.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            if (keyEvent.getRepeatCount() > 0)
                // ignore key repeats
                return;

            // Play, pause and play-pause keys all toggle, so a play key pressed while playing
            // pauses; other key codes are ignored.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    sendCommand(context, "com.garsavia.audioplayer.PLAY_PAUSE");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    sendCommand(context, "com.garsavia.audioplayer.STOP");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    sendCommand(context, "com.garsavia.audioplayer.PREVIOUS");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    sendCommand(context, "com.garsavia.audioplayer.NEXT");
                    break;
            }
        } else if ("com.garsavia.audioplayer.EXIT".equals(action)) {
            sendCommand(context, "com.garsavia.audioplayer.EXIT");
        }
    }

    /**
     * The intent names the service class, which makes it explicit; startService also starts the
     * service when it is not running.
     */
    public static void sendCommand(Context context, String command) {
        Intent i = new Intent(command, null, context, AudioPlayerService.class);
        context.startService(i);
    }
}
