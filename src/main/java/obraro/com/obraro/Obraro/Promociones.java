/*
 * Lists the promotions fetched by UserController.getPromotions on a background AsyncTask, with a
 * MyProgressImage fragment shown in a container until the result arrives. Tapping an inactive
 * promotion shows its conditions in a one-button dialog; tapping an active one opens a screen
 * picked by its fuel type, then by its promotion type, through the host listener. IsVisible and
 * bRecargar tie the task to the lifecycle: a result arriving while the fragment is paused is
 * dropped and the fetch runs again on the next onResume.
 */
package obraro.com.obraro.Obraro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;

public class Promociones extends MainFragment {

    public static Promociones newInstance() {
        Promociones fragment = new Promociones();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ListView lstPromociones;
    private CustomListAdapter_Promociones adapter;
    private MyProgressImage pgi = null;
    /**
     * True between onResume and onPause; onPostExecute checks it before touching fragments or
     * dialogs.
     */
    private boolean IsVisible = false;
    /**
     * Set when a result was dropped, so onResume knows to fetch again.
     */
    private boolean bRecargar = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.promociones, container, false);

        lstPromociones = (ListView)rootView.findViewById(R.id.lstPromociones);

        // An empty listener makes the root view consume taps so they don't reach views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The progress fragment is added into this view's own container and removed in
        // onPostExecute when a result is handled.
        FrameLayout container_promociones = (FrameLayout) rootView.findViewById(R.id.container_promociones);
        int containID = container_promociones.getId();
        pgi = MyProgressImage.newInstance();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.add(containID, pgi);
        tx.commit();

        // A fetch starts each time the view is created.
        new ObtenerDatosTask().execute();

        ObraroAplication.trackScreen("Promociones", getActivity());

        return rootView;
    }

    /**
     * Starts a new fetch but does not add the progress fragment again.
     */
    public void refreshPromotions() {
        new ObtenerDatosTask().execute();
    }

    private void LoadPromociones(ArrayList<Promotion> promociones) {

        // Each load builds a new adapter, replacing the previous list contents.
        adapter = new CustomListAdapter_Promociones(getActivity(), getResources(),promociones);
        lstPromociones.setAdapter(adapter);
        lstPromociones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Promotion promocion = (Promotion)lstPromociones.getItemAtPosition(position);

                // An inactive promotion shows only its conditions, in a dialog with no title.
                if (!promocion.activo) {
                    Utils.mostrarOneButton(getActivity(), null, promocion.condiciones);

                } else {
                    Fragment f = null;

                    if (promocion != null) {
                        // Fuel type is tested first, so a wash or vacuum promotion opens
                        // LavarAspirar whatever its promotionType is.
                        if (promocion.fuelType.equals(Vehicle.FuelType.Lavado) || promocion.fuelType.equals(Vehicle.FuelType.Aspirado)) {
                            f =	LavarAspirar.newInstance(promocion);
                            mListener.TransaccioFragment(f);
                        } else if (promocion.promotionType.equals(Promotion.PromotionType.Repostaje)) {
                            f =	Repostar.newInstance(promocion);
                            mListener.TransaccioFragment(f);
                        } else if (promocion.promotionType.equals(Promotion.PromotionType.RepostajeProfesional)) {
                            f =	RepostarProfesional.newInstance(promocion);
                            mListener.TransaccioFragment(f);
                        } else if (promocion.promotionType.equals(Promotion.PromotionType.Externo)) {
                            // External and club promotions open only when urlPromotion is
                            // non-empty; otherwise the tap does nothing.
                            if (promocion.urlPromotion != null && !promocion.urlPromotion.equals("")) {
                                f = VisorWebView.newInstance(promocion.urlPromotion);
                                mListener.TransaccioFragment(f);
                            }
                        } else if (promocion.promotionType.equals(Promotion.PromotionType.ClubObraro)) {
                            if (promocion.urlPromotion != null && !promocion.urlPromotion.equals("")) {
                                // Example: base URL U with promotionId 7 opens U?promocion=7&id=
                                // followed by the user's token, with the promotion title passed
                                // along.
                                f = VisorWebView.newInstance(promocion.urlPromotion + "?promocion=" + promocion.promotionId + "&id=" + SingletonObraro.getInstance().userData.tokenUser, promocion.promotionTitle);
                                mListener.TransaccioFragment(f);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Holds the connectivity flag and the service response from one fetch; each refresh creates a
     * new task.
     */
    private class ObtenerDatosTask extends AsyncTask<Void, Integer, Void> {
        private ArrayList<Promotion> lstPromociones;
        private ResponseServices rs;
        private boolean bTeInternet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Connectivity is checked on the UI thread before the background step; when offline
            // doInBackground does nothing and rs stays null.
            bTeInternet = Connectivity.isConnected(getActivity());
            lstPromociones = null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (bTeInternet) {
                rs = UserController.getPromotions();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Acts only while resumed, because the fragment transaction and dialogs need an active
            // screen. A result arriving while paused is discarded and onResume loads again.
            bRecargar = !IsVisible;
            if (IsVisible) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(pgi);
                ft.commit();

                // Connectivity is checked before rs, because rs was never set when offline.
                if (!bTeInternet) {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                } else if (!rs.responseOK()) {
                    mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
                } else { // Cargar Productos
                    // The response object is cast to a promotion list; only this branch reads it.
                    lstPromociones = (ArrayList<Promotion>) rs.getObjectResponse();

                    LoadPromociones(lstPromociones);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so a task finishing from now on is dropped and marked for
        // reload.
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
        // The flag is reset before refreshing so one dropped result triggers one fetch.
        if (bRecargar) {
            bRecargar = false;
            refreshPromotions();
        }
        // The bar is set on every resume with the back icon and the promotions title.
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON, getString(R.string.promocionesMenu), PMenu.PROMOCIO);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy the bar is set to BACK_BUTTON, still with the promotions title.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.promocionesMenu), PMenu.PROMOCIO);
    }
}
