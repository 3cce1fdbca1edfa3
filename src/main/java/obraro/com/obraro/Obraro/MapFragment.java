/*
 * Shows the gas stations held in SingletonObraro in two views of one layout: a list through
 * CustomListAdapter_Gasolineres and a Google map in a child SupportMapFragment. onCreateView reads
 * the shared station list, sets up the adapter, reuses or attaches the map fragment and asks it
 * for its map. onMapReady then centres the camera on the last known location and drops one pin per
 * station. The two tab labels switch which of the map frame and the list is shown. The list and
 * the map read the same list object, which is assigned before the map is requested.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapFragment extends MainFragment implements View.OnClickListener,OnMapReadyCallback {

    /**
     * Lets onCreateView find the child map fragment again after the view is rebuilt, so a second
     * map fragment is not added.
     */
    private static final String MAP_FRAGMENT_TAG = "map";

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment ;

    private int iFrameMapaID;
    private FrameLayout fmMapa;
    /**
     * Updated by onClick on each tab tap to record which tab was chosen; nothing else in this
     * class reads it.
     */
    private boolean bLista = true;
    private TextView txtlista,txtmapa;
    private ListView lstGasolinereas;

    // Adaptador que pinta las gasolineras en la lista.
    private CustomListAdapter_Gasolineres adapter_gasolineres ;
    private ArrayList<GasStation> gasolinerasAll;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The camera moves only when a location fix exists; otherwise the map keeps its default
        // position. Zoom 10 frames roughly a city-sized area around that point.
        if(GetLocation.Lastlocation != null){
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GetLocation.Lastlocation.getLatitude(),GetLocation.Lastlocation.getLongitude()),10));
        }

        // Iterates the list taken from the singleton in onCreateView. Anchor (0,1) places the pin
        // image's bottom-left corner on the station's coordinates. The Maps SDK shows one info
        // window at a time, so the last marker's window is the one left open.
        for (GasStation gasStation : gasolinerasAll) {

            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
                    .title(gasStation.name)
                    .snippet(gasStation.province)
                    .anchor(0, 1)
                    .position(new LatLng(gasStation.latitude, gasStation.longitude)))
                    .showInfoWindow();
        }



    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.selecciona_gasolinera, container, false);

        fmMapa = layout.findViewById(R.id.fmMapa);
        // ID of the frame that the transaction below uses as the map fragment's container.
        iFrameMapaID = fmMapa.getId();

        txtlista = layout.findViewById(R.id.lista);
        txtmapa  = layout.findViewById(R.id.mapa);
        // opcions de travessaments entre Fragments
        txtlista.setOnClickListener	(this);
        txtmapa.setOnClickListener(this);

        lstGasolinereas = layout.findViewById(R.id.lstGasolinera);

        // This is the singleton's own list object, so the adapter and the markers both show its
        // current contents.
        gasolinerasAll = SingletonObraro.getInstance().gasStationList;

        adapter_gasolineres =  new CustomListAdapter_Gasolineres(getActivity(), gasolinerasAll, getResources());
        lstGasolinereas.setAdapter( adapter_gasolineres );

        // The map lives with this fragment, so a rebuilt view shows it again; each view asks for its map
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment)fm.findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mMapFragment == null)
        {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            // The commit runs asynchronously. getMapAsync is still called on the fragment instance
            // straight away, and the callback arrives once that fragment's map exists.
            fragmentTransaction.add(iFrameMapaID, mMapFragment, MAP_FRAGMENT_TAG);
            fragmentTransaction.commit();

        }
        // This fragment is the OnMapReadyCallback, so onMapReady receives the map. Each new view
        // makes this request again.
        mMapFragment.getMapAsync(this);


        return layout;
    }


    @Override
    public void onClick(View btn) {

        int res = btn.getId();
        // Only the two tab labels change the display. Any other ID falls through to the branches
        // below.
        if (res == R.id.lista || res == R.id.mapa)
        {

            // The assignment inside the condition stores the tapped tab and branches on it.
            // Tapping lista sets true and shows the list; tapping mapa sets false and shows the
            // map.
            if ( bLista = (res == R.id.lista))
            {
                //##############################
                //	ANAR LLISTA ( L )
                //##############################
                Utils.mySetBackgroundDrawable(txtlista,  Utils.getDrawable(getResources(),R.drawable.shape_chart_left_blue));
                Utils.mySetBackgroundDrawable(txtmapa,   Utils.getDrawable(getResources(),R.drawable.shape_chart_right_gray));
                txtlista.setTextColor(getResources().getColor(R.color.white));
                txtmapa.setTextColor	(getResources().getColor(R.color.separadorColor));

                // GONE removes the map frame from layout rather than only hiding it. The child map
                // fragment stays attached.
                fmMapa.setVisibility(View.GONE);
                lstGasolinereas.setVisibility(View.VISIBLE);
            }
            else
            {
                //##############################
                //	ANAR MAPA
                //##############################
                Utils.mySetBackgroundDrawable(txtlista,  Utils.getDrawable(getResources(), R.drawable.shape_chart_left_gray));
                Utils.mySetBackgroundDrawable(txtmapa,   Utils.getDrawable(getResources(), R.drawable.shape_chart_right_blue));
                txtlista.setTextColor	(getResources().getColor(R.color.separadorColor));
                txtmapa.setTextColor	(getResources().getColor(R.color.white));

                // Only visibility changes here, so the map and its markers are not recreated when
                // switching back.
                fmMapa.setVisibility(View.VISIBLE);
                lstGasolinereas.setVisibility(View.GONE);
            }
        }
        else if (res == R.id.btn_salir)
        {

        }
    }

}
