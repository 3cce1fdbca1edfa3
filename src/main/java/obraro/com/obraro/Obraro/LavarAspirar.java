/*
 * Runs a payment screen for a washing (Lavado) or vacuuming (Aspirado) bay at a gas station. A
 * station comes from the promotion's station id, the nearest station to the last location, or a
 * selection dialog. getPistaAvailableInfo then fetches the rele states and showPistaButtons draws
 * a pista grid; choosing a pista replaces it with an amount grid. The pay button runs
 * validarDatosPago, which builds a Refueling through calcularDatosPromocion, may validate a typed
 * promotion code on the server and re-enter itself, then picks a card and opens ConfirmarPago,
 * whose confirmation starts PaymentTask. The background tasks share the single progress dialog pd
 * and act on results only while IsVisible is true.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LavarAspirar extends ARepostar implements IOnFocusListenable, CustomDialog.IGestioPagament, PromocionesAdapter.PromocionesAdapterEvent{

    private View v;
    /**
     * Promotion applied to the payment: set by newInstance, by onClickButton, or by a
     * server-validated one in PromotionConfirmada, and cleared by calcularDatosPromocion when no
     * code is entered.
     */
    private Promotion promotion;

    /**
     * True for washing, false for vacuuming; it chooses the pista list, amount list, fuel type,
     * titles and promotions request.
     */
    private boolean isLavadoScreen;
    private TextView txt_selecciona_tipo_combustible;
    private View realizar_pago;
    /**
     * True while getPistaAvailableInfo runs, so the station field ignores taps until the rele
     * query ends.
     */
    boolean isLoading;

    /**
     * Promotion code for the payment; the empty string means none.
     */
    private String codiPromocion;
    private TableLayout tabla_valores;
    private View line_bottom;

    /**
     * Container and inflater kept from onCreateView so the grid buttons can be inflated later,
     * outside that call.
     */
    private ViewGroup Auxcontainer;
    private LayoutInflater Auxinflater;
    private Typeface type2;
    private Activity activity;

    /**
     * Single progress dialog shared by all tasks; each task dismisses it in onPostExecute, whether
     * or not the screen is visible.
     */
    private ProgressDialog pd = null;
    /**
     * Payment task whose result arrived while the fragment was paused; onResume replays it once
     * and clears it.
     */
    private PaymentTask tascaPendent;

    private ArrayList<Item_promocio_spinner> ItemsPromotions;

    /**
     * Refueling built by calcularDatosPromocion and read afterwards by validarDatosPago and
     * RealizarPago.
     */
    private Refueling r;

    /**
     * One-based pista number; 0 means none chosen yet. calcularDatosPromocion reads index
     * pistaSelected-1 of the station's list.
     */
    private int pistaSelected;
    private LinearLayout pista_seleccionada;
    private LinearLayout seleccion_pista;
    /**
     * Maps each pista number, taken from a JSON key without its rele prefix, to that rele's state
     * string.
     */
    private HashMap relesStates;

    private boolean IsVisible = false;
    /**
     * Id of the layout that receives the PromocionesAdapter fragment once promotions load.
     */
    private int iDinamicID = 0;

    /**
     * The fuel type stays Ninguno only until onCreateView replaces it with Lavado or Aspirado.
     */
    public LavarAspirar() {
        fuel = Vehicle.FuelType.Ninguno;
        importe = 0;
    }

    public static LavarAspirar newInstance(boolean _isLavadoScreen) {
        LavarAspirar fragment = new LavarAspirar();
        fragment.promotion = null;

        fragment.isLavadoScreen = _isLavadoScreen;
        return fragment;
    }

    /**
     * A promotion whose fuel type is Lavado or Ninguno opens the washing screen; any other fuel
     * type opens the vacuuming screen.
     */
    public static LavarAspirar newInstance(Promotion promo) {
        LavarAspirar fragment = new LavarAspirar();
        fragment.promotion = promo;
        if(promo.fuelType.equals(Vehicle.FuelType.Lavado) || promo.fuelType.equals(Vehicle.FuelType.Ninguno)) {
            fragment.isLavadoScreen = true;
        } else {
            fragment.isLavadoScreen = false;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.lavar_aspirar, container, false);

        // Giving the root a listener makes it clickable, so taps on its empty area are consumed by
        // it.
        v.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
            }
        });

        codiPromocion = "";

        activity = getActivity();

        Auxcontainer = container;
        Auxinflater = inflater;

        View inGasolinera = v.findViewById(R.id.gasolinera);
        TextView txt_gasolinera = (TextView) inGasolinera.findViewById(R.id.label);
        inputGasolinera = (TextView) inGasolinera.findViewById(R.id.input);

        txt_gasolinera.setText(getString(R.string.estacion));
        Typeface type3 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
        txt_gasolinera.setTypeface(type3);

        txt_selecciona_tipo_combustible = (TextView)v.findViewById(R.id.txt_selecciona_tipo_combustible);
        txt_selecciona_tipo_combustible.setVisibility(View.INVISIBLE);
        txt_selecciona_tipo_combustible.setTypeface(type3);


        realizar_pago = v.findViewById(R.id.realizar_pago);
        realizar_pago.setVisibility(View.INVISIBLE);

        // The promotion's station id is used only if it is non-empty, not the literal "null" and
        // positive; "12" loads station 12, while "0" falls back to the location-based choice.
        if ( promotion != null && promotion.estacionId != null && !promotion.estacionId.equals("") &&
                !promotion.estacionId.equals("null") && Integer.parseInt(promotion.estacionId) > 0) {
            GasStation gasstation_promo = SingletonObraro.getInstance().getGasStationByID(Integer.parseInt(promotion.estacionId));
            loadEstacion(gasstation_promo);
        }
        else {
            // Without a known location the field shows the prompt; otherwise the first station
            // ordered by coordinates is loaded, and any exception, such as an empty list, falls
            // back to the prompt.
            if (GetLocation.Lastlocation == null)
                inputGasolinera.setText(getString(R.string.seleccionEstacion));
            else
            {
                try {
                    loadEstacion(SingletonObraro.getInstance().getGasStationOrderByCoordinates(GetLocation.Lastlocation).get(0));
                }
                catch (Exception errorestacion)
                {
                    inputGasolinera.setText(getString(R.string.seleccionEstacion));
                }
            }
        }

        String msg = getString(R.string.alertLavadoBody);

        // The washing alert is shown each time the view is created.
        mostrarOneButton(getString(R.string.alertLavadoTitle), msg);


        // Reference to the fragment for the anonymous listener, whose own this is the listener.
        final LavarAspirar self = this;


        inputGasolinera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isLoading)
                    return;

                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one station dialog is shown.
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }


                SeleccionaGasolineraDialog _seleccionaGasolineraDialog = SeleccionaGasolineraDialog.newInstance(self,GetLocation.Lastlocation);
                _seleccionaGasolineraDialog.show(ft, "dialog");
            }
        });

        pista_seleccionada = (LinearLayout)v.findViewById(R.id.pista_seleccionada);
        seleccion_pista = (LinearLayout)v.findViewById(R.id.seleccion_pista);
        pista_seleccionada.setVisibility(View.GONE);

        tabla_valores = (TableLayout) v.findViewById(R.id.tabla_valores);
        line_bottom = v.findViewById(R.id.line_bottom_promocion);
        line_bottom.setVisibility(View.INVISIBLE);



        //Fuentes
        type2 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");

        TextView realizarPagoButton = (TextView) realizar_pago.findViewById(R.id.button);
        realizarPagoButton.setText(getString(R.string.realizarPagoButton));
        realizarPagoButton.setTypeface(type2);
        realizarPagoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validarDatosPago();
            }
        });

        ObraroAplication.trackScreen("Lavar/Aspirar", getActivity());


        if (promotion != null)
            codiPromocion = promotion.promotionCode;

        // Chosen here, after newInstance has set isLavadoScreen, so the fuel type matches the
        // screen.
        fuel = isLavadoScreen?Vehicle.FuelType.Lavado:Vehicle.FuelType.Aspirado;

        delegate = this;

        LinearLayout idinamic = (LinearLayout) v.findViewById(R.id.codigo_promocion_layout_new);
        // The id is kept because loadPromotionCombo adds the promotions fragment later, after the
        // task ends.
        iDinamicID = idinamic.getId();


         new loadPromotionCombo().execute();


        //si no tiene tarjetas
        if (SingletonObraro.getInstance().userData != null && (SingletonObraro.getInstance().userData.creditCards == null || SingletonObraro.getInstance().userData.creditCards.size() == 0)) {

            // If user data exists but holds no cards, a card request is started on a background
            // thread, before any payment is attempted.
            Runnable run  = new Runnable() {
                @Override
                public void run() {
                    UserController.getCreditCardsForUser();
                }
            };
            AsyncTask.execute(run);
        }
        return v;
    }

    /**
     * Asks for a manual code; the answer comes back through acceptPromocio or cancelPromocio.
     */
    private void preguntarCodiPromocio()
    {
        CustomDialog customDialog = CustomDialog.newInstance(getString(R.string.introducirCodigoInstrucciones),getString(R.string.confirmar),getString(R.string.cancelar));
        customDialog.setICustomDialog(this);
        customDialog.show(getActivity().getFragmentManager(),"CustomDialog");
    }

    @Override
    public void acceptPromocio(String code)
    {
        // The adapter is updated too, so the list shows the same code that will be sent.
        codiPromocion = code;
        promocionesAdapter.setManualCode(code);
    }

    @Override
    public void cancelPromocio()
    {
        codiPromocion = "";
        promocionesAdapter.setManualCode("");
    }

    /**
     * Receives a one-based pista number; only positive numbers update the label and switch the
     * grid to amounts.
     */
    public void pistaSelected(int pistaSelected) {
        this.pistaSelected = pistaSelected;
        if (pistaSelected > 0) {
            txt_selecciona_tipo_combustible.setText(getString(R.string.pistaSeleccionada)+" "+this.pistaSelected);
            ShowAmounts();
        }
    }

    /**
     * Replaces the grid with amount buttons in rows of three. col steps 1, 2, 0 through ++col % 3,
     * so 7 amounts give rows of 3, 3 and 1, and the last row gets two hidden fillers.
     */
    private void ShowAmounts(){

        // Leaving pista selection; the shared isSelectingPista flag now reads false.
        isSelectingPista = false;

        cleanTable();

        Activity contexte = getActivity();

        ArrayList<Button> buttonList = new ArrayList<Button>();

        ArrayList<String> amounts;
        if(isLavadoScreen)
            amounts = SingletonObraro.getInstance().amountsLavado;
        else
            amounts = SingletonObraro.getInstance().amountsAspirado;

        int col = 0;
        TableRow row = null;

        for (String amount : amounts) {

            if(col == 0)
            {
                row = new TableRow(contexte);
                tabla_valores.addView(row,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            }

            FrameLayout itemButtonValue = (FrameLayout)Auxinflater.inflate(R.layout.item_button_value,Auxcontainer, false);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
            params.weight = 1;

            itemButtonValue.setLayoutParams(params);

            final Button bt = (Button)itemButtonValue.findViewById(R.id.button);
            bt.setTypeface(type2);
            // Each amount string must parse as an integer, such as "10"; the label then reads
            // "10€".
            InicialitzaImportButton(bt, Integer.parseInt(amount), importe);


            bt.setText(amount + "€");
            buttonList.add(bt);


            row.addView(itemButtonValue);


            col = ++col % 3;

        }

        // Fill the last row with hidden buttons so the columns keep their width
        if (col != 0)
        {
            for (int i = col; i < 3; i++) {

                FrameLayout itemButtonValue = (FrameLayout)Auxinflater.inflate(R.layout.item_button_value,Auxcontainer, false);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
                params.weight = 1;

                itemButtonValue.setLayoutParams(params);

                final Button bt = (Button)itemButtonValue.findViewById(R.id.button);
                bt.setVisibility(View.GONE);
                row.addView(itemButtonValue);
            }
        }


        // The pay button appears only when at least one amount exists.
        if (amounts.size() > 0 ) {
            realizar_pago.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onPause() {
        // IsVisible gates every async result. Responses that arrive while the fragment is paused
        // show nothing, but a payment's, which waits for onResume.
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
        // Shows a back button and a title matching the screen type.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON,getString(isLavadoScreen?R.string.lavarButton:R.string.aspirarButton),PMenu.INVISIBLE);
        // A payment answered while the screen was paused is shown now
        PaymentTask tasca = tascaPendent;
        tascaPendent = null;
        // Called directly on the main thread with the stored response; with IsVisible now true it
        // shows the result.
        if (tasca != null) tasca.onPostExecute(null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the main menu title when the screen is destroyed.
        mListener.Custom_ActionBar(0,getString(R.string.menuTitle),PMenu.INVISIBLE);
    }

    /**
     * Checks run in order: station, then a non-zero amount, then the promotion. Card choice: no
     * cards with a positive charge is an error; more than one card with a positive charge opens
     * SeleccionaTarjeta; exactly one card is used directly; any other case, such as several cards
     * with a zero charge, pays with null and keeps idCard "0".
     */
    public void validarDatosPago()
    {
        if (selectedGasStation == null) {
            mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionEstacion));
            return;
        }
        else if (importe == 0)
        {
            mostrarOneButton(getString(R.string.error),getString(R.string.error_seleccion_importe_lavar));
            return;
        }

        // A false result also covers a pending server check of the code; that task re-enters here
        // through PromotionConfirmada.
        if (!calcularDatosPromocion())
            return;

        if ( (SingletonObraro.getInstance().userData.creditCards == null || SingletonObraro.getInstance().userData.creditCards.size() == 0) && r.importe_cobrado > 0)
        {
         mostrarOneButton(getString(R.string.error),getString(R.string.errorTarjetaAsignada));
        }
        else if (SingletonObraro.getInstance().userData != null && SingletonObraro.getInstance().userData.creditCards != null && SingletonObraro.getInstance().userData.creditCards.size() > 1 && r.importe_cobrado > 0)
        {
            SeleccionaTarjeta SeleccionaTarjetaFragment = SeleccionaTarjeta.newInstance(this,getString(isLavadoScreen?R.string.lavarButton:R.string.aspirarButton));
            mListener.TransaccioFragment(SeleccionaTarjetaFragment);
        }
        else if (SingletonObraro.getInstance().userData.creditCards != null && SingletonObraro.getInstance().userData.creditCards.size() == 1)
            RealizarPago(SingletonObraro.getInstance().userData.creditCards.get(0));
        else
        {
            RealizarPago(null);
        }


    }

    /**
     * Builds a fresh Refueling on each call: total and charged amount both start at importe, the
     * promotion amount at 0 and idCard at "0". The rele comes from the station's list for this
     * screen; pistaSelected 2 takes index 1.
     */
    public boolean calcularDatosPromocion() {

        r = new Refueling();

        r.combustible = fuel;

        r.idCard = "0";
        r.estacion = ""+selectedGasStation.idStation;
        r.importe_total = importe;
        r.importe_promocion = 0;
        r.importe_cobrado = importe;

        r.rele = (isLavadoScreen?selectedGasStation.numPistaLavado:selectedGasStation.numPistaAspirado).get(pistaSelected-1);

        if (codiPromocion != null && !codiPromocion.equals("")) {

            // The held promotion is used without a server call only if its code equals the entered
            // one and it has a discount type. After server validation PromotionConfirmada stores
            // the returned promotion, and this check runs again on it.
            if (promotion != null && promotion.promotionCode.equals(codiPromocion) && promotion.discountType != null) {
                r.promotionCode = promotion.promotionId;
            }
            else {
                // The code still has to be validated on the server
                RequestPromotionCondition(null, codiPromocion);
                return false;
            }
        } else {
            // With no code the held promotion is dropped, so no discount is applied.
            promotion = null;
        }

        //Promociones
        if (promotion != null) {
            // A non-null map stops the payment and carries its message under
            // Refueling.kerrorPromotion.
            HashMap errorPromo = r.calculateRefuelingWithPromotion(promotion, getResources());
            if (errorPromo != null) {
                mostrarOneButton(getString(R.string.error), (String) errorPromo.get(Refueling.kerrorPromotion));
                return false;
            }
        }

        return true;
    }

    @Override
    public void RealizarPago(CreditCard cardSelected) {

        if (cardSelected != null)
            r.idCard = cardSelected.idPayment;


        DialogFragment confirmarPagoDialog = ConfirmarPago.newInstance(r,this,pistaSelected);
        confirmarPagoDialog.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
        confirmarPagoDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the non-cancelable progress dialog, which ValidarPromocionTask dismisses when it ends.
     */
    private void RequestPromotionCondition(CreditCard cardSelected, String promotionCode) {

        Activity act = getActivity();
        pd = ProgressDialog.show(act,"",getString(R.string.enviandoDatos), true, false);


        new ValidarPromocionTask(cardSelected, promotionCode).execute();
    }

    /**
     * Stores the validated promotion and restarts validation from the start, rebuilding r with it.
     */
    private void PromotionConfirmada (CreditCard cardSelected, Promotion promotion) {
        this.promotion = promotion;
        validarDatosPago();
    }

    @Override
    public void PagamentConfirmat(boolean confirmarPago, Refueling refueling) {

        if (confirmarPago) {

            pd = ProgressDialog.show(getActivity(),"",getString(R.string.procesandoPago),true,false);

            new PaymentTask(refueling).execute();
        }
    }

    /**
     * Loads the promotions for this screen type. Connectivity is checked on the main thread before
     * the request runs in the background.
     */
    private class loadPromotionCombo extends AsyncTask<Void, Integer, Void> {

        private boolean bTeInternet;
        private ResponseServices promocionesResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if (bTeInternet) {

                promocionesResponse = UserController.getPromotionsForLavadoAspirado(isLavadoScreen);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The divider is shown even when the screen is not visible.
            line_bottom.setVisibility(View.VISIBLE);

            ArrayList<Promotion> listPromo = new ArrayList<Promotion>();

            // While visible, the adapter is added even after an error, then with an empty list;
            // while paused, nothing is added.
            if (IsVisible) {
                if (!bTeInternet) {
                    mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
                } else if (!promocionesResponse.responseOK()) {
                    mostrarOneButton(getString(R.string.error),getString(R.string.vuelvaIntentar));
                } else {

                    if (promocionesResponse.getObjectResponse() != null)
                        listPromo = (ArrayList<Promotion>) promocionesResponse.getObjectResponse();
                }

                promocionesAdapter = PromocionesAdapter.newInstance(listPromo,promotion);
                promocionesAdapter.setCustomEventListener(LavarAspirar.this);
                AddFragment(iDinamicID, promocionesAdapter);


            }

        }

    }

    /**
     * Created in loadPromotionCombo; acceptPromocio and cancelPromocio use it only after that task
     * has finished.
     */
    private PromocionesAdapter promocionesAdapter;

    @Override
    public void onClickButton(Promotion promotion)
    {
        if (promotion != null)
        {
            if (promotion.promotionId.equals("promocionManual"))
            {
                preguntarCodiPromocio();
                this.promotion = null;
                codiPromocion = "";
            }
            else
            {
                this.promotion = promotion;
                codiPromocion = promotion.promotionCode;
            }
        }
        else
        {
            this.promotion = null;
            codiPromocion = "";
        }
    }

    /**
     * Checks a typed promotion code with the server; a valid answer continues through
     * PromotionConfirmada.
     */
    private class ValidarPromocionTask extends AsyncTask<Void, Integer, Void> {

        private String promotionCode;
        private boolean bTeInternet;
        private ResponseServices rs;
        private CreditCard cardSelected;

        private ValidarPromocionTask(CreditCard _cardSelected, String _promotionCode) {
            cardSelected = _cardSelected;
            promotionCode = _promotionCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if (bTeInternet) {
                rs = UserController.getPromotionData(promotionCode,false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The progress dialog is closed whether or not the screen is visible, while the result
            // is dropped when it is not.
            if (pd != null)
                pd.dismiss();
            if (IsVisible) {
                if (!bTeInternet) {
                    mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
                } else if (!rs.responseOK()) {

                    mostrarOneButton(getString(R.string.error),getString(R.string.errorCodePromotion));
                } else {

                    Promotion mPromotion = (Promotion) rs.getObjectResponse();
                    PromotionConfirmada(cardSelected, mPromotion);
                }
            }
        }
    }

    /**
     * Sends the confirmed Refueling and, on success, replaces it with the server's version. Code
     * 405 means the card was refused; any other failure shows a generic error.
     */
    private class PaymentTask extends AsyncTask<Void, Integer, Void> {

        private boolean bTeInternet;
        private ResponseServices rs;
        private Refueling refueling;

        private PaymentTask(Refueling _refueling) {
            refueling = _refueling;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if (bTeInternet) {
                // The encrypted password from SecurePrefs goes with the request.
                rs = UserController.setRefueling(refueling, SecurePrefs.getPasswordXifrat());

                if (rs.responseOK()) {
                    refueling = (Refueling) rs.getObjectResponse();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null)
                pd.dismiss();
            if (IsVisible) {
                if (!bTeInternet) {
                    mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
                } else if (rs.responseOK()) {

                    PagoFinalizado fragmentPagoFinalizado = PagoFinalizado.newInstance(isLavadoScreen);
                    mListener.TransaccioFragment(fragmentPagoFinalizado);

                } else if (rs.getResponseCode() == 405) {
                    mostrarOneButton(getString(R.string.error),getString(R.string.errorPagoTarjetaDenegada));
                } else {
                    mostrarOneButton(getString(R.string.error),getString(R.string.pagoNoProcesado));
                }

            } else {
                // While paused the task keeps itself for onResume, so a finished payment is not
                // lost.
                tascaPendent = this;
            }
        }
    }

    /**
     * Null stations are ignored. The pista list is read from selectedGasStation after
     * LoadGasStattion has run with the new station.
     */
    public void loadEstacion(GasStation estacion) {
        if (estacion == null)
            return;

        LoadGasStattion(estacion);

        ArrayList lista_relese =  isLavadoScreen?selectedGasStation.numPistaLavado:selectedGasStation.numPistaAspirado;
        // A station without pistas of this type clears the grid, hides the controls and shows a
        // notice instead of querying the reles.
        if (lista_relese.size() == 0 ) {
            cleanTable();
            txt_selecciona_tipo_combustible.setVisibility(View.INVISIBLE);
            realizar_pago.setVisibility(View.INVISIBLE);
            mostrarOneButton("",getString(R.string.estacionSinPistas));
        }
        else
        {

            pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.buscandoPista), true, false);

            new getPistaAvailableInfo().execute();
        }
    }

    /**
     * Fetches the rele states for the selected station and, if the station reports state "1",
     * fills relesStates and draws the pista grid; other answers lead to showErrorConection.
     */
    private class getPistaAvailableInfo extends AsyncTask<Void, Integer, Void> {

        private boolean bTeInternet;
        private ResponseServices relesStatesResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            cleanTable();
            txt_selecciona_tipo_combustible.setVisibility(View.INVISIBLE);
            realizar_pago.setVisibility(View.INVISIBLE);

            bTeInternet = Connectivity.isConnected(getActivity());
            if (relesStates != null) {
                // The map is cleared rather than replaced, so states from an earlier station do
                // not remain.
                relesStates.clear();
            } else {
                relesStates = new HashMap();
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if (bTeInternet) {
                // Stations with an id of 0 or less are not queried, and the response stays null.
                if (selectedGasStation.idStation > 0) {


                    relesStatesResponse = UserController.getRelesStates(selectedGasStation.idStation);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null) {
                pd.dismiss();
            }

            if(IsVisible) {
                if (!bTeInternet)
                    mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
                else if (!relesStatesResponse.responseOK()) {
                    showErrorConection();
                } else if (relesStatesResponse.getResponseMessage() != null) {

                    // Only the first object of the array is read, and its station state must be
                    // "1". A key made of the rele prefix followed by 3 is stored under "3".
                    JSONArray releStatesJSON = relesStatesResponse.getResponseMessage().optJSONArray(Refueling.kreleStateRootJSON);

                    if(releStatesJSON != null && releStatesJSON.length() > 0) {
                        JSONObject releState = null;
                        try {
                            releState = (JSONObject) releStatesJSON.get(0);
                            if (releState != null && releState.optString(Refueling.kreleStationStateJSON) != null) {
                                if (releState.optString(Refueling.kreleStationStateJSON).equalsIgnoreCase("1")) {

                                    // Keys named with the rele prefix hold the state of each pista
                                    Iterator<String> iter = releState.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();

                                        if (key.contains(Refueling.kreleJSON)) {
                                            String pistaNumber = key.replace(Refueling.kreleJSON, "");
                                            relesStates.put(pistaNumber, releState.optString(key));
                                        }
                                    }
                                    showPistaButtons();

                                } else {
                                    showErrorConection();
                                }
                            } else {
                                showErrorConection();
                            }
                        } catch (JSONException e) {
                            showErrorConection();
                        }
                    } else {
                        showErrorConection();
                    }
                } else {
                    showErrorConection();
                }

            }

            // Reset even when the screen is not visible, so station taps work again.
            isLoading = false;
        }
    }

    /**
     * Draws one button per pista, numbered from 1, and resets pistaSelected to 0. Each rele value
     * in the station's list must be a key of relesStates; a pista is enabled only when its state
     * is "0".
     */
    private void showPistaButtons() {

        if (selectedGasStation == null)
            return;

        cleanTable();

        txt_selecciona_tipo_combustible.setVisibility(View.INVISIBLE);

        Activity contexte = getActivity();

        ArrayList<Button> buttonList = new ArrayList<Button>();

        isSelectingPista = true;
        pistaSelected = 0;

        int col = 0;
        TableRow row = null;
        int numPistas = isLavadoScreen?selectedGasStation.numPistaLavado.size():selectedGasStation.numPistaAspirado.size();
        for (int i = 1; i<=numPistas; i++) {

            if(col == 0)
            {
                row = new TableRow(contexte);
                tabla_valores.addView(row,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            }
            String rele =  isLavadoScreen?selectedGasStation.numPistaLavado.get(i-1):selectedGasStation.numPistaAspirado.get(i-1);
            // A rele in state "0" is free
            Boolean isEnabled = relesStates.get(rele).equals("0");

            FrameLayout itemButtonValue = (FrameLayout)Auxinflater.inflate(R.layout.item_button_value,Auxcontainer, false);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
            params.weight = 1;

            itemButtonValue.setLayoutParams(params);

            final Button bt = (Button)itemButtonValue.findViewById(R.id.button);

            bt.setEnabled(isEnabled);
            bt.setTypeface(type2);
            bt.setTextColor(getResources().getColorStateList(R.color.white));

            InicialitzaImportButton(bt, i, importe);
            bt.setText(""+i);
            buttonList.add(bt);


            row.addView(itemButtonValue);

            if(!isEnabled) {
                // Taken pistas are drawn at alpha 127 of 255, about half opacity.
                bt.getBackground().setAlpha(127);
            }
            col = ++col % 3;

        }

        if (col != 0)
        {
            for (int i = col; i < 3; i++) {

                FrameLayout itemButtonValue = (FrameLayout)Auxinflater.inflate(R.layout.item_button_value,Auxcontainer, false);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
                params.weight = 1;

                itemButtonValue.setLayoutParams(params);

                final Button bt = (Button)itemButtonValue.findViewById(R.id.button);
                bt.setVisibility(View.GONE);
                row.addView(itemButtonValue);
            }
        }

        // The pista title appears only when the station has pistas.
        if (numPistas > 0) {
            pista_seleccionada.setVisibility(View.VISIBLE);
            txt_selecciona_tipo_combustible.setText(getString(R.string.pistaSeleccionTitle));
            txt_selecciona_tipo_combustible.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loadEstacion can run from onCreateView before tabla_valores is looked up, so the first call
     * may see null.
     */
    private void cleanTable () {

        if (tabla_valores != null)
            tabla_valores.removeAllViews();
    }

    /**
     * Non-cancelable error dialog: OK only closes it, while the retry button shows the progress
     * dialog and runs the rele query again.
     */
    private void showErrorConection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.errorConexionCentro));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });

        builder.setNegativeButton(getString(R.string.volverIntentar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.buscandoPista));
                        new getPistaAvailableInfo().execute();
                    }
                });


        AlertDialog alertMostrarDialog = builder.show();
        // The message view exists only after show(), so it is centred afterwards.
        TextView messageView = (TextView) alertMostrarDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        alertMostrarDialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }


}
