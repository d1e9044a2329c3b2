package org.obnevik.upnp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garsavia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Retained {@code Fragment} that runs the UPnP {@code ControlPoint} device
 * discovery and keeps its state across Activity recreation.
 * 
 * The hosting {@code Activity}, or the {@code Fragment} set with
 * {@code setTargetFragment()}, must implement {@link ControlPointListener}.
 * The {@code Application} class must implement
 * {@link ControlPointExceptionHandler}.
 */
public class ControlPointFragment extends Fragment implements ControlPointListener {

    /**
     * Created in onCreate and destroyed in onDestroy. Because the instance is retained, it
     * survives Activity recreation.
     */
    public ControlPoint mControlPoint;
    private ControlPointListener mController;
    private ControlPointExceptionHandler mExceptionHandler;
    private boolean mStartSearchOnStart = true;
    /**
     * Every device reported so far. It is kept across Activity recreation and replayed to each
     * newly attached listener in onActivityCreated.
     */
    public final List<Device> mDevices = new ArrayList<Device>();

    /**
     * Use this factory method to create a new instance of this fragment.
     * 
     * @param autoSearch
     *            If true, then a search will be initiated when the
     *            {@code ControlPointFragment} is started.
     * @return A new instance of fragment ControlPointFragment.
     */
    public static ControlPointFragment newInstance(boolean autoSearch) {
        ControlPointFragment fragment = new ControlPointFragment();
        Bundle args = new Bundle();
        args.putBoolean("autoSearch", autoSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false only when no Wi-Fi or Ethernet link is active, after showing a toast. Returns
     * true even if a search is already running or there is no control point, and no new search
     * starts then.
     */
    public boolean asyncSearch() {
        if (!Utility.isWifiOrEthernetActive(getActivity())) {
            Toast.makeText(getActivity(), R.string.error_network_does_not_support_multicast,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mControlPoint != null && !mControlPoint.isSearching()) {
            // search() runs on its own thread, not the caller's. Its exceptions are logged and
            // passed to the Application's handler.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        mControlPoint.search();
                    } catch (Exception ex) {
                        Log.e("SSDP:FindServerSSDPFragment", "[asyncSearch]", ex);
                        if (mExceptionHandler != null) {
                            mExceptionHandler.onControlPointSearchException(ex);
                        }
                    }
                }
            }).start();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity hostingActivity = getActivity();

        // Set this Activity (or its proxy) as the ControlPointListener
        ControlPointListener proxy = null;
        if (hostingActivity instanceof ControlPointListener) {
            proxy = (ControlPointListener) hostingActivity;
        } else if (getTargetFragment() instanceof ControlPointListener) {
            proxy = (ControlPointListener) getTargetFragment();
        } else {
            throw new IllegalStateException("The hosting Activity or 'target' Fragment "
                    + "must implement ControlPointListener");
        }

        // Update the controller with original or saved state
        final ControlPointListener controller = proxy;

        // Captured now so the replay reports the search state as it was at attach time.
        final boolean isSearching = mControlPoint != null && mControlPoint.isSearching();

        // Replays the search state and every known device, so a recreated Activity shows the same
        // list as before.
        hostingActivity.runOnUiThread(new Runnable() {
            public void run() {
                controller.onSearchStateChanged(isSearching);
                for (Device device : mDevices) {
                    controller.onDeviceAdd(device);
                }
            }
        });

        // Register the controller so it knows a device was added
        mController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the control point and device list across configuration
        // changes.
        setRetainInstance(true);

        mControlPoint = new ControlPoint();
        // Arguments are expected from newInstance. If getArguments() returns null, this line
        // throws.
        mStartSearchOnStart = getArguments().getBoolean("autoSearch");

        // Ensure the Application is a proper ExceptionHandler
        if (getActivity().getApplicationContext() instanceof ControlPointExceptionHandler) {
            mExceptionHandler = (ControlPointExceptionHandler) getActivity().getApplicationContext();
        } else {
            throw new IllegalStateException("Application class must implement "
                    + "ControlPointExceptionHandler");
        }
        // The Application handler also receives exceptions raised inside the control point itself.
        mControlPoint.setExceptionHandler(mExceptionHandler);
    }

    @Override
    public void onDestroy() {
        if (mControlPoint != null) {
            mControlPoint.destroy();
            mControlPoint = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach stops forwarding to the old Activity. Devices keep
        // collecting in mDevices and are replayed on the next attach.
        mController = null;
        super.onDetach();
    }

    @Override
    public void onDeviceAdd(final Device device) {
        // Recorded before the listener check, so devices found while no listener is attached are
        // still replayed later.
        mDevices.add(device);

        if (mController == null) return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Rechecked on the UI thread because detach may have run after the task was
                    // posted.
                    if (mController != null) {
                        mController.onDeviceAdd(device);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceRemove(Device device) {
    }

    @Override
    public void onSearchStateChanged(final boolean searching) {
        if (mController == null) return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Rechecked on the UI thread because detach may have run after the task was
                    // posted.
                    if (mController != null) {
                        mController.onSearchStateChanged(searching);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register as a listener
        if (mControlPoint != null) {
            // Registration is paired with the unregister in onStop, so the fragment receives
            // callbacks only while started.
            mControlPoint.registerListener(this);
        }

        // Start initial search
        if (mStartSearchOnStart) {
            // Cleared before searching, so the automatic search runs on the first start only and
            // not after each stop and start.
            mStartSearchOnStart = false;
            asyncSearch();
        }
    }

    @Override
    public void onStop() {
        if (mControlPoint != null) {
            mControlPoint.unregisterListener();
        }
        super.onStop();
    }

}
