/*
 * Runs the login screen: email and password login, Google sign-in that opens the registration
 * fragment, a password-reminder dialog, and a panel with fuel prices and distance for the first
 * station near the device. At creation it starts a background load of the shared station list into
 * SingletonObraro, wires every button, asks for location permission and shows any error passed in
 * the launching intent. Location fixes reach ChangeLocation, which reads the station list from the
 * singleton, so the panel stays hidden until both a fix and stations exist. The IsVisible flag and
 * the singleton's activity fields follow onResume and onPause, and the reminder task checks
 * IsVisible before showing dialogs.
 */
package obraro.com.obraro.Obraro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.GasStationController;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.User;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself to ValidateMail as the IValidate and to GetLocation, which makes it the target of
 * ChangeLocation.
 */
public class LoginActivity extends FragmentActivity implements IValidate, MainFragment.OnFragmentInteractionListener,ILocation {

    /**
     * Intent extra key under which a caller passes a Control value; onCreate reads it and shows
     * the matching error dialog.
     */
    public static final String CONST_CONTROL = "control";

    /**
     * Reasons a caller can give when reopening this screen; each maps to one error message in
     * onCreate's switch.
     */
    public enum Control {
        NoHayInternet,
        NoHayConexionServidor,
        LoginIncorrect
    }

    private EditText txtUser, txtPassword;
    private TextView btnLogin, btnRegistrarseGratis, btnYaTengoUsuario,
            txt_sin_plomo_menu,
            txt_diesel_menu,
            txt_go_to_map_menu,
            txtNomGasolinera,
            txt_gasolina_plus_menu,txt_diesel_plus_menu;

    private ScrollView viewLogin;
    private RelativeLayout rlPrincipal,frame_diesel_menu_plus, frame_gasolina_plus_menu;
    private FrameLayout frame_transparencia, recordarContraseña;
    private View frame_location;
    private GetLocation gLocation;
    private Typeface type;
    private ImageView close_image,info_button,dieselNoPlus;
    private LoginActivity activity;
    /**
     * Upper alpha bound for the white overlay, roughly half opaque on the 0 to 255 scale.
     */
    private static final int transp_max = 127;

    private int screenWidth;

    /**
     * True between onResume and onPause; RecordarPasswordTask reads it so no dialog is shown while
     * the screen is paused.
     */
    private boolean IsVisible = false;

