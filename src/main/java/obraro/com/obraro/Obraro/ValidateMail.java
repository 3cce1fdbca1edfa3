package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.GasStationController;
import obraro.com.obraro.controller.UserController;

/**
 * Logs in with the user and the password hash: on success the credentials are stored and the menu
 * opens. From the splash a failure goes to the login screen with its Control value; on the login
 * screen it shows a dialog while the screen is visible (the no-connection one when offline, as nothing
 * is sent then).
 */
public class ValidateMail extends AsyncTask<String, Void, Integer> {

    private Activity activity;
    private boolean bSplash;
    private String mail, password;
    private boolean bTeInternet;

    public ValidateMail(Activity activity, boolean bSplash) {
        this.activity = activity;
        this.bSplash = bSplash;
    }

    @Override
    protected void onPreExecute() {
        bTeInternet = Connectivity.isConnected(activity);
    }

    @Override
    protected Integer doInBackground(String... credentials) {
        mail = credentials[0];
        password = credentials[1];
        if (!bTeInternet)
            return 0;
        int result = UserController.validateCredentials(mail, password);

        // The automatic log-in skips the login screen, which is where the stations are loaded.
        if (result == 200 && SingletonObraro.getInstance().gasStationList.size() == 0)
            GasStationController.getGasStationList();
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 200) {
            SecurePrefs.savePreferences(mail, password);
            activity.startActivity(new Intent(activity, PMenu.class));
            activity.finish();
        } else if (bSplash) {
            Intent it = new Intent(activity, LoginActivity.class);
            it.putExtra(LoginActivity.CONST_CONTROL, result == 402 ? LoginActivity.Control.LoginIncorrect : LoginActivity.Control.NoHayConexionServidor);
            activity.startActivity(it);
            activity.finish();
        } else if (((IValidate) activity).IsVisible()) {
            // 9998: the server has sent an e-mail to authorise this new device; 9999: the device is refused.
            int message = !bTeInternet ? R.string.errorConexion
                    : result == 402 ? R.string.errorUsuarioPassword
                    : result == 9998 ? R.string.emailSent
                    : result == 9999 ? R.string.errorToken : R.string.vuelvaIntentar;
            Utils.mostrarOneButton(activity, activity.getString(result == 9998 ? R.string.aviso : R.string.error), activity.getString(message));
        }
    }
}
