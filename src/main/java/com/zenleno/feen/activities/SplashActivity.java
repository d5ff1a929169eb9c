package com.zenleno.feen.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.zenleno.feen.R;
import com.zenleno.feen.tools.ConnectionManager;
import com.zenleno.feen.tools.LanguageManager;

/**
 * Splash that waits for a connection check and a minimum display time before opening MainActivity.
 */
public class SplashActivity extends Activity {

	protected volatile boolean _active = true;
	/**
	 * Counted in 100 ms sleeps, so 1000 means ten steps.
	 */
	protected int _splashTime = 1000; // time to display the splash screen in ms
	private TextView loadingTextView;
	public volatile boolean release = false;
	public boolean offlineMode = false;
	public volatile boolean closed = false;
	private Thread mainThread;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		LanguageManager.setAppLanguage(getApplicationContext());
		loadingTextView = findViewById(R.id.splash_loading_textView);
		// thread for displaying the SplashScreen
		mainThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// The loop keeps waiting while the check has not passed. After it passes, the
					// loop waits for the rest of the 1000 ms unless a touch cleared _active.
					// Example: the check passes at 300 ms with no touch, so the loop exits at 1000
					// ms. With a touch at 200 ms, it exits on the next step after the check
					// passes.
					while (!release||(_active && (waited < _splashTime))) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// interrupted in onDestroy, after onStop set closed
				} finally {
					// closed is set in onStop, so a splash that has already left the screen does
					// not launch MainActivity; onRestart launches it if this thread has ended.
					if(!closed)
						// start the app
						startActivity(MainActivity.class);
				}
			}
		};

		mainThread.start();
		checkConnection(false);
	}

	private void startActivity(Class activityClass) {
		Intent intent = new Intent(SplashActivity.this,activityClass);
		// finish() keeps the splash out of the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		SplashActivity.this.finish();
	}

	/**
	 * close=true is used after returning from settings. The thread still waits for release, which
	 * is not set then, so MainActivity must be started here.
	 */
	private void checkConnection(final boolean close) {
		loadingTextView.setText(getString(R.string.msg_checking_connection));
		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				return ConnectionManager.isOnline(SplashActivity.this);
			}
			
			@Override
			protected void onPostExecute(Boolean online) {
				if(!online){
					try {
						new AlertDialog.Builder(SplashActivity.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(getString(R.string.msg_no_internet))
						.setPositiveButton(getString(R.string.button_settings), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_SETTINGS);
								// Request code 11 is what onActivityResult matches to re-check.
								startActivityForResult(intent, 11);
							}
						})
						.setNegativeButton(getString(R.string.button_skip), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loadingTextView.setText(getString(R.string.msg_loading));
								dialog.dismiss();
								startActivity(MainActivity.class);
							}
						})
						.show();
					} catch (Exception e) {}
				} else {
					loadingTextView.setText(getString(R.string.msg_loading));
					if(close)
						startActivity(MainActivity.class);
					else
						release = true;
				}
			}
		}.execute();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// A touch only ends the timed wait. It never skips the connection check.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored. Any return from settings triggers a fresh check.
		if(requestCode==11) {
			checkConnection(true);
		}
	}

	@Override
	protected void onStop() {
		closed = true;
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		closed = false;
		if (!mainThread.isAlive())
			startActivity(MainActivity.class);
	}

	@Override
	protected void onDestroy() {
		mainThread.interrupt();
		super.onDestroy();
	}
}
