/*
 * Runs the main menu screen: a grid of tiles, a custom action bar, a bottom-sheet menu and a panel
 * with fuel prices at the nearest station. Every tile and menu entry adds a screen on top of the
 * container with TransaccioFragment, and back handling removes screens again through
 * DesencuarFragment. Location permission leads to setLocation, after which GetLocation reports
 * positions to ChangeLocation and the price panel is refilled. Each onResume fetches unread
 * notifications into notificationsList and shows them one popup at a time; PopUpClosed marks each
 * one read and opens the next, and the launcher badge follows the queue size. Shared state lives
 * in SingletonObraro (userData, isAppAlive, activityAlive, urlToOpen), and isActivityAlive keeps
 * background callbacks from opening screens or dialogs after onPause.
 */
package obraro.com.obraro.Obraro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Notification;
import obraro.com.obraro.model.User;
import obraro.com.obraro.model.Vehicle;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Hosts the MainFragment screens and takes location callbacks; GetLocation is given this activity
 * both as its context and as its listener.
 */
public class PMenu extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener , ILocation{

    /**
     * True from the start of onResume until onPause; runnables and tasks that finish on a
     * background thread check it before they open a screen or a dialog.
     */
    public boolean isActivityAlive;
    private View mMenuRepostajeProfesional;
    private FrameLayout fmMenuRepostajeProfesional;
    private LinearLayout container_buttons;

    final int PERMISSIONS_STORAGE = 999;
    /**
     * MODE_BACK values for Custom_ActionBar; 0 shows the text button that opens the bottom menu,
     * and any value outside 0, 1 and 2 hides both left-side views.
     */
    public static final int BACK_BUTTON = 1;
    public static final int VOLVER_ICON = 2;

    /**
     * MODE_RIGHT values for Custom_ActionBar, each choosing the icon drawn beside the logo; they
     * are read only by the second switch, so sharing numbers with BACK_BUTTON and VOLVER_ICON does
     * not clash. LOGOUT (0) has no case of its own there and takes the default branch.
     */
    public static final int VEHICULO = 2;
    public static final int REPOSTAJE_PROFESIONAL = 3;
    public static final int HISTORIAL = 4;
    public static final int CONTACTE = 5;
    public static final int PROMOCIO = 6;
    public static final int REPOSTAR = 7;
    public static final int SELECCIONAR_TARGETA = 8;
    public static final int LOGOUT = 0;
    public static final int MIS_DATOS_MENU = 1;


    /**
     * Lets onRequestPermissionsResult tell the notification request apart from the location
     * request, which onCreate makes with code 1.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 123;


    /**
     * MODE_RIGHT value that leaves only the logo on the right side of the action bar.
     */
    public static final int INVISIBLE = -1;

    private ImageView ActionBarImageRight_Logo;
    private ImageView ActionBarImageLeft;
    private ImageView ActionBarTextLeft;
    private TextView ActionBarText;
    private ImageView ActionBarImageRight;
    private ImageView ActionBarImageRight_Doble;


    /**
     * Assigned only at the end of onCreate; the dialogs, tasks and the singleton read it after
     * onCreate has returned.
     */
    private Activity act;
    /**
     * Pixel size of the display, taken once in onCreate and returned by screenWidth() and
     * screenHeight() to the hosted screens.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private FrameLayout fmenu_promociones, fmHistorial, fmContacto, fmRepostar, fmMisDatos, fmNotificacionesView;

    /**
     * The notification popup currently on screen; openPopUP dismisses it if it is still visible
     * before showing the next one.
     */
    private DialogFragment dialog;
    /**
     * Queue of unread notifications: the head is shown and removed by openPopUP, and the size left
     * is the launcher badge count.
     */
    private ArrayList<Notification> notificationsList;

    /**
     * Stays null until location permission is granted and setLocation runs, so onResume and
     * onPause start and stop GPS only when it exists.
     */
    private GetLocation gLocation;



    private View frame_location;
    private TextView txt_sin_plomo_menu, txt_diesel_menu, txt_gasolina_plus_menu, txt_go_to_map_menu, txtNomGasolinera;
    private RelativeLayout frame_diesel_menu_plus;
    private RelativeLayout frame_gasolina_plus_menu;
    private ImageView dieselNoPlus;
    private TextView txt_diesel_plus_menu;


    /**
     * Installed versionName, read on every onResume and compared by CheckAppVersionTask with the
     * version found on the store page.
     */
    private String currentVersion;

