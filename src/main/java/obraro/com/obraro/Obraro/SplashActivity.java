/*
 * Launch screen that routes the user based on stored credentials and connectivity. With both a
 * user and a password saved and a network available, it records any deep-link parameter and starts
 * ValidateMail. Offline, it opens LoginActivity with NoHayInternet after one second. With no
 * credentials, it opens plain LoginActivity after the same delay. Visibility is tracked for
 * IValidate and mirrored into SingletonObraro while resumed.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements IValidate{
	
	Context context;

	/**
	 * Filled from the first two saved values only on the online path, then passed to ValidateMail.
	 */
	String sUser = null, sPassword = null;
	
	/**
	 * Kept so onDestroy can cancel whichever delayed transition was scheduled.
	 */
	Timer timer;

	Activity activity;

	/**
	 * Reported through IValidate. It is set in nextScreen and onResume and cleared in onPause.
	 */
	private boolean IsVisible = false;
	@Override
	public boolean IsVisible() {
		return IsVisible;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// evita abrir una segunda instancia al relanzar desde el launcher
		if (!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			finish();
			return;
		}


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

	    context = getApplicationContext();

		// Reference used later by the migration below and by ValidateMail.
		activity = this;
		MyFirebaseMessagingService.MyGetToken(this,"","");

		// Migration runs before nextScreen so that loadPreferences reads preferences in their
		// migrated form.
		SecurePrefs.migratePreferences(activity);
	    nextScreen();
	}

	public void nextScreen() {

		String[] values = SecurePrefs.loadPreferences();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();


		// No active network at all counts as offline.
		boolean isConnected = activeNetworkInfo != null &&
				activeNetworkInfo.isConnected();

		IsVisible = true;

		// Both the user and the password must be non-null and non-empty. Otherwise the login
		// screen opens after the delay.
		if (values.length >= 2 && values[0] != null && values[1] != null && !values[0].isEmpty() && !values[1].isEmpty()) {

			if (!isConnected){


				TimerTask timerClose = new TimerTask() {
					@Override
					public void run() {

						// Clears any deep link, so the offline path never opens one.
						SingletonObraro.getInstance().urlToOpen = "";

						// nos vamos al activity de login
						Intent it = new Intent(SplashActivity.this, LoginActivity.class);
						it.putExtra(LoginActivity.CONST_CONTROL, LoginActivity.Control.NoHayInternet);
						startActivity(it);
						finish();

					}

				};

				timer = new Timer();
				// The task runs on the Timer's own thread one second later, not on the main
				// thread.
				timer.schedule(timerClose, 1000);

				return;
			}

			sUser = values[0];

			sPassword = values[1];

			Intent it = getIntent();
			if (it !=null){
				SingletonObraro.getInstance().urlToOpen = "";

				// enlace profundo: se guarda lo que sigue a "param1="
				Uri data = it.getData();
				String scheme = it.getScheme();
				if (scheme!=null && scheme.equals("ballenoilapp") && data!=null){
					String sdata = data.toString();
					if (sdata.contains("param1")){
						// Everything after the first "param1=" is kept. For a link ending in
						// ?param1=abc&x=1, parts[1] is "abc&x=1".
						String [] parts = sdata.split("param1=");
						if (parts.length>1){
							SingletonObraro.getInstance().urlToOpen = parts[1];
						}
					}
				}
			}

			try {
				// Runs on the shared thread pool, so validation does not wait behind other
				// AsyncTasks.
				new ValidateMail(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sUser, sPassword);
			}catch (Exception ex){
			}


		} else {

			TimerTask tt = new TimerTask() {
				@Override
				public void run() {

					// nos vamos al LoginActivity
					Intent it = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(it);
					finish();
				}
			};
			
			timer = new Timer();
			timer.schedule(tt, 1000);
			
			
		}

	    
	}

	@Override
	public void onResume() {
		super.onResume();

		IsVisible = true;

		SingletonObraro.getInstance().isAppAlive = true;
		// Holds this activity only while it is resumed, and onPause clears it again.
		SingletonObraro.getInstance().activityAlive = this;

	}

	@Override
	public void onPause() {
		super.onPause();
		IsVisible = false;

		SingletonObraro.getInstance().isAppAlive = false;
		SingletonObraro.getInstance().activityAlive = null;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash the user has left opens no login screen, and its timer's thread ends.
		if (timer != null) timer.cancel();
	}

	@Override
	public boolean IsSplash() {
		// Always true, which marks this activity as the splash screen to IValidate users.
		return true;
	}

}
