/*
 * Shows the promotion categories screen. On creation it adds a placeholder fragment and starts a
 * background task that fetches the category list when the device is connected. When the result
 * arrives it removes the placeholder and either shows an error dialog or builds one tile fragment
 * per category. Each tile calls back with a category id, which is looked up in allCatagories to
 * open either a Promociones screen or a VisorWebView for the category URL. IsVisible, set in
 * onResume and cleared in onPause, gates the result handling, and the inherited mListener drives
 * navigation and the action bar.
 */
package obraro.com.obraro.Obraro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CategoryPromotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class CategoriasPromociones extends MainFragment
{
    private Timer myTimer;
    private CustomListAdapter_Promociones adapter;
    private int iDinamicID = 0;
    private MyProgressImage pgi = null;
    /**
     * Maps id_categoria to its CategoryPromotion. It is filled in LoadCategorias and read by
     * showCategoryScreen, and a repeated id keeps the last item.
     */
    private HashMap allCatagories;
    final int PERMISSIONS_STORAGE = 999;

    /**
     * True only between onResume and onPause; results that arrive outside that window are dropped.
     */
    private boolean IsVisible = false;

    /**
     * Factory method to create a new instance of this fragment.
     */
    public static CategoriasPromociones newInstance() {
        CategoriasPromociones fragment = new CategoriasPromociones();
        return fragment;
    }

    public CategoriasPromociones() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.categorias_promociones, container, false);
        // An empty listener makes the root view clickable, so touches on it are consumed here
        // instead of reaching views behind this fragment.
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });


        FrameLayout flPromociones = v.findViewById(R.id.container_categorias_promociones );
        int idPgi = flPromociones.getId();

        // The pgi fragment is added into the promotions frame before the fetch starts and is
        // removed again in onPostExecute.
        pgi = MyProgressImage.newInstance();
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(idPgi, pgi);
        fragmentTransaction.commit();

        LinearLayout parentContainer = v.findViewById(R.id.ln_categories);
        // Id of ln_categories, which is passed to AddFragment for every category tile.
        iDinamicID = parentContainer.getId();

        loadInfoScreen();

        ObraroAplication.trackScreen("Promociones", getActivity());

        return v;
    }

    private void loadInfoScreen() {

        new ObtenerDatosTask().execute();
    }
    /**
     * Splits the list by size_categoria: items equal to 1 become one full-width tile each, and all
     * others are paired two per row. All full-width tiles are added before any paired rows,
     * whatever the order of the list.
     */
    private void LoadCategorias(final ArrayList<CategoryPromotion> lstCategorias) {
        allCatagories = new HashMap();

        ArrayList<CategoryPromotion> lstCatFullSize =  new ArrayList<CategoryPromotion>();;
        ArrayList<CategoryPromotion> lstCatMidSize =  new ArrayList<CategoryPromotion>();

        for (CategoryPromotion item:lstCategorias ) {
            if(item.size_categoria == 1){
                lstCatFullSize.add(item);
            }else{
                lstCatMidSize.add(item);
            }
            allCatagories.put(item.id_categoria, item);
        }

        for (CategoryPromotion item:lstCatFullSize ) {
            CategoryFullSize categori = CategoryFullSize.newInstance(item.titulo_categoria, item.imagen_categoria);
            final String idCategory = item.id_categoria;
            categori.setCustomEventListener(new CategoryFullSize.CategoryCustomEvent() {
                @Override
                public void onClickButton() {
                    showCategoryScreen(idCategory);
                }
            });
            AddFragment(iDinamicID, categori);
        }

        // Steps by two, so an odd count leaves the last row with a null right item; for example, 5
        // items give the rows (0,1), (2,3) and (4, none).
        for(int i=0; i < lstCatMidSize.size(); i+=2){
            CategoryPromotion leftItem = lstCatMidSize.get(i);
            CategoryPromotion rightItem = null;
            if((i+1) < lstCatMidSize.size()) rightItem = lstCatMidSize.get(i+1);

            CategoryMidSize categori =  CategoryMidSize.newInstance(leftItem.titulo_categoria
                    , leftItem.imagen_categoria
                    , ((rightItem!=null)?rightItem.titulo_categoria:null)
                    , ((rightItem!=null)?rightItem.imagen_categoria:null));

            final String idLeftCategory = leftItem.id_categoria;
            // The ids are captured as final locals so that each row's listener resolves its own
            // pair; isLeft picks between them.
            final String idRightCategory = (rightItem!=null)?rightItem.id_categoria:null;

            categori.setCustomEventListener(new CategoryMidSize.CategoryCustomEvent() {
                @Override
                public void onClickButton(boolean isLeft) {
                    showCategoryScreen((isLeft)?idLeftCategory:idRightCategory);
                }
            });
            AddFragment(iDinamicID, categori);
        }
    }

    /**
     * Runs the fetch off the UI thread, while the connectivity check runs first on the UI thread
     * in onPreExecute.
     */
    private class ObtenerDatosTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean bTeInternet;
        private ResponseServices rs;
        private ArrayList<CategoryPromotion> lstCategorias;

        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
            lstCategorias = null;
        }

        protected Void doInBackground(Void... params)
        {
            // rs stays null when offline; onPostExecute checks bTeInternet first, so it never
            // reads rs in that case.
            if (bTeInternet) rs = UserController.getSubCategoryFromPromotion();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // If the fragment is paused by the time the result arrives, nothing happens: the pgi
            // fragment stays in place and no tiles are built.
            if(IsVisible) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(pgi);
                fragmentTransaction.commit();

                if (!bTeInternet) {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                } else if (!rs.responseOK()) {
                    mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
                } else {
                    // Assumes that a successful response carries an ArrayList of
                    // CategoryPromotion.
                    lstCategorias = (ArrayList<CategoryPromotion>) rs.getObjectResponse();
                    LoadCategorias(lstCategorias);
                }
            }
        }
    }

    /**
     * Ignores null or empty ids and ids that are not in allCatagories. A tipo_categoria of 0 opens
     * Promociones; any other type opens a VisorWebView with the category URL and title, but only
     * when that URL is non-empty.
     */
    private void showCategoryScreen(String idCategory){
        if (idCategory == null || idCategory.length() == 0) return;

        CategoryPromotion item = (CategoryPromotion)allCatagories.get(idCategory);

        if(item != null){
            if(item.tipo_categoria==0){
                Promociones fragment = Promociones.newInstance();
                mListener.TransaccioFragment(fragment);
            }else{

                if ( item.url_catagoria != null &&  item.url_catagoria.length() > 0){

                    VisorWebView fragment =  VisorWebView.newInstance(item.url_catagoria, item.titulo_categoria);
                    mListener.TransaccioFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onPause() {
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;

        // Sets the action bar to a back button with the promotions title while this screen is
        // showing.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.promocionesMenu), PMenu.PROMOCIO);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the action bar to the menu title with no button when the fragment is destroyed.
        mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
    }
}