    /**
     * Builds a new bottom sheet each time the action bar text button is tapped; every entry that
     * opens a screen cancels the sheet first so the new screen is not covered by it.
     */
    private void showMenuBottom(){

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View view =  getLayoutInflater().inflate(R.layout.menu_bottom, null);

        LinearLayout salirLayout = (LinearLayout) view.findViewById(R.id.salirButton);

        TextView txtViewMisDatos = (TextView) view.findViewById(R.id.misDatosMenuBottom);
        // The typeface is created from the asset on every opening of the sheet and applied to each
        // label.
        Typeface tfMuseoSans = Typeface.createFromAsset(ObraroAplication.getAppContext().getAssets(), "MuseoSans_700.otf");
        txtViewMisDatos.setTypeface(tfMuseoSans);

        TextView txtViewMisTarjetas = (TextView) view.findViewById(R.id.misTarjetasMenuBottom);
        txtViewMisTarjetas.setText(getString(R.string.miTarjeta).toUpperCase());
        txtViewMisTarjetas.setTypeface(tfMuseoSans);

        TextView txtMisVehiculos = (TextView) view.findViewById(R.id.misVehiculosMenuBottom);
        txtMisVehiculos.setText(getString(R.string.misVehiculosHeader).toUpperCase());
        txtMisVehiculos.setTypeface(tfMuseoSans);


        TextView txtAtencionCliente = (TextView) view.findViewById(R.id.misAtencionClienteMenuBottom);
        txtAtencionCliente.setText(getString(R.string.contactTitle).toUpperCase());
        txtAtencionCliente.setTypeface(tfMuseoSans);



        // Customer service cancels the sheet and adds the Contacto screen on top of whatever
        // screen is showing.
        LinearLayout atencionClienteButton = (LinearLayout) view.findViewById(R.id.atencionClienteButton);
        atencionClienteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.cancel();
                Contacto f1 = Contacto.newInstance();
                TransaccioFragment(f1);
            }
        });

        LinearLayout misVehiculosMenuButton = (LinearLayout) view.findViewById(R.id.misVehiculosMenuButton);
        View separadorVehiculos  = view.findViewById(R.id.misVehiculosSeparador);
        // The vehicles entry and its separator are shown only for company users; a missing user or
        // user type hides them.
        if (SingletonObraro.getInstance().userData != null && SingletonObraro.getInstance().userData.userType != null && SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser)) {
            misVehiculosMenuButton.setVisibility(View.VISIBLE);
            separadorVehiculos.setVisibility(View.VISIBLE);

        }else{
            misVehiculosMenuButton.setVisibility(View.GONE);
            separadorVehiculos.setVisibility(View.GONE);
        }



        LinearLayout misDatosButton = (LinearLayout) view.findViewById(R.id.misDatos);
        misDatosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.cancel();
                MisDatos misDatos = MisDatos.newInstance();
                // The three entries open the same MisDatos screen and differ only in screenType: 0
                // here, 1 for cards and 2 for vehicles.
                misDatos.screenType = 0;
                TransaccioFragment(misDatos);
            }
        });

        LinearLayout misTarjetasMenuButton = (LinearLayout) view.findViewById(R.id.misTarjetas);
        misTarjetasMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cards are fetched on a background thread, then the screen opens on the main thread
                // if the menu is still in front. Without user data, the tap does nothing and the sheet
                // stays open.
                if (SingletonObraro.getInstance().userData != null) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            // The result of this call is not read here; the screen is opened only
                            // after the call has returned.
                            UserController.getCreditCardsForUser();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!isActivityAlive) return;
                                    mBottomSheetDialog.cancel();
                                    MisDatos misDatos = MisDatos.newInstance();
                                    misDatos.screenType = 1;
                                    TransaccioFragment(misDatos);
                                }
                            });
                        }
                    });


                }

            }
        });

        // The vehicle list is reloaded on a background thread before the MisDatos screen opens, so
        // the screen finds the list just fetched.
        misVehiculosMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final BottomSheetDialog mBottom = mBottomSheetDialog;

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // The response replaces the user's vehicle list with a fresh copy rather
                        // than appending to it; a failed request keeps the list held.
                        ArrayList<Vehicle> arrayObjectResponse = (ArrayList< Vehicle >)UserController.getVehiclesList().getObjectResponse();

                        User user = SingletonObraro.getInstance().userData;
                        if (arrayObjectResponse != null) {
                            user.vehicles = new ArrayList<Vehicle>();

                            // Copies each returned vehicle into the new list, in the order the
                            // response gives them.
                            for (int i = 0; i < arrayObjectResponse.size(); i++) {
                                user.vehicles.add(arrayObjectResponse.get(i));
                            }
                        }

                        // The screen opens on the main thread if the menu is still in front.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isActivityAlive) return;
                                mBottom.cancel();
                                MisDatos misDatos = MisDatos.newInstance();
                                misDatos.screenType = 2;
                                TransaccioFragment(misDatos);
                            }
                        });
                    }
                });



            }
        });

        TextView condicionesUsoMenu = (TextView) view.findViewById(R.id.condicionesUsoMenuBottom);

        // The terms and privacy entries both open an in-app web viewer with a page address and a
        // title, set the same two flags on it and cancel the sheet before adding it.
        condicionesUsoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VisorWebView f1 = VisorWebView.newInstance("https://www.company.example/index.php/aviso-legal-app",getString(R.string.condicionesUso));
                f1.goToMain = true;
                f1.isOpenFromMenu = true;
                mBottomSheetDialog.cancel();
                TransaccioFragment(f1);
            }
        });

        LinearLayout politicaPrivacidadMenu = (LinearLayout) view.findViewById(R.id.politicaPrivacidadButton);

        politicaPrivacidadMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VisorWebView f1 = VisorWebView.newInstance("https://www.company.example/index.php/priva",getString(R.string.policticaPrivacidad));
                f1.goToMain = true;
                f1.isOpenFromMenu = true;
                mBottomSheetDialog.cancel();
                TransaccioFragment(f1);
            }
        });

        // Logging out needs confirmation: the positive button runs LogOutAfirmat on the UI thread
        // and the negative button only closes the dialog.
        salirLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(act)
                        .setTitle("")
                        .setMessage(act.getResources().getString(R.string.prompSalirTitle))
                        .setPositiveButton(act.getResources().getString(R.string.salir), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        LogOutAfirmat();
                                    }
                                });
                            }})
                        .setNegativeButton(act.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        });
        // The content view must be set before show, or the sheet has nothing to display.
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
            }
        });
        mBottomSheetDialog.show();


    }


    /**
     * Stored preferences are deleted first, then this activity finishes and the login screen is
     * started, so the menu is not left behind it.
     */
    private  void LogOutAfirmat(){

        SecurePrefs.deletePreferences();
        finish();
        Intent i = new Intent (PMenu.this, LoginActivity.class);
        startActivity(i);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens and dialogs are built by their factories from what the app holds (the calling
        // screen, the ticket, the user), so a recreated menu starts afresh instead of restoring them.
        super.onCreate(null);

        // FLAG_SECURE keeps the window out of screenshots and off displays that are not secure.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // From API 30 the window draws behind the system bars; setupWindowInsets then pads the
        // content so it clears them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // The size is read once here; screenWidth() and screenHeight() return these values and do
        // not track later changes.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        ActionBar actionBar = getSupportActionBar();

        // Any exception while setting up the custom action bar is only printed, so the content
        // layout below is still set.
        try
        {
            actionBar.setBackgroundDrawable(Utils.getDrawable(getResources(), R.drawable.gradient_blue_bar));
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The lookups that follow run before setContentView and find the views of this custom
            // action bar layout.
            actionBar.setCustomView(R.layout.action_bar);

            ActionBarImageLeft = (ImageView) findViewById(R.id.ActionBarImageLeft);
            ActionBarTextLeft = (ImageView) findViewById(R.id.ActionBarTextLeft);

            Typeface tfMuseoSans = Typeface.createFromAsset(ObraroAplication.getAppContext().getAssets(), "MuseoSans_700.otf");

            ActionBarText = (TextView) findViewById(R.id.ActionBarText);
            ActionBarText.setTypeface(tfMuseoSans);


            ActionBarImageRight = (ImageView) findViewById(R.id.ActionBarImageRight);
            ActionBarImageRight_Logo = (ImageView) findViewById(R.id.ActionBarImageRight_Logo);
            ActionBarImageRight_Doble= (ImageView) findViewById(R.id.ActionBarImageRight_Doble);


            // The left image acts like the back key: the top screen is the last MainFragment,
            // RepostarProfesional decides itself through PermisTancament, and any other screen is
            // removed by DesencuarFragment without the rating prompt.
            ActionBarImageLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    List<MainFragment> mainFragments = getMainFragments();
                    if (mainFragments != null && mainFragments.size() > 0) {
                        Fragment currentFragment = mainFragments.get(mainFragments.size() - 1);

                        if (currentFragment instanceof  RepostarProfesional){
                            ((RepostarProfesional)currentFragment).PermisTancament();
                        }else{
                            DesencuarFragment(false);
                        }

                    }
                }
            });

            // The text button on the left opens the bottom menu.
            ActionBarTextLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showMenuBottom();

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        setContentView(R.layout.activity_menu);

        // Called after setContentView, because the listener is attached to the container view in
        // the content layout.
        setupWindowInsets();


        Resources res = getResources();
        AssetManager am = getAssets();

        LinearLayout go_to_map =(LinearLayout) findViewById(R.id.frame_go_to_map);

        go_to_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a location is known and a station is returned; the
                // first entry, the nearest, is used as the destination.
                if (GetLocation.Lastlocation != null) {
                    ArrayList<GasStation> listGasolineras = SingletonObraro.getInstance().getGasStationOrderByCoordinates(GetLocation.Lastlocation);
                    if (listGasolineras != null && listGasolineras.size() > 0) {
                        GasStation g = listGasolineras.get(0);

                        // Both positions go into a Google Maps directions address as source and
                        // destination; for example 41.38, 2.17 to 41.40, 2.15 gives
                        // saddr=41.38,2.17 and daddr=41.40,2.15.
                        String sDada = "" + GetLocation.Lastlocation.getLatitude();
                        String sDada2 = "" + GetLocation.Lastlocation.getLongitude();

                        String sDada3 = "" + g.latitude;
                        String sDada4 = "" + g.longitude;

                        sDada = sDada.replace(",", ".");
                        sDada2 = sDada2.replace(",", ".");

                        sDada3= sDada3.replace(",", ".");
                        sDada4 = sDada4.replace(",", ".");

                        String url = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",sDada, sDada2, sDada3,sDada4);

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(url));
                        // The intent names the Maps activity explicitly, so the route opens in
                        // that app and not in whichever app handles the address.
                        intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                }
            }
        });

        fmRepostar = (FrameLayout) findViewById(R.id.fmenu_repostar);
        View repostarMenu = findViewById(R.id.menu_repostar);
        // Each tile is given an uppercase label and an icon, and a tap adds a new instance of its
        // screen on top of the container.
        PrepararItemMenu(repostarMenu, getString(R.string.repostarMenu), Utils.getDrawable(res, R.drawable.repostar_menu_n), am);
        repostarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Repostar f1 = Repostar.newInstance();
                TransaccioFragment(f1);
            }
        });

        fmHistorial = (FrameLayout) findViewById(R.id.fmenu_historial);
        View historialMenu = findViewById(R.id.menu_historial);
        PrepararItemMenu(historialMenu, getString(R.string.historialMenu), Utils.getDrawable(res, R.drawable.histsorial_menu_n), am);
        historialMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Historial f1 = Historial.newInstance();
                TransaccioFragment(f1);
            }
        });



        fmenu_promociones = (FrameLayout) findViewById(R.id.fmenu_promociones);
        View promocionesMenu = findViewById(R.id.menu_promociones);
        PrepararItemMenu(promocionesMenu, getString(R.string.promocionesMenu), Utils.getDrawable(res, R.drawable.club_menu_n), am);
        promocionesMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoriasPromociones f1 = CategoriasPromociones.newInstance();
                TransaccioFragment(f1);
            }
        });


        fmContacto = (FrameLayout) findViewById(R.id.fmenu_contacto);
        View contactoMenu = findViewById(R.id.menu_contacto);
        // The tile held in fmContacto carries the lavarButton label and opens LavarAspirar.
        PrepararItemMenu(contactoMenu, getString(R.string.lavarButton), Utils.getDrawable(res, R.drawable.lavar_aspirar_menu_n), am);
        contactoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LavarAspirar f1 = LavarAspirar.newInstance(true);
                TransaccioFragment(f1);
            }
        });


        fmMenuRepostajeProfesional = (FrameLayout) findViewById(R.id.fmenu_repostaje_profesional);
        mMenuRepostajeProfesional = findViewById(R.id.menu_repostaje_profesional);
        PrepararItemMenu(mMenuRepostajeProfesional, getString(R.string.repostarProfesionalMenu), Utils.getDrawable(res, R.drawable.flotas_menu_n), am);
        mMenuRepostajeProfesional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepostarProfesional f1 = RepostarProfesional.newInstance();
                TransaccioFragment(f1);
            }
        });
        container_buttons = (LinearLayout)findViewById(R.id.container_buttons);

        // The professional refuelling tile is shown only for company users and is removed from the
        // layout for everyone else, including when there is no user data.
        if (SingletonObraro.getInstance().userData != null && SingletonObraro.getInstance().userData.userType != null) {
            SetVisibility_MenuRepostajeProfesional(SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser));
        }else{
            SetVisibility_MenuRepostajeProfesional(false);
        }

        Typeface tfMuseoSans = Typeface.createFromAsset(getAssets(), "MuseoSans_700.otf");


        frame_location= (View) findViewById(R.id.frame_location);
        txt_sin_plomo_menu= (TextView)findViewById(R.id.txt_sin_plomo_menu);
        txt_diesel_menu= (TextView) findViewById(R.id.txt_diesel_menu);
        txt_go_to_map_menu = (TextView)findViewById(R.id.txt_go_to_map_menu);
        txtNomGasolinera = (TextView)findViewById(R.id.txtNomGasolinera);
        txt_gasolina_plus_menu = (TextView) findViewById(R.id.txt_gasolina_plus_menu);

        txt_sin_plomo_menu.setTypeface(tfMuseoSans);
        txt_diesel_menu.setTypeface(tfMuseoSans);
        txt_gasolina_plus_menu.setTypeface(tfMuseoSans);
        txt_go_to_map_menu.setTypeface(tfMuseoSans);
        txtNomGasolinera.setTypeface(tfMuseoSans);

        // The price panel and both premium rows start hidden; ChangeLocation shows them once a
        // station is found.
        frame_location.setVisibility(View.INVISIBLE);

        frame_diesel_menu_plus= (RelativeLayout) findViewById(R.id.frame_diesel_menu_plus);
        frame_diesel_menu_plus.setVisibility(View.GONE);
        dieselNoPlus = (ImageView)findViewById(R.id.diesel_no_plus);
        txt_diesel_plus_menu = (TextView)findViewById(R.id.txt_diesel_plus_menu);

        frame_gasolina_plus_menu= (RelativeLayout) findViewById(R.id.frame_gasolina_plus_menu);
        frame_gasolina_plus_menu.setVisibility(View.GONE);


        // A request is made only when fine and coarse location are both missing and no rationale
        // is due; if a rationale is due, nothing is requested and location is not set up on this
        // start. With either permission held, location starts at once and notifications are asked
        // for next.
        if ((ContextCompat.checkSelfPermission(ObraroAplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }else{
            setLocation();
            requestNotificationPermission();
        }


        ObraroAplication.trackScreen("Menu", this);

        fmNotificacionesView = (FrameLayout) findViewById(R.id.notificationView);
        fmNotificacionesView.setVisibility(View.INVISIBLE);

        // Stored last, after every listener has been set; the code that reads it runs only after
        // onCreate returns.
        act = this;

    }

    /**
     * Pads the root container: the top comes from the status bar height resource, the other sides
     * from the system bar insets; for left 0, right 0 and bottom 48 the padding becomes 0, status
     * bar height, 0, 48.
     */
    private void setupWindowInsets() {
        View rootLayout = findViewById(R.id.container);

        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                int statusBarHeight = getStatusBarHeight();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    int navigationBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                }

                // Padding superior con la altura de la barra de estado y el resto con los insets del sistema
                view.setPadding(insets.left, statusBarHeight, insets.right, insets.bottom);

                // The insets are returned as they came, so child views can still receive them.
                return windowInsets;
            });
        }
    }

    // Método auxiliar para obtener la altura de la barra de estado
    private int getStatusBarHeight() {
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is not found,
        // and the height is then 0.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Asks for permission to post notifications when it is not held; the answer comes back to
     * onRequestPermissionsResult under NOTIFICATION_PERMISSION_CODE.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            }else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS)) {
                }

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }




    /**
     * Creates the GPS helper and fills the price panel at once from the last position GetLocation
     * holds, which may be null and then hides the panel.
     */
    private void setLocation(){
        gLocation = new GetLocation(this, this);
        ChangeLocation(GetLocation.Lastlocation);

        // With the location provider off, the stored position is cleared so nothing uses it, the
        // panel is hidden and a warning with a single button is shown.
        if (!gLocation.ProviderEnabled()) {

            GetLocation.Lastlocation = null;
            frame_location.setVisibility(View.INVISIBLE);

            Utils.mostrarOneButton(this,getString(R.string.aviso), getString(R.string.errorGPS));

        }else{

            Location location = GetLocation.Lastlocation;
        }
    }



    /**
     * The notification answer is only read; nothing follows from it. Any other code is the
     * location answer: the notification permission is asked next, and location starts only if the
     * first result is granted. An empty result, as on a cancelled request, starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.length > 0) {
                permissionCheck = grantResults[0];
            }

        } else {

            requestNotificationPermission();

            if (grantResults.length > 0) {
                permissionCheck = grantResults[0];
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                    setLocation();
                }
            }
        }

    }



    @Override
    public void onResume(){
        // Set before super.onResume so callbacks that run during the resume already see the menu
        // as in front.
        isActivityAlive = true;
        super.onResume();
        if (gLocation!= null) {
            gLocation.StartGPS();
        }


        // Publishing the activity lets popups and refresh tasks see that the app is in front;
        // onPause clears both values.
        SingletonObraro.getInstance().isAppAlive = true;
        SingletonObraro.getInstance().activityAlive = act;
        // Notifications are fetched again on every resume, replacing the queue held.
        new RefreshNotificationsNumberTask().execute();


        //CONSULTAR NOTIFICACIÓN PER OBRIR VISOR URL:
        if (SingletonObraro.getInstance().urlToOpen != null && SingletonObraro.getInstance().urlToOpen.length() > 0){

            // A pending address closes the top screen, then promotion categories and the web
            // viewer are added in that order, so going back from the viewer lands on the
            // categories. urlColectivos, when present, is appended: "a" plus "b" gives "ab".
            DesencuarFragment(false);

            String urlColectivos = "";
            if (SingletonObraro.getInstance().userData.urlColectivos != null) {
                urlColectivos = SingletonObraro.getInstance().userData.urlColectivos;
            }
            VisorWebView v = VisorWebView.newInstance(SingletonObraro.getInstance().urlToOpen + urlColectivos,getString(R.string.promocion));
            v.goToMain = false;
            // Cleared before the screens are added, so a later resume does not open the same page
            // again.
            SingletonObraro.getInstance().urlToOpen = "";
            Fragment notificationFragment = CategoriasPromociones.newInstance();
            TransaccioFragment(notificationFragment);
            TransaccioFragment(v);
        }


        ///VERSIÓN DE LA APP

            try {
                // If the package cannot be found, the error is printed and no version check runs.
                currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                new CheckAppVersionTask().execute();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


    }

    @Override
    public void onPause(){
        super.onPause();
        // Marked not alive before GPS is stopped and the singleton is cleared; refresh tasks that
        // finish later then open no popup and no update dialog.
        isActivityAlive = false;
        if (gLocation != null) {
            Utils.Escriure("GPS--++  onPause gLocation.PararGPS() PMenu ");
            gLocation.PararGPS();
        }
        SingletonObraro.getInstance().isAppAlive = false;
        SingletonObraro.getInstance().activityAlive = null;

    }

    @Override
    public int ActionBarHeight() {

        // Read when called; before the action bar has been laid out the height is 0.
        return getSupportActionBar().getHeight();
    }

    @Override
    public int screenWidth() {
        return screenWidth;
    }

    @Override
    public int screenHeight() {
        return screenHeight;
    }

    @Override
    public void SetVisibility_MenuRepostajeProfesional(boolean b) {
        // GONE takes the tile out of the layout, so the other tiles fill the space.
        if (b) {
            fmMenuRepostajeProfesional.setVisibility(View.VISIBLE);
        }else{
            fmMenuRepostajeProfesional.setVisibility(View.GONE);

        }
    }

    @Override
    public LocationManager MygetSystemService(String name) {
        // The service is cast to LocationManager, so the name passed must be the location service
        // or the cast throws.
        return  (LocationManager) getSystemService(name);
    }

    /**
     * Fills the price panel from the station list ordered for the given position; the first entry
     * is taken as the nearest.
     */
    @Override
    public void ChangeLocation(Location l){
        Utils.Escriure("GPS--++  ChangeLocation pmenu");

        if (l == null) {
            frame_location.setVisibility(View.INVISIBLE);
        }else {
            ArrayList<GasStation> listGasolineras = SingletonObraro.getInstance().getGasStationOrderByCoordinates(l);
            // The panel stays hidden unless a station is returned; prices and distance come
            // from the first entry.
            if (listGasolineras != null && listGasolineras.size() > 0) {
                GasStation g = listGasolineras.get(0);

                // String.format uses the default locale, so a comma decimal is turned into a dot:
                // 1.459 shown as "1,459 €/L" becomes "1.459 €/L".
                String sPrice = String.format("%.3f €/L", g.sinPlomoPrice);
                sPrice = sPrice.replace(",",".");
                String dPrice = String.format("%.3f €/L", g.gasoilPrice);
                dPrice = dPrice.replace(",",".");

                Location gasStationLocation = new Location("");
                gasStationLocation.setLatitude(g.latitude);
                gasStationLocation.setLongitude(g.longitude);
                // distanceTo gives metres and the value is shown in km with two decimals: 2340 m
                // gives "2.34 Km".
                String dist = String.format("%.2f Km", (l.distanceTo(gasStationLocation) / 1000));
                dist = dist.replace(",",".");

                txt_sin_plomo_menu.setText(sPrice);
                txt_diesel_menu.setText(dPrice);
                txt_go_to_map_menu.setText(dist);
                txtNomGasolinera.setText(g.name);

                frame_location.setVisibility(View.VISIBLE);

                // A premium diesel price above 0 shows its row; 0 or less hides it.
                if (g.productoReal3 > 0){
                    String dPricePlus = String.format("%.3f €/L", g.productoReal3);
                    dPricePlus = dPricePlus.replace(",",".");
                    txt_diesel_plus_menu.setText(dPricePlus);
                    dieselNoPlus.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus));
                    frame_diesel_menu_plus.setVisibility(View.VISIBLE);
                }else{
                    dieselNoPlus.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus));
                    frame_diesel_menu_plus.setVisibility(View.GONE);

                }



                // The premium petrol row follows the same rule with productoReal8.
                if (g.productoReal8 > 0){
                    String sPricePlus = String.format("%.3f €/L", g.productoReal8);
                    sPricePlus = sPricePlus.replace(",",".");
                    txt_gasolina_plus_menu.setText(sPricePlus);
                    frame_gasolina_plus_menu.setVisibility(View.VISIBLE);
                }else{
                    frame_gasolina_plus_menu.setVisibility(View.GONE);
                }


            } else {
                frame_location.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The back key is taken here whenever a MainFragment screen is open, so the activity itself is
     * not closed; with none open it gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            List<MainFragment> mainFragments = getMainFragments();
            if (mainFragments != null && mainFragments.size() > 0) {
                Fragment currentFragment = mainFragments.get(mainFragments.size() - 1);

                // RepostarProfesional decides itself whether to close, and a DatosTarjeta screen
                // with its back button disabled ignores the key while still taking it.
                if (currentFragment instanceof  RepostarProfesional){
                    ((RepostarProfesional)currentFragment).PermisTancament();
                }else if (currentFragment instanceof DatosTarjeta && !((DatosTarjeta) currentFragment).getHabilitarBotonVolver()) {
                }else {
                    DesencuarFragment(false);
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Keeps only MainFragment screens, in the order the fragment manager lists them; callers take
     * the last one as the screen on top. The list is empty when no screen is open, and null only
     * if the manager returns no list.
     */
    public List<MainFragment> getMainFragments() {
        List<MainFragment> mainFragments = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            mainFragments = new ArrayList<MainFragment>();
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainFragment) {
                    mainFragments.add((MainFragment) fragment);
                }
            }
        }

        return mainFragments;
    }

    /**
     * Removes the top screen. With one or two screens open, notifications are refreshed, since the
     * menu or the first screen comes back into view. When the screen below is Promociones, its
     * promotions are refreshed before the pop.
     */
    @Override
    public void DesencuarFragment(Boolean checkRatePrompSHow) {


        List<MainFragment> mainFragments = getMainFragments();
        if (mainFragments != null && mainFragments.size() > 0) {
            Fragment currentFragment = mainFragments.get(mainFragments.size() - 1);
            Activity activity = currentFragment.getActivity();
            if (mainFragments.size() == 1) {
                new RefreshNotificationsNumberTask().execute();

            } else if (mainFragments.size() > 1) {

                if (mainFragments.size() == 2) {
                    new RefreshNotificationsNumberTask().execute();
                }
                Fragment previousFragment = mainFragments.get(mainFragments.size() - 2);
                if (previousFragment != null && previousFragment instanceof Promociones) {
                    Promociones mainFragment = (Promociones) previousFragment;
                    mainFragment.refreshPromotions();
                } else if (previousFragment != null && previousFragment instanceof PromocionesAdapter) {
                    // eliminem totes les entrades del backstack
                    if (currentFragment != null && currentFragment instanceof Historial) {
                        FragmentManager manager = getSupportFragmentManager();

                        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                            manager.popBackStack();
                        }

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Custom_ActionBar(0,getString(R.string.menuTitle),PMenu.INVISIBLE);
                            }
                        }, 500);

                        return;
                    }
                }
            }

            // The rating prompt is considered only when the caller passes true.
            if (checkRatePrompSHow){
                checkIfShouldShowRatePopUp();
            }

            // On top of these four screens, every screen below the top one is removed, each in its
            // own transaction, and then the top one is popped.
            if (currentFragment instanceof  RepostarProfesional || currentFragment instanceof  Repostar|| currentFragment instanceof  PagoFinalizado || currentFragment instanceof  LavarAspirar){
                for (int i = 0; i < mainFragments.size() -1; i++) {
                    Fragment fragment = mainFragments.get(i);
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                // popBackStack throws IllegalStateException once the activity state has been
                // saved; the exception is swallowed and nothing is removed.
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    // Ignored
                }
            }else{
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    // Ignored
                }
            }

        }
    }

    /**
     * Asks for a rating until the stored flag says it was shown; the flag is saved only in
     * showGooglePlayRateApp, so answering "not now" leaves the prompt to come back on a later
     * call.
     */
    private void checkIfShouldShowRatePopUp(){

        if (!CredentialsCheck.popUpRatedAlreadyShowed(act)) {

            new AlertDialog.Builder(act)
                    .setTitle("Google Play")
                    .setMessage(act.getResources().getString(R.string.rateAppMessage))
                    .setPositiveButton(act.getResources().getString(R.string.ahoraSi), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    showGooglePlayRateApp();
                                }
                            });
                        }})
                    .setNegativeButton(act.getResources().getString(R.string.ahoraNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    private void showGooglePlayRateApp() {
        // The market: scheme needs a store app; without one the web page opens.
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=obraro.com.obraro")));
        } catch (ActivityNotFoundException anfe) {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=obraro.com.obraro")));
        }
        // Saved after either attempt, so the prompt is not offered again once the store page has
        // been opened.
        CredentialsCheck.savePopUpShowed(act);
    }

    /**
     * Adds the screen over those already in the container, not in their place, and records it on
     * the back stack so popBackStack removes it. It slides in from the right on entry and slides
     * out to the right when popped.
     */
    @Override
    public void TransaccioFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.container, f)
                .addToBackStack(null)
                .commit();
    }



    /**
     * The item view must contain an R.id.text and an R.id.image view; the label is shown in
     * uppercase in the bold typeface.
     */
    private static void PrepararItemMenu(View item, String text, Drawable icon, AssetManager am) {

        Typeface tfMuseoSans = Typeface.createFromAsset(ObraroAplication.getAppContext().getAssets(), "MuseoSans_700.otf");

        TextView txView = (TextView) item.findViewById(R.id.text);
        txView.setText(text.toUpperCase());
        txView.setTypeface(tfMuseoSans);
        ImageView img = (ImageView) item.findViewById(R.id.image);
        img.setImageDrawable(icon);
    }

    /**
     * Sets the left control from MODE_BACK, the title text, and the icon beside the logo from
     * MODE_RIGHT. For example, (0, title, INVISIBLE) shows the menu text button on the left and
     * only the logo on the right.
     */
    @Override
    public void Custom_ActionBar(int MODE_BACK,String text, int MODE_RIGHT){


        switch (MODE_BACK)
        {
            case BACK_BUTTON:
                ActionBarImageLeft.setVisibility(View.VISIBLE);
                ActionBarTextLeft.setVisibility(View.GONE);
                ActionBarImageLeft.setImageDrawable(Utils.getDrawable(getResources(), R.drawable.back_button));
                break;
            case VOLVER_ICON:
                ActionBarImageLeft.setVisibility(View.VISIBLE);
                ActionBarTextLeft.setVisibility(View.GONE);
                ActionBarImageLeft.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.icon_volver_back));
                break;
            case 0:
                ActionBarImageLeft.setVisibility(View.GONE);
                ActionBarTextLeft.setVisibility(View.VISIBLE);
                break;
            default:
                ActionBarImageLeft.setVisibility(View.GONE);
                ActionBarTextLeft.setVisibility(View.GONE);
                break;
        }

        // Logo and second icon are hidden first and the margin is reset to 30 dp, so nothing from
        // the previous screen carries over; each case then shows what it needs.
        ActionBarImageRight_Logo.setVisibility(View.GONE);
        ActionBarImageRight_Doble.setVisibility(View.GONE);

        // These are the icon's own layout params; the cards and promotion cases change the right
        // margin to 25 dp, and setting them back at the end makes the new margin apply.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) ActionBarImageRight_Doble.getLayoutParams();
        llp.setMargins(0, 0, Math.round(Utils.convertDpToPixel(30, getResources())), 0);
        switch (MODE_RIGHT)
        {

            case MIS_DATOS_MENU:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.mis_datos_bar_image));
                break;
            case VEHICULO:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                Drawable mDrawable = Utils.getDrawable(getResources(),R.drawable.vehiculo_iconx);
                mDrawable = Utils.changeColor(mDrawable,getResources().getColor(R.color.white));
                ActionBarImageRight_Doble.setImageDrawable(mDrawable);
                break;
            case REPOSTAJE_PROFESIONAL:


                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.repostaje_profesional_bar_image));

                break;
            case INVISIBLE:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight.setVisibility(View.GONE);
                break;
            case SELECCIONAR_TARGETA:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                Drawable mDrawable1 = Utils.getDrawable(getResources(),R.drawable.tarjeta_iconx);
                mDrawable1 = Utils.changeColor(mDrawable1,getResources().getColor(R.color.white));
                ActionBarImageRight_Doble.setImageDrawable(mDrawable1);
                llp.setMargins(0, 0, Math.round(Utils.convertDpToPixel(25, getResources())), 0);
                break;
            case PROMOCIO:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                Drawable mDrawable3 = Utils.getDrawable(getResources(),R.drawable.promocion_menu_t);
                mDrawable3 = Utils.changeColor(mDrawable3,getResources().getColor(R.color.white));
                ActionBarImageRight_Doble.setImageDrawable(mDrawable3);
                llp.setMargins(0, 0, Math.round(Utils.convertDpToPixel(25, getResources())), 0);
                break;
            case HISTORIAL:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.historial_bar_image));
                break;
            case CONTACTE:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.contacto_bar_image));
                break;
            case REPOSTAR:
                ActionBarImageRight.setVisibility(View.GONE);
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setVisibility(View.VISIBLE);
                ActionBarImageRight_Doble.setImageDrawable(Utils.getDrawable(getResources(),R.drawable.repostar_bar_image));
                break;
            default:
                ActionBarImageRight_Logo.setVisibility(View.VISIBLE);
                ActionBarImageRight.setVisibility(View.GONE);
                break;
        }

        ActionBarImageRight_Doble.setLayoutParams(llp);


        ActionBarText.setText(text);
    }




    /**
     * Shows the head of the queue and removes it, then sets the badge to what is left: with three
     * notifications fetched, the first is shown and the badge reads 2. An empty or null queue only
     * updates the badge.
     */
    private void openPopUP(){

        if (notificationsList != null && notificationsList.size() > 0) {
            final Notification notification = notificationsList.get(0);
            // Create and show the dialog.
            if (dialog != null && dialog.isVisible()) {
                dialog.dismiss();
            }
            // The popup is built with this activity; PopUpClosed, when called with the
            // notification, marks it read and, while the app is in front, shows the next one.
            dialog = PopUpView.newInstance(notification, this);
            dialog.setStyle(R.style.Dialog_No_Border,
                            R.style.Dialog_No_Border);
            dialog.show(getSupportFragmentManager(), "dialog");
            notificationsList.remove(0);
        }
        updateAppBadget();
    }


    public void PopUpClosed(Notification notification){
        new MarcarComoLeidaTask(notification).execute();
        if (SingletonObraro.getInstance().isAppAlive){
            openPopUP();
        }
    }


    /**
     * A count above 0 sets the launcher badge through ShortcutBadger; 0 removes it.
     */
    private void updateAppBadget(){

        int notificationNumber = 0;
        if (notificationsList != null) {
            notificationNumber = notificationsList.size();
        }

        if (notificationNumber > 0) {
            ShortcutBadger.applyCount(ObraroAplication.getAppContext(), notificationNumber);
        }else{
            ShortcutBadger.removeCount(ObraroAplication.getAppContext());
        }
    }

    /**
     * Marks one notification as read on the server. Connectivity is checked on the UI thread
     * before the work starts, and with no connection the call is skipped and not tried again.
     */
    private class MarcarComoLeidaTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean bTeInternet;
        private ResponseServices response;
        private Notification notification;

        private MarcarComoLeidaTask(Notification notification) {
            this.notification = notification;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(act);

        }
        protected Void doInBackground(Void... arg0)
        {

            if (bTeInternet)
            {
                UserController.markNotificationAsRead(this.notification);
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {

        }
    }

    /**
     * Reloads the notification queue. The queue is emptied on the UI thread before the request, so
     * while it runs, and after a failed request, no notifications remain queued.
     */
    private class RefreshNotificationsNumberTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean bTeInternet;
        private ResponseServices response;



        protected void onPreExecute()
        {
            super.onPreExecute();
            // The notification view is hidden before every refresh.
            fmNotificacionesView.setVisibility(View.INVISIBLE);
            bTeInternet = Connectivity.isConnected(act);

            if (notificationsList == null) {
                notificationsList = new ArrayList<>();
            }else{
                notificationsList.clear();
            }
        }
        protected Void doInBackground(Void... arg0)
        {

            if (bTeInternet)
            {
                response = UserController.getGloboNotifications();
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {


            // Only a successful response replaces the queue and, while the app is in front, starts
            // the popups; otherwise openPopUP is not called and the badge keeps its last count.
            if (response != null && response.responseOK()){

                notificationsList = (ArrayList<Notification>)response.getObjectResponse();
                if (SingletonObraro.getInstance().isAppAlive) {
                    openPopUP();
                }

            }

            // A 405 response code deletes the stored device token and logs the user out.
            if (response != null && response.getResponseCode().equals(405)){
                SecurePrefs.deleteTokenDevice();
                LogOutAfirmat();
            }

        }
    }


    /**
     * Reads the version published on the app's store page and, when it differs from the installed
     * one, offers to open the store.
     */
    private class CheckAppVersionTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean bTeInternet;
        String newVersion;


        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(act);

        }
        protected Void doInBackground(Void... arg0)
        {

            if (bTeInternet)
            {

                // Jsoup loads the page with a 30 s timeout; an IOException is printed and leaves
                // newVersion null, so no dialog appears.
                try {
                    Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName())
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();
                    if (doc != null) {
                        // Each element whose own text contains "Current Version" is taken as a
                        // label, and the text of its siblings is read; each sibling overwrites
                        // newVersion, so the last one wins.
                        Elements versionElements = doc.getElementsContainingOwnText("Current Version");
                        for (Element versionElement : versionElements) {
                            if(versionElement.siblingElements() != null){
                                Elements versions = versionElement.siblingElements();
                                for (Element version : versions) {
                                    newVersion = version.text();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        protected void onPostExecute(Void result)
        {


            // The dialog needs the activity window, so nothing is shown once the menu has left the
            // front.
            if (isActivityAlive) {
                if (newVersion != null && !newVersion.equalsIgnoreCase("") &&
                    currentVersion != null && !currentVersion.equalsIgnoreCase("")) {
                    // The comparison is for equality, ignoring case, and not for order: "2.1.0"
                    // against "2.1.1" shows the dialog, and so does any other difference.
                    if (!newVersion.equalsIgnoreCase(currentVersion)){

                        new AlertDialog.Builder(act)
                            .setTitle(act.getResources().getString(R.string.nuevaVersion))
                            .setMessage(act.getResources().getString(R.string.nuevaVersionMarket))
                            .setPositiveButton(act.getResources().getString(R.string.actualizarVersion), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    act.runOnUiThread(new Runnable() {
                                        public void run() {

                                            // Same store opening as for the rating: the market:
                                            // scheme first, the web page if no app handles it.
                                            final String appPackageName = getPackageName();
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    });
                                }})
                            .setNegativeButton(act.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    }
                }
            }
        }

    }
}
