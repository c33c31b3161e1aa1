/*
 * Gates entry to StartActivity on runtime permissions. From Android M on, it checks every
 * permission in MULTI_PERMISSIONS and, if any is missing, requests them through PermissionHelper;
 * otherwise, and below M, it opens StartActivity after 500 ms. Permission results are handed to
 * the helper, which calls back into the OnPermissionCallback methods: onPermissionGranted opens
 * StartActivity at once, and onPermissionNeedExplanation shows a dialog whose Request button asks
 * again.
 */
package org.galrinor.apps.dclmlive;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import io.fabric.sdk.android.Fabric;

/**
 * @Description: Loading Screen
 */

public class SplashScreenActivity extends AppCompatActivity implements OnPermissionCallback {
	/**
	 * Requested in place of MULTI_PERMISSIONS only when isSingle is true.
	 */
	private static final String SINGLE_PERMISSION = Manifest.permission.INTERNET;
	private static final String[] MULTI_PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.VIBRATE,
			Manifest.permission.WAKE_LOCK
	};

	/**
	 * The declined subset of MULTI_PERMISSIONS, filled in onPermissionNeedExplanation.
	 */
	private String[] neededPermission;
	private PermissionHelper permissionHelper;
	private ClassUtils cls;
	/**
	 * One dialog shared by both getAlertDialog overloads; each call replaces its Request button
	 * and message.
	 */
	private AlertDialog explanationDialog;

	private boolean isSingle = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Fabric.with(this, new Crashlytics());
		cls = new ClassUtils(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionHelper = PermissionHelper.getInstance(this);
			if (!isPermGranted()) {
				// Returning here leaves the move to StartActivity to the permission callbacks.
				permissionHelper.setForceAccepting(false).request((isSingle) ? SINGLE_PERMISSION : MULTI_PERMISSIONS);
				return;
			} else {
				startMainAfterDelay(500);
			}
		} else startMainAfterDelay(500);
	}

	/** Opens StartActivity after the given delay in milliseconds. */
	public void startMainAfterDelay(long time) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Any exception while starting StartActivity is swallowed, leaving the splash
				// screen open.
				try {
					Intent nextIntent = new Intent(SplashScreenActivity.this, StartActivity.class);
					startActivity(nextIntent);
					finish();
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				} catch (Exception ignored) {
				}
			}
		}, time);
	}

	private boolean isPermGranted() {
		boolean granted = false;
		// The loop stops at the first missing permission, so the result is true only when every
		// listed permission is granted.
		for (String permission : MULTI_PERMISSIONS) {
			granted = permissionHelper.isPermissionGranted(permission);
			if (!granted) break;
		}
		return granted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the request code to the helper, which handles results from screens it opened.
		permissionHelper.onActivityForResult(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPermissionReallyDeclined(String permission) {

	}

	@Override
	public void onNoPermissionNeeded() {
	}

	/**
	 * Builds the explanation for several permissions, with the given message text inside the
	 * brackets.
	 */
	public AlertDialog getAlertDialog(final String[] permissions, String message) {
		if (explanationDialog == null) {
			explanationDialog = new AlertDialog.Builder(this)

					.setTitle("Permission Needs Explanation")
					.create();
		}

		explanationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Request", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				permissionHelper.requestAfterExplanation(permissions);
			}
		});
		explanationDialog.setMessage("Permissions need explanation (" + message + ")");
		return explanationDialog;
	}

	public AlertDialog getAlertDialog(final String permission) {
		if (explanationDialog == null) {
			explanationDialog = new AlertDialog.Builder(this)

					.setTitle("Permission Needs Explanation")
					.create();
		}

		explanationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Request", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				permissionHelper.requestAfterExplanation(permission);
			}
		});
		explanationDialog.setMessage("Permission need explanation (" + permission + ")");
		return explanationDialog;
	}

	@Override
	public void onPermissionPreGranted(String permission) {
	}

	@Override
	public void onPermissionGranted(String[] permissionName) {
		// Whatever names are granted, the method goes on to StartActivity.
		for (String perm : permissionName) {
			switch (perm) {
				case Manifest.permission.RECORD_AUDIO:
					break;
			}
		}
		try {
			Intent nextIntent = new Intent(SplashScreenActivity.this, StartActivity.class);
			startActivity(nextIntent);
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPermissionDeclined(String[] permissionName) {
	}

	@Override
	public void onPermissionNeedExplanation(String permissionName) {
		ClassUtils.showLogger("NeedExplanation" + "    Permission( " + permissionName + " ) needs Explanation");
		if (!isSingle) {
			// Declined permissions are listed one per line in the message, and the dialog is not
			// shown again while it is already open.
			neededPermission = PermissionHelper.declinedPermissions(this, MULTI_PERMISSIONS);
			StringBuilder permissionsBuilder = new StringBuilder(neededPermission.length);
			if (neededPermission.length > 0)
				for (String neededItem : neededPermission) {
					permissionsBuilder.append(neededItem);
					permissionsBuilder.append("\n");
				}
			AlertDialog alertDialog = getAlertDialog(neededPermission, permissionsBuilder.toString());
			if (!alertDialog.isShowing()) alertDialog.show();
		} else getAlertDialog(permissionName).show();
	}
}
