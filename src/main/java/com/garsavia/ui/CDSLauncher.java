/*
 * Starts the app: it either forwards to the browse screen when the user is logged in or a saved
 * session is still valid, or shows the server management screen. onCreate reads the last server's
 * session state, schedules a periodic image-cache cleanup, and asks for storage permission when it
 * is missing. Both permission outcomes, including the rationale dialog's callbacks, lead back to
 * launchIfAuthorized, which opens the browse screen and finishes this activity.
 */
package com.garsavia.ui;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.browse.dialog.BaseThemedActivity;
import app.server.ui.ManageServersFragment;
import app.http.Server;
import app.util3.AppUtils;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.cache.ImageCacheCleanupWorker;

import java.util.concurrent.TimeUnit;

public class CDSLauncher extends BaseThemedActivity implements PermissionRationaleDialog.PermissionRationaleCallback, DialogInterface.OnDismissListener {
	/**
	 * Computed once in onCreate from the last connected server and read later by
	 * launchIfAuthorized.
	 */
	public boolean sessionValid = false;

	@Override
	public final void onPermissionGranted(final String permission)
	{
		switch (permission)
		{
			case "android.permission.WRITE_EXTERNAL_STORAGE":
				// Agreeing in the rationale dialog asks again with request code 1, so the answer
				// returns through onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
				break;
		}
	}

	@Override
	public final void onPermissionDenied(final String permission)
	{
		switch (permission)
		{
			case "android.permission.WRITE_EXTERNAL_STORAGE":
				// Refusing in the rationale dialog continues without storage access.
				launchIfAuthorized();
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		setupActivity(savedInstanceState, R.layout.activity_launcher, false);

		Server server = App.instance.serverStore.getLastConnectedServer();
		sessionValid = server != null && server.hasValidSession();

		// Schedule a periodic cleanup of the image cache.
		if (savedInstanceState == null)
		{
			// The cleanup runs every 72 hours, only while charging. KEEP leaves any existing
			// schedule with the same name unchanged.
			Constraints constraints = new Constraints.Builder().setRequiresCharging(true).build();

			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ImageCacheCleanupWorker.class, 72L, TimeUnit.HOURS).setConstraints(constraints).build();
			WorkManager.getInstance().enqueueUniquePeriodicWork("ImageCacheCleanupWorker", ExistingPeriodicWorkPolicy.KEEP, request);
		}

		boolean hasAccess = AppUtils.hasStoragePermission(this);

		if (hasAccess)
		{
			// When access is granted and launch succeeds, the activity is already finishing, so no
			// fragment is added.
			if (launchIfAuthorized())
			{
				return;
			}
		}
		// Permission is requested only on a first creation and never after a LOGOUT start.
		if (!hasAccess &&
			savedInstanceState == null &&
			!"com.garsavia.ui.CDSLauncher.LOGOUT".equals(getIntent().getAction())) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
		}

		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragmentContent, new ManageServersFragment(), "ManageServersFragment");
			fragmentTransaction.commit();
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launcher, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public final void onDismiss(final DialogInterface dialog) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A dismissed dialog is passed on to the content fragment when it listens for dismissals.
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContent);
			if (fragment != null && fragment instanceof DialogInterface.OnDismissListener) {
				((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
			}
		}
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// On denial, or a request interrupted with no results, the rationale dialog appears
				// when the system says to show one. Otherwise the app continues without access.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchIfAuthorized();
				}
				else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
						Bundle arguments = new Bundle();
						arguments.putString("permission", "android.permission.WRITE_EXTERNAL_STORAGE");
						Fragment dialog = new PermissionRationaleDialog();
						dialog.setArguments(arguments);
						getSupportFragmentManager().beginTransaction().add(dialog, "PermissionRationalDialogFragment").commitAllowingStateLoss();
					}
					else {
						launchIfAuthorized();
					}
				}
				break;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public final boolean launchIfAuthorized() {
		// isLoggedIn is enough on its own. A valid saved session counts only when the activity was
		// not started with the LOGOUT action.
		if (App.instance.isLoggedIn() || (!"com.garsavia.ui.CDSLauncher.LOGOUT".equals(getIntent().getAction()) && sessionValid)) {
			AppUtils.updateAppFlag(App.instance);
			AppUtils.openBrowseAndFinish(this);
			return true;
		}
		else  {
			return false;
		}
	}
}
