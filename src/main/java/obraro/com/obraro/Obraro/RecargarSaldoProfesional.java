/*
 * Lets a user top up a prepaid balance by choosing a preset or typed amount, optionally applying a
 * promotion, picking a card and confirming payment. onCreateView wires the amount controls and
 * starts loadPromotionCombo, which fills the promotion spinner; the spinner's selection sets
 * promotion and codiPromocion. The pay button runs validarDatosPago, which builds a Refueling in
 * calcularDatosPromocion and detours through ValidarPromocionTask when the code still needs server
 * validation. It then routes to card selection or to RealizarPago and its confirmation dialog. A
 * confirmed payment runs PaymentTask, whose result is shown only while IsVisible is true and is
 * otherwise parked in tascaPendent for onResume to replay.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RecargarSaldoProfesional extends ARepostar implements IOnFocusListenable, ICustomSpinner_EventsListener, CustomDialog.IGestioPagament {

    private Activity activity;
    /**
     * Promotion applied to the top-up. It may come from newInstance, the spinner, a placeholder
     * built in acceptPromocio, or the server reply in PromotionConfirmada. calcularDatosPromocion
     * clears it when codiPromocion is empty.
     */
    private Promotion promotion;
    RepostarProfesional repostarProfesional;
    CustomSpinner spnPromocio;
    /**
     * Code the user chose, where an empty string means no promotion. calcularDatosPromocion
     * compares it with promotion.promotionCode to decide whether the server must validate it
     * first.
     */
    private String codiPromocion;
    private LinearLayout codigo_promocion_layout;
    private TextView label_promocion;
    private View line_bottom;
    private EditText inputOtroImporte;
    private FrameLayout frame_imports;
    /**
     * Spinner entries: keys -1, 0 and 1 for the prompt, "none" and manual entry, then one entry
     * per promotion from key 2 on, so each entry's list index is its key plus one. It is null
     * until LoadSpinner runs.
     */
    private ArrayList<Item_promocio_spinner> ItemsPromotions;
    /**
     * Progress dialog shared by the promotion check and the payment. Each task dismisses it when
     * it finishes.
     */
    private ProgressDialog pd = null;
    /**
     * Payment task whose result arrived while the fragment was paused. onResume takes it, clears
     * the field and replays its onPostExecute.
     */
    private PaymentTask tascaPendent;
    /**
     * True only between onResume and onPause. The tasks show dialogs or navigate only while it is
     * set.
     */
    private boolean IsVisible = false;
    /**
     * Built anew on each calcularDatosPromocion call and handed to ConfirmarPago. RealizarPago
     * adds the card id to it.
     */
    private Refueling refueling;

    /**
     * Starts with no fuel type and an amount of 0, which validarDatosPago rejects as no amount
     * chosen.
     */
    public RecargarSaldoProfesional() {
        super();
        fuel = Vehicle.FuelType.Ninguno;
        importe = 0;
    }

    /**
     * The three factories differ only in what they preset. A non-null repostarProfesional is told
     * the topped-up amount after a successful payment. A preset promotion is preselected and may
     * prefill its minimum amount in onCreateView.
     */
    public static RecargarSaldoProfesional newInstance(RepostarProfesional repostarProfesional) {
        RecargarSaldoProfesional fragment = new RecargarSaldoProfesional();
        fragment.repostarProfesional = repostarProfesional;
        fragment.promotion= null;
        return fragment;
    }

    public static RecargarSaldoProfesional newInstance(RepostarProfesional repostarProfesional, Promotion promotion) {
        RecargarSaldoProfesional fragment = new RecargarSaldoProfesional();
        fragment.repostarProfesional = repostarProfesional;
        fragment.promotion=promotion;
        return fragment;
    }
    public static RecargarSaldoProfesional newInstance(Promotion promotion) {
        RecargarSaldoProfesional fragment = new RecargarSaldoProfesional();
        fragment.promotion=promotion;
        fragment.repostarProfesional= null;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
        // Shows the back icon and this title while the screen is up; onDestroy switches the action
        // bar back.
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON,getString(R.string.repostarProfesionalMenu),PMenu.INVISIBLE);
        // A top-up answered while the screen was paused is shown now
        PaymentTask tasca = tascaPendent;
        tascaPendent = null;
        // IsVisible was set just above, so the replayed onPostExecute now shows the outcome
        // instead of parking the task again.
        if (tasca != null) tasca.onPostExecute(null);
    }
    @Override
    public void onPause() {
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving restores the back button and the professional refuelling menu state, and hides
        // any keyboard still open on the custom amount field.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON,getString(R.string.repostarProfesionalMenu),PMenu.REPOSTAJE_PROFESIONAL);
        Utils.HideKeyBoard(inputOtroImporte,getActivity());
    }

    @Override    public void onCreate(Bundle savedInstanceState) {        super.onCreate(savedInstanceState);    }
    /**
     * A spinner popup takes window focus. When focus returns after the spinner was opened, the
     * closed event is fired by hand so its listener learns the popup is gone.
     */
    @Override    public void onWindowFocusChanged(boolean hasFocus) { if (spnPromocio.hasBeenOpened() && hasFocus) spnPromocio.performClosedEvent();    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recargar_saldo_profesional, container, false);
        // An empty click listener makes the root clickable, so taps on its background are consumed
        // instead of reaching views behind the fragment.
        rootView.setOnClickListener(new View.OnClickListener() {            @Override            public void onClick(View view) {   }        });
        activity=getActivity();
        codiPromocion="";

        final View otro_importe=rootView.findViewById(R.id.otro_importe);
        TextView label=(TextView)otro_importe.findViewById(R.id.label);
        inputOtroImporte=(EditText)otro_importe.findViewById(R.id.input);
        label.setText(getString(R.string.recargarSaldoImporte));
        inputOtroImporte.setHint(getString(R.string.recargarSaldoImporte));
        inputOtroImporte.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The Next action only hides the keyboard. Returning true stops focus from moving on.
        inputOtroImporte.setOnEditorActionListener(new TextView.OnEditorActionListener() {                    @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                Utils.HideKeyBoard(inputOtroImporte,activity);
                return true;
            } return false;        }    });
        // Nine preset buttons are set up through the shared helper InicialitzaImportButton, with
        // the values 50 to 500.
        InicialitzaImportButton(rootView, R.id.button11, 50,0);
        InicialitzaImportButton(rootView, R.id.button12, 75,0);
        InicialitzaImportButton(rootView, R.id.button13, 100,0);
        InicialitzaImportButton(rootView, R.id.button21, 120,0);
        InicialitzaImportButton(rootView, R.id.button22, 150,0);
        InicialitzaImportButton(rootView, R.id.button23, 200,0);
        InicialitzaImportButton(rootView, R.id.button31, 300,0);
        InicialitzaImportButton(rootView, R.id.button32, 400,0);
        InicialitzaImportButton(rootView, R.id.button33, 500,0);

        frame_imports=(FrameLayout)rootView.findViewById(R.id.frame_imports);
        final TextView recargar_otro_importe=(TextView)rootView.findViewById(R.id.recargar_otro_importe);
        // Switching to a typed amount resets importe to 0 and shows the input. It also collapses
        // the preset grid and hides this link.
        recargar_otro_importe.setOnClickListener(new View.OnClickListener() {            @Override            public void onClick(View v) {
                importe=0;
                otro_importe.setVisibility(View.VISIBLE);TranslacioOtroImporte();
                recargar_otro_importe.setVisibility(View.GONE);
             }        });

        spnPromocio = (CustomSpinner) rootView.findViewById(R.id.codigo_promocion);
        spnPromocio.setSpinnerEventsListener(this);
        spnPromocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (adapterView != null) {
                Item_promocio_spinner item = (Item_promocio_spinner) adapterView.getItemAtPosition(i);
                // Keys below 2 are the fixed entries: -1 (prompt) and 0 (none) drop any current
                // promotion, and 1 clears it and opens the code dialog. A key of 2 or more adopts
                // that entry's promotion unless it has the same promotionId as the current one.
                // Reselecting an entry therefore keeps a promotion object already filled in by the
                // server.
                if (item.getClau() < 2) {
                    if (item.getClau() <= 0) {
                        if (promotion!= null) {
                            promotion=null;codiPromocion="";
                        }
                    } else {
                        promotion=null;codiPromocion="";
                        preguntarCodiPromocio();
                    }
                } else {
                    if (promotion== null) {
                        promotion=item.getPromotion();codiPromocion=promotion.promotionCode;
                    } else if (!promotion.promotionId.equals(item.getPromotion().promotionId)) {
                        promotion=item.getPromotion();codiPromocion=promotion.promotionCode;
                    }
                }
            }
            }        @Override        public void onNothingSelected(AdapterView<?> adapterView) {        }    });

        // A preset promotion with a minimum amount switches straight to typed-amount mode,
        // prefilled with that minimum. For example, a minimumAmount of 60 puts "60" in the input
        // and collapses the presets.
        if (promotion!= null) {
            codiPromocion = promotion.promotionCode;
            if (promotion.minimumAmount>0) {
                importe=0;inputOtroImporte.setText(""+promotion.minimumAmount);
                otro_importe.setVisibility(View.VISIBLE);TranslacioOtroImporte();recargar_otro_importe.setVisibility(View.GONE);
            }
        }

        // The promotion row is hidden with INVISIBLE, which keeps its space, until
        // loadPromotionCombo finishes.
        codigo_promocion_layout=(LinearLayout)rootView.findViewById(R.id.codigo_promocion_layout);
        codigo_promocion_layout.setVisibility(View.INVISIBLE);
        line_bottom=rootView.findViewById(R.id.line_bottom_promocion);
        line_bottom.setVisibility(View.INVISIBLE);
        label_promocion=(TextView)rootView.findViewById(R.id.label_promocion);
        label_promocion.setText(getString(R.string.promocion));
        final TextView recargar_saldo=(TextView)rootView.findViewById(R.id.recargar_saldo);
        recargar_saldo.setOnClickListener(new View.OnClickListener() {            @Override            public void onClick(View v) {
                validarDatosPago();
            }        });

        // If user data is loaded but holds no cards, the cards are fetched on a background thread
        // so they may be present by the time validarDatosPago checks them.
        if (SingletonObraro.getInstance().userData!=null)
            if (SingletonObraro.getInstance().userData.creditCards.size()==0) {
                Runnable runnable = new Runnable() {                    @Override                    public void run() {                        UserController.getCreditCardsForUser();                     }                };
                AsyncTask.execute(runnable);
            }
        ObraroAplication.trackScreen("RecargarSaldo",getActivity());
        new loadPromotionCombo().execute();
        return rootView;
    }
    /**
     * Fetches promotions off the UI thread. Connectivity is checked in onPreExecute; without it,
     * doInBackground skips the request and leaves promocionesResponse null. onPostExecute tests
     * bTeInternet first, so that null is never read.
     */
    private class loadPromotionCombo extends AsyncTask<Void, Integer, Void> {
        private boolean bTeInternet;
        private ResponseServices promocionesResponse;
        @Override        protected void onPreExecute() {            super.onPreExecute();
           bTeInternet = Connectivity.isConnected(getActivity());        }        @Override    protected Void doInBackground(Void... voids) {
            if (bTeInternet) {
                promocionesResponse= UserController.getPromotionsForRefeling(true);
            }        return null;    }    @Override    protected void onPostExecute(Void result) {
            // The promotion row is revealed in every case. Error messages and spinner content are
            // applied only while the screen is visible.
            codigo_promocion_layout.setVisibility(View.VISIBLE);
            line_bottom.setVisibility(View.VISIBLE);
            if (IsVisible) {
                if (!bTeInternet) mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
                else if (!promocionesResponse.responseOK()) mostrarOneButton(getString(R.string.error),getString(R.string.vuelvaIntentar));
                else if (promocionesResponse.getObjectResponse() != null) LoadSpinner((ArrayList<Promotion>) promocionesResponse.getObjectResponse());
            }
        }
    }

    /**
     * Opens a dialog for typing a promotion code, with this fragment as its listener for
     * acceptPromocio and cancelPromocio.
     */
    private void preguntarCodiPromocio() {
        CustomDialog newFragment = CustomDialog.newInstance(getString(R.string.introducirCodigoInstrucciones),getString(R.string.confirmar),getString(R.string.cancelar));
        newFragment.setICustomDialog(this);
        newFragment.show(getActivity().getFragmentManager(), "CustomDialog");
 }
    /**
     * A typed code is matched against each promotion's promotionId, and a match selects that
     * entry. Otherwise a placeholder Promotion, whose code, id and title are all the typed text,
     * is appended and selected. The spinner listener then adopts it, and calcularDatosPromocion
     * checks it later. Cancelling clears the code and returns the spinner to the prompt.
     */
    @Override
    public void acceptPromocio(String Result) {
        codiPromocion=Result;
        int pos=-1,itemIndex=0;
        for (Item_promocio_spinner item : ItemsPromotions) {
            if (item.getPromotion()!= null) {
                if (item.getPromotion().promotionId.equals(codiPromocion)) {pos=itemIndex;}
            }
            itemIndex++;
        }
        if (pos<0) {
            Promotion promotion=new Promotion();
            promotion.promotionCode=codiPromocion;promotion.promotionId=codiPromocion;promotion.promotionTitle=codiPromocion;
            // After the loop, itemIndex equals the list size. Its decremented value is the key for
            // the new last index, which keeps index = key + 1.
            ItemsPromotions.add(new Item_promocio_spinner(--itemIndex,codiPromocion,promotion,false));
            spnPromocio.setAdapter(new CustomListAdapter_SpinnerPromocio(getActivity(), R.layout.obraro_item_spinner, this.ItemsPromotions));
            spnPromocio.setSelection(ItemsPromotions.size() -1);
        } else spnPromocio.setSelection(pos);
    }    @Override    public void cancelPromocio() {codiPromocion=""; spnPromocio.setSelection(0);    }

    /**
     * Shrinks the preset grid by 5 pixels every 2 ms on the UI thread, then sets it GONE and stops
     * the timer. For example, a 300 px grid takes 60 steps, about 120 ms. Only a fixed positive
     * layout height animates; a wrap or match height is negative and leaves the grid as it is.
     */
    private void TranslacioOtroImporte() {
        int max_height=((LinearLayout.LayoutParams) frame_imports.getLayoutParams()).height;
        if (max_height>0) {
            final Timer timer = new Timer();
            // The activity is captured once so the timer thread can post each step to its UI
            // thread.
            final Context context = getActivity();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame_imports.getLayoutParams();
                            params.height = params.height - 5;
                            frame_imports.setLayoutParams(params);
                            if (params.height <= 0) {                                frame_imports.setVisibility(View.GONE);timer.cancel();                            }                        }                    });                }
            }, 0, 2);
        }
    }

    /**
     * Rebuilds the spinner list from a promotions reply; a null list keeps the old entries, but
     * the spinner is made visible either way. pos is the list index of the entry whose
     * promotionCode equals the current code. For example, the first promotion has key 2 and index
     * 3, so a match there selects index 3. Only a positive pos changes the selection.
     */
    private void LoadSpinner(ArrayList<Promotion> promotions) {
        if (promotions != null) {
            ItemsPromotions = new ArrayList<>();
            int pos = -1;
            ItemsPromotions.add(new Item_promocio_spinner(-1, getString(R.string.seleccionaPromocion), null, false));
            ItemsPromotions.add(new Item_promocio_spinner(0, getString(R.string.ninguna), null, true));
            ItemsPromotions.add(new Item_promocio_spinner(1, getString(R.string.codigoManual), null, true));
            int posicio = 2;
            for (Promotion promotion : promotions) {
                if ((!codiPromocion.equals("")) && (codiPromocion.equals(promotion.promotionCode))) pos = posicio + 1;
                ItemsPromotions.add(new Item_promocio_spinner(posicio++, promotion.promotionTitle, promotion, true));
            }
            spnPromocio.setAdapter(new CustomListAdapter_SpinnerPromocio(getActivity(), R.layout.obraro_item_spinner, this.ItemsPromotions));
            if (pos > 0) spnPromocio.setSelection(pos);
        }
        spnPromocio.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSpinnerOpened() {}    @Override    public void onSpinnerClosed() {}
    /**
     * Entry point of the pay button, also rerun after a promotion is validated. Once the preset
     * grid is no longer visible, the amount is read from the input, and empty or non-numeric text
     * counts as 0.
     */
    private void validarDatosPago() {
        // Comprovem importe
        if (frame_imports.getVisibility()!= View.VISIBLE) {
            try {
                importe=Integer.parseInt(inputOtroImporte.getText().toString());
            } catch(Exception e) {
                importe=0;
            }
        }
        if (importe == 0) {
            mostrarOneButton(getString(R.string.error),
                    getString(R.string.errorSeleccionImporte));
            return;
        }
        // False means either an error was shown or a server check has started that will call back
        // here.
        if (!calcularDatosPromocion()) return;
        // Card routing uses importe_cobrado as left by calcularDatosPromocion. No cards with
        // something to charge is an error, and several cards open SeleccionaTarjeta. Otherwise the
        // single card, or null, goes to RealizarPago. With a charge of 0 the card checks are
        // skipped.
        if (((SingletonObraro.getInstance().userData.creditCards == null || SingletonObraro.getInstance().userData.creditCards.size() == 0) && refueling.importe_cobrado > 0f)) {
            mostrarOneButton(getString(R.string.error),
                    getString(R.string.errorTarjetaAsignada));
        } else if (SingletonObraro.getInstance().userData.creditCards.size() > 1 && refueling.importe_cobrado > 0f) {
            SeleccionaTarjeta selecciona_tarjeta = SeleccionaTarjeta.newInstance(this,getString(R.string.repostarProfesionalMenu));
            mListener.TransaccioFragment(selecciona_tarjeta);
        } else {
            if (SingletonObraro.getInstance().userData.creditCards != null && SingletonObraro.getInstance().userData.creditCards.size() == 1)
                RealizarPago(SingletonObraro.getInstance().userData.creditCards.get(0));
            else         RealizarPago(null);
        }
    }

    /**
     * Rebuilds refueling with idCard "0", total and charged amounts equal to importe, and no
     * discount. For example, importe 100 without a code gives a total of 100, a discount of 0 and
     * a charge of 100. Returns true when the refueling is ready for payment.
     */
    public boolean calcularDatosPromocion() {
        refueling= new Refueling();
        refueling.idCard="0";
        refueling.importe_total=importe;refueling.importe_promocion=0;refueling.importe_cobrado=importe;
        if ((codiPromocion==null) || (codiPromocion.equals(""))) {
            promotion = null;
        } else {
            // A code without a matching promotion, or a promotion lacking discountType, is sent to
            // the server; ValidarPromocionTask then reruns validarDatosPago with the returned
            // promotion. refueling.promotionCode receives the promotionId, not the code.
            if ((promotion == null) ||(!promotion.promotionCode.equals(codiPromocion)) || (promotion.discountType==null)) {
                RequestPromotionCondition(null,codiPromocion);return false;
            }  else refueling.promotionCode=promotion.promotionId;
        }
        if (promotion!= null) {
            // A non-null map carries an error message under Refueling.kerrorPromotion, and payment
            // stops there.
            HashMap resultat = refueling.calculateRefuelingWithPromotion(promotion, getResources());
            if (resultat != null) {
                mostrarOneButton(getString(R.string.error),(String)resultat.get(Refueling.kerrorPromotion));
                return false;
            }
        }
        return true;
    }

    /**
     * With no card, the id stays "0". ConfirmarPago is then shown with refueling and this fragment
     * as its listener.
     */
    @Override
    public void RealizarPago(CreditCard selected_card) {
        if (selected_card != null) {
            refueling.idCard = selected_card.idPayment;
        }
        DialogFragment confirmarPago = ConfirmarPago.newInstance(refueling,this,0);
        confirmarPago.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
        confirmarPago.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void RequestPromotionCondition(CreditCard pcreditCard, String codePromotion) {
        // The progress dialog cannot be cancelled by the user; ValidarPromocionTask dismisses it.
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true, false);
        new ValidarPromocionTask(pcreditCard,codePromotion).execute();
    }

    /**
     * Storing the server's promotion before rerunning validation lets calcularDatosPromocion pass
     * its check when the code and discountType match.
     */
    private void PromotionConfirmada(CreditCard creditCard, Promotion promotion){
        this.promotion=promotion;
        validarDatosPago();
    }

    @Override
    public void PagamentConfirmat(boolean pagar,Refueling repostatge) {
        if  (pagar) {
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.procesandoPago), true, false);
            new PaymentTask(repostatge).execute();
        }
    }

    /**
     * Submits the top-up for the refueling passed from confirmation, held separately from the
     * fragment's field.
     */
    private class PaymentTask extends AsyncTask<Void, Integer, Void> {
        private boolean bTeInternet;
        private float importe_recarrega;
        private Refueling refueling;
        private ResponseServices rs;

        private PaymentTask(Refueling refueling) {
            this.refueling = refueling;
        }

        @Override        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (bTeInternet) {
                // The amount reported to the parent is importe_total, the amount before any
                // promotion discount.
                importe_recarrega = refueling.importe_total;
                rs = UserController.repostarSaldo(refueling, SecurePrefs.getPasswordXifrat());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd != null) pd.dismiss();
            // Result dialogs and navigation wait for onResume while the fragment is paused. The
            // progress dialog is dismissed regardless.
            if (IsVisible) {
                // rs is null only without connectivity, which is tested first. Success tells the
                // parent the amount and calls DesencuarFragment(false). Response code 405 shows
                // the card-denied message, and any other failure shows a generic one.
                if (!bTeInternet) mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                else if (rs.responseOK()) {
                    if (repostarProfesional != null) repostarProfesional.LoadRecarregaSaldo(importe_recarrega);
                    DesencuarFragment(false);
                } else if (rs.getResponseCode() == 405)
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorPagoTarjetaDenegada));
                else mostrarOneButton(getString(R.string.error), getString(R.string.pagoNoProcesado));
            } else tascaPendent = this;
        }
    }

    /**
     * Asks the server for the details of a code. Nothing is kept while paused: a reply that comes
     * while the screen is not visible is neither applied nor reported.
     */
    private class ValidarPromocionTask extends AsyncTask<Void, Integer, Void> {
        private CreditCard creditCard;
        private String promotionCode;
        private boolean bTeInternet;
        private ResponseServices rs;
        private ValidarPromocionTask(CreditCard creditCard, String promotionCode) {
            this.creditCard=creditCard;this.promotionCode=promotionCode;
        }

        @Override        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (bTeInternet) {
                rs = UserController.getPromotionData(promotionCode, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd != null) pd.dismiss();
            if (IsVisible) {
                if (!bTeInternet)
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                else if (rs.responseOK()) {
                    // The returned promotion goes on together with whatever card
                    // RequestPromotionCondition was given.
                    Promotion promocio = (Promotion) rs.getObjectResponse();
                    PromotionConfirmada(creditCard, promocio);
                } else {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorCodePromotion));
                }
            }
        }
    }



}
