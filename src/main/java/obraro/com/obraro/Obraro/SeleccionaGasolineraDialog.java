/*
 * Shows a full-screen dialog where the user picks a gas station from a list or from map pins,
 * toggled by two tabs. The stations come from SingletonObraro, sorted by coordinates when a
 * location was passed in. The list and the map both read gasolinerasAll, and map pins are tied
 * back to their stations through dicMarker. A pick is stored in SelectedGasStation and the dialog
 * is dismissed. onDismiss then hands that value, which may be null, to whichever caller
 * newInstance recorded.
 */
package obraro.com.obraro.Obraro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Hashtable;

public class SeleccionaGasolineraDialog extends DialogFragment implements View.OnClickListener, OnMapReadyCallback {


    /**
     * Caller that receives the selection. When it is non-null, onDismiss reports to it and
     * lavarAspirar is ignored.
     */
    private ARepostar repostar;
    /**
     * Second kind of caller, reached only when repostar is null.
     */
    private LavarAspirar lavarAspirar;


    private TextView txtlista;
    private TextView txtmapa;
    /**
     * True while the list is showing. onClick sets it from the tab tapped.
     */
    private boolean bLista = true;

    /**
     * When non-null, onCreateView asks the singleton for stations ordered by these coordinates
     * instead of the plain list.
     */
    private Location location;
    /**
     * Shared by the list adapter and the map markers. It is assigned in onCreateView before
     * getMapAsync registers onMapReady, so it is set before the markers are built.
     */
    private ArrayList<GasStation> gasolinerasAll;
    private CustomListAdapter_Gasolineres adapter_gasolineres;

    private ListView lstGasolinereas;

    private FrameLayout fmMapa;

    /**
     * Stays null until a list row or a marker's info window is chosen. onDismiss forwards it
     * unchanged, so closing without a pick passes null.
     */
    private GasStation SelectedGasStation;

    /********************* MAPA ********************************/

    private SupportMapFragment mMapFragment;
    private final static String MAP_FRAGMENT_TAG = "map";

    /**
     * Maps each marker's id to its station so an info-window click can find the station. It is
     * rebuilt on every onMapReady.
     */
    private Hashtable<String, GasStation> dicMarker;


    /**
     * Centres the camera at zoom 10 on the last known location. Without one, it uses the fixed
     * point (39, -3) at zoom 5. It then adds one pin per station.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (GetLocation.Lastlocation != null) {

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GetLocation.Lastlocation.getLatitude(), GetLocation.Lastlocation.getLongitude()), 10));

        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39, -3), 5));
        }


        dicMarker = new Hashtable<>();


        for (GasStation station : gasolinerasAll
                ) {

            // An anchor of (0, 1) places the bottom-left corner of the pin image on the station's
            // coordinates.
            Marker m = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.map_pin))
                    .title(station.name)
                    .snippet(station.province)
                    .anchor(0.0f, 1.0f).position(new LatLng(station.latitude, station.longitude)));



            dicMarker.put(m.getId(), station);
        }

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                marker.hideInfoWindow();

                // The lookup gives null for any marker not added in the loop above, and those
                // clicks are ignored.
                GasStation Station = dicMarker.get(marker.getId());

                if (Station != null) {

                    SelectedGasStation = Station;

                    // esperamos 50ms antes de cerrar el dialogo
                    myHandler.postDelayed(closeDialog, 50);

                }
            }


        });
    }

    // cierra el dialogo desde el hilo principal
    private Runnable closeDialog = new Runnable() {

        @Override

        public void run() {
            // Runs on the thread of myHandler, which onCreate creates, so dismiss happens there
            // after the 50 ms delay.
            dismiss();
        }
    };


    /*************************************************************/


    public static SeleccionaGasolineraDialog newInstance(ARepostar repostar, android.location.Location location) {
        // Stores its arguments in fields rather than in the arguments Bundle. lavarAspirar is left
        // unset, so onDismiss reports to repostar.
        SeleccionaGasolineraDialog d = new SeleccionaGasolineraDialog();
        d.repostar = repostar;
        d.location = location;


        return d;
    }

    public static SeleccionaGasolineraDialog newInstance(LavarAspirar lavarAspirar, android.location.Location location) {
        SeleccionaGasolineraDialog d = new SeleccionaGasolineraDialog();
        // Cleared explicitly so onDismiss falls through to lavarAspirar.
        d.repostar = null;
        d.lavarAspirar = lavarAspirar;
        d.location = location;

        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT on both axes makes the dialog window fill the screen. This is set in
            // onStart, where getDialog has a window to size.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

    }


    // handler
    private Handler myHandler;

