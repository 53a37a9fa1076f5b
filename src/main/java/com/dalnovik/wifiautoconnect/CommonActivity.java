/*
 * Base activity that stores the application context in a static field, tracks whether the screen
 * is rotated to a reversed orientation, and re-inflates the last layout when the configuration
 * changes. Subclasses set their layout through setContentView, which records the layout id and
 * then calls the initUI hook, so views are rebuilt there after every inflation. Busy state is
 * shown as a ProgressDialog below Honeycomb and as the title-bar spinner from Honeycomb on.
 */
package com.dalnovik.wifiautoconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

public class CommonActivity extends Activity {

	private ProgressDialog progressDialog;
	private boolean screenReverse;
	private int layoutResID;

	public static Context context;

	/**
	 * Recomputes the reverse flag, then inflates the stored layout again, which runs initUI once
	 * more; layoutResID must already have been set by an earlier setContentView call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//On change of orientation
		switch(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()){
		// Rotations 0 and 90 count as not reversed; 180 and 270 count as reversed only above
		// FROYO, so rotation 270 on API 8 still gives false.
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			screenReverse = false; break;
		default:
			screenReverse = false;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
				screenReverse = true;
			}
			break;
		}
		setContentView(layoutResID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reset on every onCreate; getContext returns null until the first activity has been
		// created.
		context = this.getApplicationContext();

		//Orientation at start.
		switch(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()){
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			screenReverse = false; break;
		default:
			screenReverse = false;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
				screenReverse = true;
			}
			break;
		}

		// Android requires window features before content is set, so subclasses must call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Kept so that onConfigurationChanged can inflate the same layout again.
		this.layoutResID=layoutResID;
		initUI();
	}

	public static Context getContext()
	{
		return context;
	}

	public void initUI() {
        //override this method
	}

	/**
	 * @return true if in reverse landscape mode; only detected in API level 9+
	 */
	public boolean isInvertedLandscape() {
		if (this.isLandscape())
			return (screenReverse);
		return false;
	}

	/**
	 * @return true if in reverse portrait mode
	 */
	public boolean isInvertedPortrait() {
		if (this.isPortrait())
			return (screenReverse);
		return false;
	}

	public boolean isLandscape() {
		return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public boolean isPortrait() {
		return !this.isLandscape();
	}

	protected void dismissProgressDialog()
	{
		// Below Honeycomb the dialog is dismissed and released; from Honeycomb on only the spinner
		// is hidden.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			if (progressDialog != null)
			{
				try
				{
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
				catch (IllegalArgumentException e)
				{
					Log.e("CommonActivity[dismissProgressDialog]: Illegal Argument Exception", e);
				}
			}
		}
		else
		{
			setProgressBarIndeterminateVisibility(false);
		}
	}

	protected void showProgressDialog(int resId)
	{
		showProgressDialog(getString(resId), 0);
	}

	protected void showProgressDialog(String message, int progressMax)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// If a dialog is already showing, it is kept and the new message and maximum are
			// ignored.
			if (progressDialog == null)
			{
				progressDialog = ProgressDialog.show(this, "", message, true);
				if (progressMax>0)
				{
					progressDialog.setMax(progressMax);
				}
			}
		}
		else
		{
			setProgressBarIndeterminateVisibility(true);
		}
	}

	protected void updateProgressDialog(int resId, int progress)
	{
		// Does nothing from Honeycomb on, or when no dialog is showing.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && progressDialog != null)
		{
			progressDialog.setMessage(getString(resId));
			progressDialog.setProgress(progress);
		}
	}
}