    @Override
    public boolean IsVisible() {
        return this.IsVisible;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request code is handled; its result intent is turned into an
        // account task for handleSignInResult.
        if( requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The registration form and its pages are built by their factories, so a recreated login
        // screen starts afresh instead of restoring them (the form's fields would show twice).
        super.onCreate(null);

        // This font is applied to the buttons and to every label of the station panel.
        type = Typeface.createFromAsset(getAssets(), "MuseoSans_700.otf");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        // Starts loading stations on the thread pool before the layout exists; if ChangeLocation
        // runs before the load ends it finds no stations and hides the panel.
        new taskGetGasStationList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        activity = this;
        setContentView(R.layout.layout_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final LinearLayout frame_go_to_map=(LinearLayout)findViewById(R.id.frame_go_to_map);

        frame_go_to_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a fix the tap does nothing; Lastlocation is static and setLocation
                // clears it when the provider is off.
                if (GetLocation.Lastlocation!=null) {
                    ArrayList<GasStation> lista = SingletonObraro.getInstance().getGasStationOrderByCoordinates(GetLocation.Lastlocation);
                    if (lista != null && lista.size() > 0) {
                        GasStation gs=lista.get(0);
                        // Builds a directions URL from the current fix (saddr) to the first
                        // station of the ordered list (daddr), each coordinate written with a dot
                        // as decimal separator.
                        String url = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                                ("" + GetLocation.Lastlocation.getLatitude()).replace(",","."),
                                ("" + GetLocation.Lastlocation.getLongitude()).replace(",","."),
                                ("" + gs.latitude).replace(",","."),
                                ("" + gs.longitude).replace(",",".")

                        );

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Pinning the component opens the directions in the Maps app itself
                        // instead of letting the system choose a handler.
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(mapIntent);

                    }
                }

            }
        });


        Utils.Escriure("GPS--++  Volem detectar la localització login");
        frame_location=(View)findViewById(R.id.frame_location);

        txt_sin_plomo_menu=(TextView)findViewById(R.id.txt_sin_plomo_menu);
        txt_diesel_menu=(TextView)findViewById(R.id.txt_diesel_menu);
        txt_go_to_map_menu=(TextView)findViewById(R.id.txt_go_to_map_menu);
        txt_gasolina_plus_menu=(TextView)findViewById(R.id.txt_gasolina_plus_menu);
        txtNomGasolinera=(TextView)findViewById(R.id.txtNomGasolinera);
        // Hidden until ChangeLocation finds a station; INVISIBLE keeps the panel's space in the
        // layout, while the two plus rows use GONE and collapse.
        frame_location.setVisibility(View.INVISIBLE);
        frame_diesel_menu_plus=(RelativeLayout) findViewById(R.id.frame_diesel_menu_plus);
        frame_diesel_menu_plus.setVisibility(View.GONE);
        frame_gasolina_plus_menu=(RelativeLayout) findViewById(R.id.frame_gasolina_plus_menu);
        frame_gasolina_plus_menu.setVisibility(View.GONE);
        dieselNoPlus=(ImageView)findViewById(R.id.diesel_no_plus);
        txt_diesel_plus_menu=(TextView)findViewById(R.id.txt_diesel_plus_menu);


        // Location starts only if fine or coarse permission is already granted; otherwise fine
        // location is requested with code 1, unless the system says a rationale should be shown,
        // in which case nothing is requested and the panel stays hidden.
        if (ContextCompat.checkSelfPermission(ObraroAplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)  {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        else{
                setLocation();
        }

        btnLogin = (TextView) findViewById(R.id.btnLogin);
        btnLogin.setTypeface(type);

        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        recordarContraseña = (FrameLayout) findViewById(R.id.recordarContraseña);

        btnRegistrarseGratis = (TextView) findViewById(R.id.btnRegistrarseGratis);
        btnRegistrarseGratis.setTypeface(type);

        viewLogin = (ScrollView) findViewById(R.id.viewLogin);

        btnYaTengoUsuario = (TextView) findViewById(R.id.btnYaTengoUsuario);
        btnYaTengoUsuario.setTypeface(type);

        rlPrincipal = (RelativeLayout) findViewById(R.id.rlPrincipal);

        // Swallows clicks so the views behind the overlay are not reachable
        frame_transparencia = (FrameLayout) findViewById(R.id.frame_transparencia);
        frame_transparencia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        close_image = (ImageView) findViewById(R.id.close_image);
        info_button = (ImageView) findViewById(R.id.info_button);
        // Opens the login panel over the screen while the overlay fades in.
        btnYaTengoUsuario.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MostrarLogin();

            }
        });

        close_image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CloseLogin();

            }
        });

        // info button logic on click.
        info_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gasolinera.example/index.php/como-app"));
                startActivity(browserIntent);

            }
        });


        // The reminder needs connectivity up front; offline, only the connection error dialog
        // appears.
        recordarContraseña.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(activity)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();

                    View mView = inflater.inflate(R.layout.edit_text_in_password, null);

                    final EditText edit = (EditText) mView.findViewById(R.id.edit);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The first stored value is used as the username; it is applied only when at
                    // least two values come back and the first is non-empty.
                    String[] auth_values = SecurePrefs.loadPreferences();

                    if (auth_values.length >= 2) {
                        if (auth_values[0] != null && !auth_values[0].equalsIgnoreCase("")) {
                            edit.setText(auth_values[0]);
                        }
                    }

                    // Adding buttons

                    builder.setView(mView);

                    builder.setPositiveButton(
                            getString(R.string.confirmar),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {



                                    String mail = edit.getText().toString();

                                    // The address is sent as typed, even if empty;
                                    // RecordarPasswordTask checks connectivity again before
                                    // sending.
                                    new RecordarPasswordTask(mail).execute();

                                }
                            });

                    builder.setNegativeButton(
                            getString(R.string.cancelar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setMessage(getString(R.string.envioPasswordTitle));
                    alertDialog.show();

                } else {
                    Utils.mostrarOneButton(activity,
                            activity.getString(R.string.error),
                            activity.getString(R.string.errorConexion));

                }

            }
        });

        btnRegistrarseGratis.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nulls for name, email and token open an empty registration form, whereas Google
                // sign-in passes its account fields.
                AltaUsuari(null,null,null);

            }
        });

        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each value stays null when its field is empty, which leads to the
                // incomplete-fields dialog below.
                String email = null;
                String password = null;

                if (txtUser.getText() != null && !txtUser.getText().toString().equals("")) {
                    email = txtUser.getText().toString().trim();
                }
                if (txtPassword.getText() != null && !txtPassword.getText().toString().equals("")) {
                    // Only the MD5 hash of the trimmed password is passed on; the plain text never
                    // leaves this method.
                    password = Utils.md5(txtPassword.getText().toString().trim());
                }

                if (email == null || password == null) {

                    Utils.mostrarOneButton(activity,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.errorCamposIncompletos));
                } else {
                    try {
                        // Runs on the thread pool instead of the serial default executor, so the
                        // check does not wait behind the station load started in onCreate; email
                        // and hash are its two parameters.
                        new ValidateMail(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
                    } catch (Exception ex) {

                    }
                }

            }
        });

        // A caller can reopen this screen with a Control value to explain why, for example
        // LoginIncorrect shows the wrong user or password message.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null  && bundle.get(CONST_CONTROL) != null) {
            Control control = (Control) bundle.get(CONST_CONTROL);

            switch (control) {
                case NoHayConexionServidor:
                    Utils.mostrarOneButton(activity,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.vuelvaIntentar));
                    break;
                case NoHayInternet:
                    Utils.mostrarOneButton(activity,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.errorConexion));
                    break;
                case LoginIncorrect:
                    Utils.mostrarOneButton(activity,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.errorUsuarioPassword));
                    break;
                default:break;
            }

        }
        // Keeps the keyboard hidden at start even though the username field may be prefilled
        // below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        ObraroAplication.trackScreen("Login",this);

        // Prefills the username from saved preferences under the same rule as the reminder dialog.
        String[] auth_values = SecurePrefs.loadPreferences();

        if (auth_values.length >= 2) {
            if (auth_values[0] != null && !auth_values[0].equalsIgnoreCase("")) {
                txtUser.setText(auth_values[0]);
            }
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        SignInButton btnSignIn = (com.google.android.gms.common.SignInButton) findViewById(R.id.sign_in_button);
        ((TextView) btnSignIn.getChildAt(0)).setText(getString(R.string.registroGoogle));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();

            }
        });

    }

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult matches to route the sign-in result here.
     */
    private static final int RC_SIGN_IN = 77;
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which leads to
            // the retry dialog.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Missing account fields become empty strings, so this path always hands non-null
            // values to the form.
            String mail = "";
            String nom = "";
            String token = "";

            if (account.getEmail()!=null && !account.getEmail().equals("")){
                mail = account.getEmail();
            }
            if (account.getDisplayName()!=null && !account.getDisplayName().equals("")){
                nom = account.getDisplayName();
            }
            if (account.getId()!=null && !account.getId().equals("")){
                // The account ID is what gets passed on as the token.
                token = account.getId();
            }

            // Signed in successfully, open the registration form with the account data.
            AltaUsuari(nom, mail, token);
        } catch (ApiException e) {
            Utils.mostrarOneButton(this,
                    getString(R.string.error),
                    getString(R.string.vuelvaIntentar));
        }
    }

    private void setLocation() {
        // GetLocation receives this activity; ChangeLocation is then called with the static
        // Lastlocation so a stored fix fills the panel without waiting for a new one.
        gLocation=new GetLocation(this,this);
        ChangeLocation(GetLocation.Lastlocation);

        // With the provider off the static fix is cleared, so the map button does nothing, and the
        // user is warned.
        if (!gLocation.ProviderEnabled()) {
            GetLocation.Lastlocation=null;
            frame_location.setVisibility(View.INVISIBLE);
            Utils.mostrarOneButton(this,
                    getString(R.string.aviso),
                    getString(R.string.errorGPS));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; granting the fine location permission requested in
        // onCreate starts location.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            setLocation();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    public void SetVisibility_MenuRepostajeProfesional(boolean isVisible) {
    }

    /**
     * These interface callbacks are answered here with no action, zero or false.
     */
    @Override
    public void TransaccioFragment(Fragment objetoEnviado) {


    }

    @Override
    public void DesencuarFragment(Boolean btn_holder) {
    }

    @Override
    public int ActionBarHeight() {
        return 0;
    }

    @Override
    public int screenWidth() {
        return 0;
    }

    @Override
    public int screenHeight() {
        return 0;
    }

    @Override
    public boolean IsSplash() {
        return false;
    }

    @Override
    public void Custom_ActionBar(int actionBarId, String sTitle, int options) {

    }

    /**
     * Casts whatever system service is named to LocationManager, so it only works when called with
     * the location service name.
     */
    @Override
    public LocationManager MygetSystemService(String location_service) {
        return (LocationManager) getSystemService(location_service);
    }

    /**
     * Shows the first station from the singleton's coordinate ordering for the given fix; a null
     * fix or an empty or missing station list hides the panel.
     */
    @Override
    public void ChangeLocation(Location location) {
        if (location!=null){

            ArrayList<GasStation> lista= SingletonObraro.getInstance().getGasStationOrderByCoordinates(location);
            if (lista!=null && lista.size()>0){
                GasStation gs=lista.get(0);
                // Prices use three decimals and any locale comma becomes a dot, so 1.4567 is shown
                // as "1.457 €/L".
                String sinPlomo=String.format("%.3f €/L",gs.sinPlomoPrice).replace(",",".");
                String diesel=String.format("%.3f €/L",gs.gasoilPrice).replace(",",".");
                txt_sin_plomo_menu.setText(sinPlomo);
                txt_diesel_menu.setText(diesel);
                Location l=new Location("");
                l.setLatitude(gs.latitude);
                l.setLongitude(gs.longitude);
                // distanceTo gives metres; dividing by 1000 and formatting with two decimals turns
                // 2345.6 m into "2.35 Km".
                String distancia=String.format("%.2f Km",(location.distanceTo(l))/1000f).replace(",",".");
                txt_go_to_map_menu.setText(distancia);
                txtNomGasolinera.setText(gs.name);
                txt_sin_plomo_menu.setTypeface(type);
                txt_diesel_menu.setTypeface(type);
                txt_go_to_map_menu.setTypeface(type);
                txtNomGasolinera.setTypeface(type);
                txt_gasolina_plus_menu.setTypeface(type);
                frame_location.setVisibility(View.VISIBLE);

                //diesel plus
                if (gs.productoReal3> 0){
                    String diesel_plus=String.format("%.3f €/L",gs.productoReal3).replace(",",".");
                    txt_diesel_plus_menu.setText(diesel_plus);
                    dieselNoPlus.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus));
                    frame_diesel_menu_plus.setVisibility(View.VISIBLE);
                }else
                {
                    dieselNoPlus.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus));
                    frame_diesel_menu_plus.setVisibility(View.GONE);
                }
                //gasolina plus
                if (gs.productoReal8> 0){
                    String gasolina_plus=String.format("%.3f €/L",gs.productoReal8).replace(",",".");
                    txt_gasolina_plus_menu.setText(gasolina_plus);
                    frame_gasolina_plus_menu.setVisibility(View.VISIBLE);
                }else
                {
                    frame_gasolina_plus_menu.setVisibility(View.GONE);
                }


            }
            else{
                frame_location.setVisibility(View.INVISIBLE);
            }
        }
        else{
            frame_location.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The overlay is made visible before its fade starts from alpha 0, so it blocks taps on the
     * screen behind the panel from the first frame.
     */
    private void MostrarLogin() {
        viewLogin.setVisibility(View.VISIBLE);
        frame_transparencia.setVisibility(View.VISIBLE);
        TransparenciaFondoShow();
    }

    /**
     * The overlay stays visible until its fade-out reaches zero; TransparenciaFondoHide then
     * removes it.
     */
    private void CloseLogin() {
        viewLogin.setVisibility(View.GONE);
        TransparenciaFondoHide();
    }


    /**
     * Fades the overlay out in steps of 2 alpha every 2 ms, keeping the running value in the
     * view's tag: 127, 125 and so on down to 1, then -1 clamped to 0, 64 steps in all, after which
     * the overlay is hidden and the timer cancelled.
     */
    private void TransparenciaFondoHide() {

        final int delay = 0; // start immediately
        final int period = 2; // milliseconds between steps

        frame_transparencia.setTag(transp_max);

        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // As the TimerTask run on a seprate thread from UI thread we have
                // to call runOnUiThread to do work on UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Each step reads and writes the tag on the UI thread, so steps run one
                        // after another even though the timer ticks on its own thread.
                        int intTransparencia = (int) frame_transparencia.getTag();
                        intTransparencia -=2;
                        if (intTransparencia < 0) {
                            intTransparencia = 0;
                        }
                        frame_transparencia.setTag(intTransparencia);
                        frame_transparencia.setBackgroundColor(Color.argb(intTransparencia , 255, 255, 255));
                        if (intTransparencia <= 0) {
                            frame_transparencia.setVisibility(View.GONE);
                            timer.cancel();
                        }
                    }
                });
            }
        }, delay, period);
    }

    /**
     * Fades in from 0 by 2 per step; the value stays even, so it stops at 128, the first value not
     * below transp_max, after 64 steps.
     */
    private void TransparenciaFondoShow() {

        final int delay = 0; // start immediately
        final int period = 2; // milliseconds between steps

        frame_transparencia.setTag(0);

        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // As the TimerTask run on a seprate thread from UI thread we have
                // to call runOnUiThread to do work on UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        int intTransparencia = (int) frame_transparencia.getTag();
                        intTransparencia = intTransparencia + 2;
                        frame_transparencia.setTag(intTransparencia);
                        frame_transparencia.setBackgroundColor(Color.argb(intTransparencia , 255, 255, 255));
                        if (intTransparencia >= transp_max) {
                            timer.cancel();
                        }
                    }
                });
            }
        }, delay, period);
    }

    /**
     * Adds the registration fragment over the container with custom enter and pop-exit animations;
     * addToBackStack lets Back remove it again.
     */
    private void AltaUsuari(String nombre, String email, String token) {
        Fragment newFragment = AltaUsuario.newInstance(nombre, email, token);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .setCustomAnimations(R.anim.anim_dialog_in, 0, 0, R.anim.anim_dialog_out)
                .add(R.id.container, newFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // GPS resumes only if setLocation has created gLocation, that is once permission was
        // granted; the singleton is told this activity is the current one.
        IsVisible = true;
        if (gLocation != null) {
            gLocation.StartGPS();
        }
        SingletonObraro.getInstance().isAppAlive = true;
        SingletonObraro.getInstance().activityAlive = this;
    }

    @Override
    public void onPause() {
        // IsVisible is cleared before the superclass call, and the singleton's current activity is
        // cleared so it does not point at a paused screen.
        IsVisible = false;
        super.onPause();
        if (gLocation != null) {
            gLocation.PararGPS();
        }
        SingletonObraro.getInstance().isAppAlive = false;
        SingletonObraro.getInstance().activityAlive = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the login panel when it is open
        if (keyCode == KeyEvent.KEYCODE_BACK && viewLogin.getVisibility() == View.VISIBLE) {
            CloseLogin();
            // Returning without calling super keeps Back from finishing the activity while the
            // panel is open.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Fills the singleton's station list in the background only when it is null or empty, so a
     * list already loaded is reused.
     */
    public class taskGetGasStationList extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... strings) {
            Utils.Escriure("GPS--++  doInBackground");
            if (SingletonObraro.getInstance().gasStationList==null ||
                    SingletonObraro.getInstance().gasStationList.size()==0){
                Utils.Escriure("GPS--++  doInBackground getGasStationList");
                GasStationController.getGasStationList();
                Utils.Escriure("GPS--++  doInBackground getGasStationList --> "+SingletonObraro.getInstance().gasStationList.size());
            }
            Utils.Escriure("GPS--++  doInBackground done");


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Sends a password reminder for one address and reports the outcome in a dialog if the screen
     * is still visible.
     */
    private class RecordarPasswordTask extends AsyncTask<Void, Integer, Void> {

        private String mail;
        private ResponseServices rs;
        private boolean bTeInternet;

        private RecordarPasswordTask(String mail) {
            this.mail = mail;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Connectivity is sampled on the UI thread before the request; doInBackground skips
            // the call when offline and onPostExecute reports it.
            bTeInternet = Connectivity.isConnected(activity);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (bTeInternet) {

                User u = new User();
                u.email = mail;
                // The request carries the email plus a fixed literal in the password field, not
                // anything the user typed.
                u.password = "rememberPassword";

                rs = UserController.rememberNewPassword(u);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // rs is set only when online, so the offline branch is checked first, before
            // rs.responseOK() is read.
            if (IsVisible) {


                if (!bTeInternet) {
                    Utils.mostrarOneButton(activity,
                            getString(R.string.error),
                            getString(R.string.errorConexion));
                } else if (rs.responseOK()) {
                    Utils.mostrarOneButton(activity,
                            "",
                            getString(R.string.passwordEnviado));
                } else {
                    Utils.mostrarOneButton(activity,
                            getString(R.string.error),
                            getString(R.string.vuelvaIntentar));

                }
            }

        }


    }

}