    @Override
    public void onCreate(Bundle bn) {
        super.onCreate(bn);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        // Created here, before any view or map exists, so myHandler is ready when an info-window
        // click posts closeDialog.
        myHandler = new Handler();

        // Get tracker.
        ObraroAplication.trackScreen("Gasolineras",getActivity());
    }




    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();

        // Changes the window attributes in place so the dialog enters and leaves with the
        // DialogAnimation style.
        wlp.windowAnimations = R.style.DialogAnimation;


        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.selecciona_gasolinera, container, false);

        fmMapa = (FrameLayout) view.findViewById(R.id.fmMapa);

        lstGasolinereas = (ListView) view.findViewById(R.id.lstGasolinera);



        // With a location, the list comes back sorted by coordinates. Without one, the singleton's
        // gasStationList is used as it is.
        if (location != null) {


            gasolinerasAll = SingletonObraro.getInstance().getGasStationOrderByCoordinates(location);

        } else
            gasolinerasAll = SingletonObraro.getInstance().gasStationList;


        adapter_gasolineres = new CustomListAdapter_Gasolineres(getActivity(), gasolinerasAll, getResources());

        lstGasolinereas.setAdapter(adapter_gasolineres);

        lstGasolinereas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // Reads the station back from the adapter, so the row position maps to
                // gasolinerasAll in its current order.
                GasStation Station = (GasStation) lstGasolinereas.getItemAtPosition(position);

                if (Station != null) {

                    SelectedGasStation = Station;

                    // Dismisses at once. The selection reaches the caller through onDismiss.
                    dismiss();
                }

            }

        });


        TextView btnSalir = (TextView) view.findViewById(R.id.btn_salir);
        btnSalir.setOnClickListener(this);

        // The typeface is loaded from the asset again each time the view is created.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        btnSalir.setTypeface(myTypeface);

        btnSalir.setOnClickListener(this);


        // buscamos el fragment
        mMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        // si no esta, lo creamos
        if (mMapFragment == null) {
            // A new map fragment is made only when none is found under MAP_FRAGMENT_TAG.
            // getMapAsync is registered only in this branch, so onMapReady and its markers depend
            // on it being taken.
            mMapFragment = SupportMapFragment.newInstance();
            // creamos el fragment
            getChildFragmentManager().beginTransaction().add(R.id.fmMapa, mMapFragment).commit();
            // Runs the add at once so the map fragment is attached before getMapAsync is called.
            getChildFragmentManager().executePendingTransactions();
            // ponemos callback
            mMapFragment.getMapAsync(this);
        }


        txtlista = (TextView) view.findViewById(R.id.lista);
        txtmapa = (TextView) view.findViewById(R.id.mapa);

        // Both tabs route to onClick, which tells them apart by view id.
        txtlista.setOnClickListener(this);
        txtmapa.setOnClickListener(this);


        return view;
    }


    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
        // Delivers the selection after any kind of dismissal, including the exit button, where
        // SelectedGasStation is still null.
        if (repostar != null)
            repostar.LoadGasStattion(SelectedGasStation);
        else if (lavarAspirar != null)
            lavarAspirar.loadEstacion(SelectedGasStation);
    }


    /*************************** on Click ********************************************************/


    @Override
    public void onClick(View v) {

        // Each label shows its own view.
        if (v.getId() == R.id.lista || v.getId() == R.id.mapa) {
            // The assignment sets bLista to true for the list tab and false for the map tab, and
            // that same value picks the branch.
            if (bLista = (v.getId() == R.id.lista)) {
                // cambiamos a listado

                Utils.mySetBackgroundDrawable(txtlista, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_blue));
                Utils.mySetBackgroundDrawable(txtmapa, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_gray));

                txtlista.setTextColor(getResources().getColor(R.color.white));
                txtmapa.setTextColor(getResources().getColor(R.color.separadorColor));

                // Only one of the two panes is visible at a time. The map stays attached while
                // hidden.
                fmMapa.setVisibility(View.GONE);
                lstGasolinereas.setVisibility(View.VISIBLE);
            } else {
                // cambiamos a mapa

                Utils.mySetBackgroundDrawable(txtlista, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_gray));
                Utils.mySetBackgroundDrawable(txtmapa, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_blue));

                txtlista.setTextColor(getResources().getColor(R.color.separadorColor));
                txtmapa.setTextColor(getResources().getColor(R.color.white));

                fmMapa.setVisibility(View.VISIBLE);
                lstGasolinereas.setVisibility(View.GONE);

            }

        } else if (v.getId() == R.id.btn_salir) {
            // Closes without setting a station, so onDismiss passes null to the caller.
            dismiss();
        }
    }



}
