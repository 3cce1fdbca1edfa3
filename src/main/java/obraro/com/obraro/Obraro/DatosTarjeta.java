/*
 * Shows a card's details for editing and sends the change or the deletion to the web service.
 * onCreateView builds an alias field and a company/private toggle. For users who are not
 * CompanyUser, it also adds a container whose eight company fields are created the first time the
 * toggle is on, and afterwards are only shown or hidden. Saving copies the fields into the
 * creditCard given to newInstance and runs CardDatosTask, which calls UserController off the main
 * thread. The task's result is handled at once, held in tascaPendent until onResume if the
 * fragment is in the background, or, if the fragment is gone, used only to refresh misDatos.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.User;

public class DatosTarjeta extends MainFragment {


    /**
     * When true, onResume shows the back icon in the action bar; when false it passes -1 instead.
     */
    private boolean habilitarBotonVolver;
    private InputField inAlias;
    InputField inMatricula;
    InputField inNomEmpresa;
    InputField inCIFEmpresa;
    InputField inDireccióEmpresa;
    InputField inCiudadEmpresa;
    InputField inProvinciaEmpresa;
    InputField inCodiPostalEmpresa;
    InputField inTelEmpresa;
    private LinearLayoutField lnEmpresa;
    /**
     * Set once the eight company InputFields exist; guards their creation, the show/hide toggling
     * and the keyboard hiding in onDestroy, since those fields are null until then.
     */
    private boolean bFieldEmpresaAfegits;
    /**
     * Left option is company and right option is private, so getLeftSelected is read as "company
     * card".
     */
    private BooleanField inTipoTarjeta;
    private CreditCard creditCard;
    /**
     * Starts from the card's type and then follows the toggle. For users who are not CompanyUser,
     * true means the company fields exist, because the toggle listener creates them before a save
     * can read them.
     */
    private boolean bEsEmpresa;
    private MisDatos misDatos;
    /**
     * A finished task whose result arrived while the fragment was not resumed; onResume replays
     * it.
     */
    private CardDatosTask tascaPendent;


    /**
     * creditCard and misDatos must be non-null, because onCreateView, onResume and onPostExecute
     * dereference them.
     */
    public static DatosTarjeta newInstance(final CreditCard creditCard,
                                           final MisDatos misDatos,
                                           final boolean habilitarBotonVolver) {
        final DatosTarjeta datosTarjeta = new DatosTarjeta();
        datosTarjeta.creditCard = creditCard;
        datosTarjeta.misDatos=misDatos;
        datosTarjeta.habilitarBotonVolver=habilitarBotonVolver;
        return datosTarjeta;
    }
    public boolean getHabilitarBotonVolver(){ return habilitarBotonVolver; }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dinamic_view2,
                container, false);

        // Consumeix els clics perquè no arribin a les vistes de sota
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final LinearLayout RL = (LinearLayout) rootView.findViewById(R.id.ln2);
        int idRL=RL.getId();

        inAlias = InputField.newInstance(getString(R.string.aliasNuevaTarjeta),
                getString(R.string.aliasTarjeta), creditCard.alias, InputField.Tipus.Short, 2);
        AddFragment(idRL, inAlias);

        //Es de empresa si creditCard.cardType es CompanyCard
        bEsEmpresa = creditCard.cardType!=null && creditCard.cardType.equals(CreditCard.CreditCardType.CompanyCard);
        inTipoTarjeta = BooleanField.newInstance(getString(R.string.tipoTarjetaEmpresa),
                getString(R.string.tipoTarjetaParticular), bEsEmpresa);
        AddFragment(idRL, inTipoTarjeta);
        // Only users who are not CompanyUser get the company data fields; for a CompanyUser the
        // toggle only records the choice used when saving.
        if(!SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser)){
            if (bEsEmpresa) {
                // The container is added in both branches so the toggle can fill it later; for a
                // company card it is filled straight away.
                lnEmpresa=LinearLayoutField.newInstance();
                AddFragment(idRL, lnEmpresa);
                OcultarMostrar_SegonsEsEmpresaOParticular(true);
            } else {
                // Serà necessari ocultar els parametres de l' empresa per si l' usuari els omplen i canvia el valor a Card Particular (que aquests no es tinguin en conte)
                lnEmpresa=LinearLayoutField.newInstance();
                AddFragment(idRL, lnEmpresa);
                bFieldEmpresaAfegits = false;
            }

            // Each toggle change re-reads the left option and shows or hides the company fields to
            // match.
            inTipoTarjeta.setCustomEventListener(new BooleanFieldCustomEvent() {
                @Override
                public void onChangeSelectDone() {
                    // Canvia entre Particular o Empresa la configuració d' alguns camps
                    bEsEmpresa = inTipoTarjeta.getLeftSelected();
                    OcultarMostrar_SegonsEsEmpresaOParticular(bEsEmpresa);
                }

                @Override
                public void onTextClick() {
                }

                @Override
                public void onText2Click() {
                }
            });

        }else{
            // No company fields exist here, so there is nothing to show or hide; only the choice
            // is kept for the save button.
            inTipoTarjeta.setCustomEventListener(new BooleanFieldCustomEvent() {
                @Override
                public void onChangeSelectDone() {
                    bEsEmpresa = inTipoTarjeta.getLeftSelected();

                }
                @Override
                public void onTextClick() {
                }
                @Override
                public void onText2Click() {

                }
            });
        }

        final TwoButtons buttons = TwoButtons.newInstance(getString(R.string.eliminar),
                getString(R.string.guardar));
        AddFragment(idRL, buttons);
        buttons.setCustomEventListener(new TwoButtonsCustomEvent() {

            @Override
            public void onClickButtonLeft() {
                // Deletion is confirmed first; the dialog is not cancelable, so only its two
                // buttons close it.
                AlertDialog dialog= new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.eliminarTarjetaConfirmacion))
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // Runs the task in delete mode on the same card object this
                                // fragment edits.
                                new CardDatosTask(creditCard,true).execute();
                            }
                        })
                        .setNegativeButton(R.string.cancelar,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,int which) {
                                ;
                            }
                        })
                        .show();

            }

            @Override
            public void onClickButtonRight() {
                inAlias.HideKeyBoard();
                // The alias is written to creditCard before any validation, so it stays changed on
                // the card even when the save below stops early.
                creditCard.alias = inAlias.getValue();
                if (!bEsEmpresa) {
                    if(inTipoTarjeta.getLeftSelected()){// true == empresa
                        creditCard.cardType  = CreditCard.CreditCardType.CompanyCard;
                    }else{
                        creditCard.cardType =CreditCard.CreditCardType.ParticularCard;
                    }
                    // A private card is sent with all company data cleared, so values typed before
                    // switching to private are not saved.
                    creditCard.matricula = null;
                    creditCard.companyName = null;
                    creditCard.companyCIF = null;
                    creditCard.companyAdress = null;
                    creditCard.poblacion = null;
                    creditCard.provincia = null;
                    creditCard.codigopostal = null;
                    creditCard.companyTel = null;
                } else {
                    // For a CompanyUser no company fields exist, so the card keeps the company
                    // data it already had and is saved without validation.
                    creditCard.cardType = CreditCard.CreditCardType.CompanyCard;
                    //validació
                    if(!SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser)) {
                        // The && chain stops at the first field that fails: if the CIF fails,
                        // address, city, province, postal code and phone are not checked on that
                        // press.
                        if (inMatricula.validateValue() &&
                                inNomEmpresa.validateValue() &&
                                inCIFEmpresa.validateValue() &&
                                inDireccióEmpresa.validateValue() &&
                                inCiudadEmpresa.validateValue() &&
                                inProvinciaEmpresa.validateValue() &&
                                inCodiPostalEmpresa.validateValue() &&
                                inTelEmpresa.validateValue()) {
                            creditCard.matricula = inMatricula.getValue();
                            creditCard.companyName = inNomEmpresa.getValue();
                            creditCard.companyCIF = inCIFEmpresa.getValue();
                            creditCard.companyAdress = inDireccióEmpresa.getValue();
                            creditCard.poblacion = inCiudadEmpresa.getValue();
                            creditCard.provincia = inProvinciaEmpresa.getValue();
                            creditCard.codigopostal = inCodiPostalEmpresa.getValue();
                            creditCard.companyTel = inTelEmpresa.getValue();
                        } else {
                            // A failing field cancels the save: no company value is copied and no
                            // request is sent.
                            return;
                        }
                    }
                }
                // Both the private path and the company path end here, sending the edited card for
                // modification.
                new CardDatosTask(creditCard,false).execute();
            }
        });

        return rootView;
    }

    //REGÍA LOS PARAMETROS DE INTRODUCCIÓN DE DATOS DE LA EMPRESA SEGUN SI LA CARD ES PARTICULR O DE EMPRESA
    private void OcultarMostrar_SegonsEsEmpresaOParticular(boolean esEmpresa) {
        // The first call with true builds the fields from the card's current values; later calls
        // only switch the container between VISIBLE and GONE.
        if (esEmpresa) {
            // Comprovació de la variable global
            if (!bFieldEmpresaAfegits) {
                // Set before the fields are added, so every later call takes the show/hide path.
                bFieldEmpresaAfegits = true;
                // Afegim els parametres que aquesta targeta d' empresa pot tindre
                // Camps
                inMatricula = InputField.newInstance(getString(R.string.matricula),
                        getString(R.string.matricula), creditCard.matricula,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inMatricula);

                inNomEmpresa = InputField.newInstance(getString(R.string.companyName),
                        getString(R.string.companyName), creditCard.companyName,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inNomEmpresa);

                inCIFEmpresa = InputField.newInstance(getString(R.string.companyCif),
                        getString(R.string.companyCif), creditCard.companyCIF,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inCIFEmpresa);

                inDireccióEmpresa = InputField.newInstance(getString(R.string.companyAddress),
                        getString(R.string.companyAddress), creditCard.companyAdress,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inDireccióEmpresa);

                inCiudadEmpresa = InputField.newInstance(getString(R.string.companyCity),
                        getString(R.string.companyCity), creditCard.poblacion,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inCiudadEmpresa);

                inProvinciaEmpresa = InputField.newInstance(getString(R.string.companyProvince),
                        getString(R.string.companyProvince), creditCard.provincia,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inProvinciaEmpresa);

                inCodiPostalEmpresa = InputField.newInstance(getString(R.string.companyPostalCode),
                        getString(R.string.companyPostalCode), creditCard.codigopostal,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inCodiPostalEmpresa);

                inTelEmpresa = InputField.newInstance(getString(R.string.companyPhone),
                        getString(R.string.companyPhone), creditCard.companyTel,
                        InputField.Tipus.Short,2);
                lnEmpresa.AddFragment(inTelEmpresa);
            } else {
                // Si ja s' havien creat nomes tornem a mostrar el Linear Layout Field
                lnEmpresa.setVisibility(View.VISIBLE);
            }

        } else {
            // Ocultar els camps ja que aquesta targeta no es d' empresa
            if (bFieldEmpresaAfegits) {
                // If the fields were never created there is nothing to hide, and the empty
                // container is left as it is.
                lnEmpresa.setVisibility(View.GONE);
            }

        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // The title is the card's refCard in both cases; only the left icon differs.
        if(habilitarBotonVolver){
            mListener.Custom_ActionBar(PMenu.VOLVER_ICON, creditCard.refCard, PMenu.INVISIBLE);
        }else{
            mListener.Custom_ActionBar(-1, creditCard.refCard, PMenu.INVISIBLE);
        }
        // An answer that came while the app was in the background is shown now
        CardDatosTask tasca = tascaPendent;
        tascaPendent = null;
        // onPostExecute runs here on the main thread; its argument is unused, so null is passed.
        if(tasca!=null) tasca.onPostExecute(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the action bar of the card list screen when this fragment is destroyed.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.misDatosMenu), PMenu.MIS_DATOS_MENU);

        inAlias.HideKeyBoard();
        // Company fields are null unless they were created, so their keyboards are hidden only in
        // that case.
        if(bFieldEmpresaAfegits){
            inMatricula.HideKeyBoard();inNomEmpresa.HideKeyBoard();
            inCIFEmpresa.HideKeyBoard();inDireccióEmpresa.HideKeyBoard();inCiudadEmpresa.HideKeyBoard();
            inProvinciaEmpresa.HideKeyBoard();inCodiPostalEmpresa.HideKeyBoard();inTelEmpresa.HideKeyBoard();
        }
    }


    /**
     * Modificación/eliminación de tarjeta.
     * Se envía una petición al servicio web
     * para modificar o eliminar la tarjeta remotamente.
     *
     */
    private class CardDatosTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Checked on the main thread in onPreExecute; when false, doInBackground makes no request
         * and rs stays null.
         */
        private boolean bTeInternet;
        private CreditCard creditCard;
        private boolean Eliminar;
        private ResponseServices rs;

        private CardDatosTask(CreditCard creditCard,boolean eliminar){
            this.creditCard = creditCard;
            Eliminar=eliminar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Offline means no call and a null rs, which is why onPostExecute tests bTeInternet
            // before touching rs.
            if (bTeInternet) {
                if(Eliminar){
                    // Both controller calls return a ResponseServices whose responseOK decides the
                    // outcome in onPostExecute.
                    rs = UserController.deleteCreditCard(creditCard);
                }else {
                    rs = UserController.modifyCreditCard(creditCard);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The user left before the answer: only the card list shows the change
            if(!isAdded()){
                // Without a view only misDatos is updated, and only when it is still attached and
                // the request succeeded.
                if(bTeInternet && rs.responseOK() && misDatos.isAdded()) misDatos.CardsRefresh();
                return;
            }
            // In the background it waits for onResume
            if(!isResumed()){
                // Held until onResume; a second task finishing in the background replaces the
                // first.
                tascaPendent = this;
                return;
            }
            // Offline shows the connection error, a failed answer asks the user to try again, and
            // success refreshes the card list and leaves this screen by popping the back stack.
            if(!bTeInternet){
                mostrarOneButton(getString(R.string.error),
                        getString(R.string.errorConexion));
            }else{
                if(!rs.responseOK()){
                    mostrarOneButton(getString(R.string.error),
                            getString(R.string.vuelvaIntentar));

                }else {
                    misDatos.CardsRefresh();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

        }


    }

}
