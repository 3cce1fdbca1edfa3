/*
 * Builds one of three account screens into a single dynamic container, chosen by the public
 * screenType field: 0 is the profile editor, 1 the saved card list and 2 the vehicle list. Every
 * screen reads the current user from SingletonObraro, and each field is a child fragment placed
 * with AddFragment, with listeners wired right after creation. On the profile screen,
 * DoModificarDatos validates the inputs and builds a new User, which ModifyUserTask sends in the
 * background. The result is acted on only while IsVisible is set by onResume and cleared by
 * onPause. screenType has to be assigned before onCreateView runs, because nothing else in the
 * fragment sets it.
 */
package obraro.com.obraro.Obraro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.User;
import obraro.com.obraro.model.Vehicle;

/**
 * Only the fields of the selected screenType are created, so fields of the other screens stay null
 * for the fragment's whole life.
 */
public class MisDatos extends MainFragment {


    /**
     * The new fragment has screenType 0 unless the caller changes it before the view is created.
     */
    public static MisDatos newInstance() {
        return new MisDatos();
    }

    private ProgressDialog pd = null;
    /**
     * True only between onResume and onPause; ModifyUserTask checks it before showing any dialog
     * or navigating.
     */
    private boolean IsVisible = false;
    ButtonField gestionarDispositivosButton;
    /**
     * Id of the R.id.ln container; every top-level field on every screen is placed through
     * AddFragment with this id.
     */
    private int iDinamicID;
    //region Fields
    //region Dinamic Fields
    InputField inMail;
    InputField inNombre;
    InputClickField inBirthDate;
    InputField inTelMovil;
    InputField inCodigoAsociacion;

    InputField inNomEmpresa;
    InputField inCIFEmpresa;
    InputField inDireccióEmpresa;
    InputField inCiudadEmpresa;
    InputField inProvinciaEmpresa;
    InputField inCodiPostalEmpresa;
    InputField inTelEmpresa;
    InputField inMatricula;
    ThreeOptionField inSolicitarMatricula;
    ThreeOptionField inSolicitarKilometros;

    BooleanField inEmpresaAuto_Particular;
    BooleanField inSiNovedades;
    BooleanField inNoNovedades;
    boolean bEsEmpresa;
    private boolean recibirNovedades, bFieldEmpresaAfegits;
    /**
     * Starts as userData.novedadesFilled, is set to true by a click on either news option, and is
     * recomputed from both fields in DoModificarDatos before it is checked.
     */
    private boolean novedadesSelected;
    /**
     * lnEmpresa is added on screen 0 even for a particular user, so company fields built later by
     * a toggle land in its fixed slot between the type toggle and the news title.
     */
    LinearLayoutField lnEmpresa, lnVehiculos, lnCards, lnVehiculosGrup;
    LinearLayout ln;
    BooleanField identificacionHuella, identificacionPassword;
    TitleBlock titleIdentificacionPago;
    TitleBlock titleNovedades;
    TwoButtons twoButtons;
    //endregion


    //region Cards
    TitolField tMisTarjetas;
    TextImageField tSantander;
    //endregion

    //region Vehicles
    TitolField tMisVehiculo;

    //endregion

    public int screenType;
    TextView text_validar;

    //endregion

    //region Fragment Constructor

    public MisDatos() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dinamic_view, container, false);
        // Giving the root a click listener makes it clickable, so taps on empty areas are consumed
        // here and do not reach views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        //region Generic assignment and validations
        iDinamicID = ((LinearLayout) view.findViewById(R.id.ln)).getId();

        // Screen 0 reads userData fields directly from this reference.
        User userData = SingletonObraro.getInstance().userData;

        //endregion


        if (screenType == 0) {
            // The email is shown read-only but is still validated and sent back in
            // DoModificarDatos.
            inMail = InputField.newInstance(getString(R.string.email), getString(R.string.email), userData.email, InputField.Tipus.EsMail, 2);
            inMail.setEsEditable(false);
            AddFragment(iDinamicID, inMail);
            inNombre = InputField.newInstance(getString(R.string.nombreMisDatos), getString(R.string.nombreMisDatos), userData.name, InputField.Tipus.Short, 2);
            AddFragment(iDinamicID, inNombre);
            inBirthDate = InputClickField.newInstance(getString(R.string.fechaNacimiento), getString(R.string.fechaNacimiento), userData.birthDate, InputClickField.Tipus.EsDate);
            AddFragment(iDinamicID, inBirthDate);
            inTelMovil = InputField.newInstance(getString(R.string.telMovilMisDatos), getString(R.string.telMovilMisDatosHolder), userData.mobile, InputField.Tipus.Short, 2);
            AddFragment(iDinamicID, inTelMovil);
            inCodigoAsociacion = InputField.newInstance(getString(R.string.codigoAsociacion), getString(R.string.opcionalHolder), userData.asociacion, InputField.Tipus.Short, 2);
            AddFragment(iDinamicID, inCodigoAsociacion);

            // With no user or no user type the screen defaults to particular.
            if (SingletonObraro.getInstance().userData == null || SingletonObraro.getInstance().userData.userType == null) {
                bEsEmpresa = false;
            } else {
                bEsEmpresa = SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser);
            }
            // The left option means company, so bEsEmpresa is the initial left selection; the
            // listener below reads getLeftSelected() with the same meaning.
            inEmpresaAuto_Particular = BooleanField.newInstance(getString(R.string.empresaMisDatos), getString(R.string.particularMisDatos), bEsEmpresa);
            AddFragment(iDinamicID, inEmpresaAuto_Particular);
            inEmpresaAuto_Particular.setCustomEventListener(new BooleanFieldCustomEvent() {
                @Override
                public void onTextClick() {
                }

                @Override
                public void onChangeSelectDone() {
                    // Keeps bEsEmpresa in step with the toggle and builds, shows or hides the
                    // company block to match.
                    bEsEmpresa = inEmpresaAuto_Particular.getLeftSelected();
                    OcultarMostrar_SegonsEsEmpresaOParticular(bEsEmpresa);
                }

                @Override
                public void onText2Click() {
                }
            });

            // Company fields are built only when the stored user is a company.
            // bFieldEmpresaAfegits records whether they exist, and onDestroy and
            // OcultarMostrar_SegonsEsEmpresaOParticular both depend on it.
            if (bEsEmpresa) {
                bFieldEmpresaAfegits = true;
                lnEmpresa = LinearLayoutField.newInstance();
                AddFragment(iDinamicID, lnEmpresa);
                inNomEmpresa = InputField.newInstance(getString(R.string.companyName), getString(R.string.companyName), userData.companyName, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inNomEmpresa);
                inCIFEmpresa = InputField.newInstance(getString(R.string.companyCif), getString(R.string.companyCif), userData.companyCIF, InputField.Tipus.Short, 2);
                // In this initial build the CIF is always read-only, whereas the block built later
                // by the toggle leaves it editable when no CIF is stored.
                inCIFEmpresa.setEsEditable(false);
                lnEmpresa.AddFragment(inCIFEmpresa);
                inDireccióEmpresa = InputField.newInstance(getString(R.string.companyAddress), getString(R.string.companyAddress), userData.companyAdress, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inDireccióEmpresa);
                inCiudadEmpresa = InputField.newInstance(getString(R.string.companyCity), getString(R.string.companyCity), userData.city, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCiudadEmpresa);
                inProvinciaEmpresa = InputField.newInstance(getString(R.string.companyProvince), getString(R.string.companyProvince), userData.province, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inProvinciaEmpresa);
                inCodiPostalEmpresa = InputField.newInstance(getString(R.string.companyPostalCode), getString(R.string.companyPostalCode), userData.postalCode, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCodiPostalEmpresa);
                inTelEmpresa = InputField.newInstance(getString(R.string.companyPhone), getString(R.string.companyPhone), userData.companyTel, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inTelEmpresa);
                inMatricula = InputField.newInstance(getString(R.string.matricula), getString(R.string.opcionalHolder), userData.plateCar, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inMatricula);
                // The stored request level selects which of the three option labels starts
                // selected; the same applies to the kilometre setting below.
                inSolicitarMatricula = ThreeOptionField.newInstance(getString(R.string.requestPlatTitle), getString(R.string.typeNunca), getString(R.string.typeOpcional), getString(R.string.typeObligatorio), userData.requestPlate.getValue());
                lnEmpresa.AddFragment(inSolicitarMatricula);
                inSolicitarKilometros = ThreeOptionField.newInstance(getString(R.string.requestKmTitle), getString(R.string.typeNunca), getString(R.string.typeOpcional), getString(R.string.typeObligatorio), userData.requestKM.getValue());
                lnEmpresa.AddFragment(inSolicitarKilometros);
            } else {
                lnEmpresa = LinearLayoutField.newInstance();
                AddFragment(iDinamicID, lnEmpresa);
                bFieldEmpresaAfegits = false;
            }

            novedadesSelected = userData.novedadesFilled;
            titleNovedades = TitleBlock.newInstance(getString(R.string.novedades));
            AddFragment(iDinamicID, titleNovedades);

            // The two fields act as a radio pair: exactly one starts selected, the yes option when
            // userData.novedades is true and the no option otherwise.
            inSiNovedades = BooleanField.newInstance(getString(R.string.siNovedades), false, userData.novedades);
            AddFragment(iDinamicID, inSiNovedades);
            inNoNovedades = BooleanField.newInstance(getString(R.string.noNovedades), true, !userData.novedades);
            AddFragment(iDinamicID, inNoNovedades);

            // Adds the payment validation block between the news options and the action buttons.
            showFingerprintConfiguration();

            twoButtons = TwoButtons.newInstance(getString(R.string.modifyPassword), getString(R.string.modifyUserButton));
            AddFragment(iDinamicID, twoButtons);
            gestionarDispositivosButton = ButtonField.newInstance(getString(R.string.gestionarDispositivo));
            AddFragment(iDinamicID, gestionarDispositivosButton);

            // The left button opens the password change screen; the right button submits the form
            // through DoModificarDatos.
            twoButtons.setCustomEventListener(new TwoButtonsCustomEvent() {
                @Override
                public void onClickButtonLeft() {
                    ModificarPassword newInstance = ModificarPassword.newInstance();
                    mListener.TransaccioFragment(newInstance);
                }

                @Override
                public void onClickButtonRight() {
                    DoModificarDatos();
                }
            });

            // A click on either news option clears the other option, so at most one stays
            // selected.
            inSiNovedades.setCustomEventListener(new BooleanFieldCustomEvent() {
                @Override
                public void onTextClick() {
                    novedadesSelected = true;
                    recibirNovedades = inSiNovedades.getLeftSelected();
                    inNoNovedades.setValue(false);
                }

                @Override
                public void onChangeSelectDone() { }

                @Override
                public void onText2Click() { }
            });

            inNoNovedades.setCustomEventListener(new BooleanFieldCustomEvent() {
                @Override
                public void onTextClick() {
                    novedadesSelected = true;
                    // Stores the inverse of the no option's state, so this value means the same as
                    // it does in the yes listener.
                    recibirNovedades = !inNoNovedades.getLeftSelected();
                    inSiNovedades.setValue(false);
                }

                @Override
                public void onChangeSelectDone() { }

                @Override
                public void onText2Click() { }
            });

            gestionarDispositivosButton.setCustomEventListener(() -> {
                GestionarDispositivos newInstance = GestionarDispositivos.newInstance();
                mListener.TransaccioFragment(newInstance);
            });
        }

        // The header sits in lnVehiculosGrup next to the inner lnVehiculos list, so
        // VehiculoRefresh can empty and refill the list without removing the header.
        if (screenType == 2) {
            //region My Vehicle
            tMisVehiculo = TitolField.newInstance(getString(R.string.misVehiculosHeader), R.drawable.vehiculo_icon, true);
            lnVehiculosGrup = LinearLayoutField.newInstance();
            AddFragment(iDinamicID, lnVehiculosGrup);
            lnVehiculosGrup.AddFragment(tMisVehiculo);

            lnVehiculos = LinearLayoutField.newInstance();
            lnVehiculosGrup.AddFragment(lnVehiculos);

            // Called only after lnVehiculos exists, because VehiculoRefresh starts with RemoveAll
            // on it.
            VehiculoRefresh();
            // Inside the anonymous listener `this` would be the listener, so the fragment is
            // captured first to be passed to the next screen.
            MisDatos me = this;
            tMisVehiculo.setCustomEventListener(new TitolFieldCustomEvent() {
                @Override
                public void onClickAddItem() {
                    // Opens the vehicle form with an empty Vehicle and the flag set to true, and
                    // hands it this fragment.
                    DatosVehiculo datosVehiculo = DatosVehiculo.newInstance(new Vehicle(), true, me);
                    mListener.TransaccioFragment(datosVehiculo);
                }
            });
            //endregion
        }

        if (screenType == 1) {
            //region My Cards
            tMisTarjetas = TitolField.newInstance(getString(R.string.miTarjeta), R.drawable.tarjeta_icon, false);
            AddFragment(iDinamicID, tMisTarjetas);

            lnCards = LinearLayoutField.newInstance();
            AddFragment(iDinamicID, lnCards);
            // As with vehicles, lnCards must be created before CardsRefresh clears and fills it.
            CardsRefresh();

            tSantander = TextImageField.newInstance();
            AddFragment(iDinamicID, tSantander);

            MisDatos me = this;
            tMisTarjetas.setCustomEventListener(new TitolFieldCustomEvent() {
                @Override
                public void onClickAddItem() {
                    NuevaTarjeta nuevaTarjeta = NuevaTarjeta.newInstance(me);
                    mListener.TransaccioFragment(nuevaTarjeta);
                }
            });
            //endregion
        }

        // Every screenType is reported under the same screen name.
        ObraroAplication.trackScreen("MisDatos", getActivity());

        return view;
    }

    /**
     * Reads the stored payment validation choice, shows it as a fingerprint/password option pair
     * and saves the choice again on every click.
     */
    private void showFingerprintConfiguration() {
        String idenfiHuella = CredentialsCheck.getIdentificacionHuella(getActivity());

        // Fingerprint validation is the default when nothing has been stored yet
        boolean esNulo = idenfiHuella == null;
        // When nothing is stored (null) the result is true, as it is for "1" in any case; any
        // other stored string gives false, which selects the password option.
        boolean tengoIdentificacionHuella = esNulo | (idenfiHuella != null && idenfiHuella.equalsIgnoreCase("1"));

        titleIdentificacionPago = TitleBlock.newInstance(getString(R.string.tituloValidacionPagos));
        AddFragment(iDinamicID, titleIdentificacionPago);

        // The password option starts as the complement of the fingerprint option, so exactly one
        // is selected.
        identificacionHuella = BooleanField.newInstance(getString(R.string.validarHuella), false, tengoIdentificacionHuella);
        AddFragment(iDinamicID, identificacionHuella);

        identificacionPassword = BooleanField.newInstance(getString(R.string.validarPassword), true, !tengoIdentificacionHuella);
        AddFragment(iDinamicID,identificacionPassword);

        identificacionHuella.setCustomEventListener(new BooleanFieldCustomEvent() {
            @Override
            public void onTextClick() {
                boolean bTeHuella = identificacionHuella.getLeftSelected();
                identificacionPassword.setValue(false);

                // The saved value is true when fingerprint validation is chosen.
                CredentialsCheck.saveIdentificacionHuella(getActivity(), bTeHuella);
            }


            @Override
            public void onChangeSelectDone() { }

            @Override
            public void onText2Click() { }
        });

        identificacionPassword.setCustomEventListener(new BooleanFieldCustomEvent() {
            @Override
            public void onTextClick() {
                boolean bTePswd = identificacionPassword.getLeftSelected();
                identificacionHuella.setValue(false);

                // The negation keeps the saved meaning the same as in the fingerprint listener,
                // where true means fingerprint: selecting password saves false.
                CredentialsCheck.saveIdentificacionHuella(getActivity(), !bTePswd);

            }

            @Override
            public void onChangeSelectDone() { }

            @Override
            public void onText2Click() { }
        });
    }

    /**
     * Returns true only when fingerprint hardware is present, at least one of the two permissions
     * is granted and at least one fingerprint is enrolled. For example, hardware present with
     * USE_BIOMETRIC granted but nothing enrolled gives false.
     */
    static boolean checkBiometricCredentials(Activity activity){
        boolean bDevices = true;
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        int permissionFingerPrint = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT);
        int permissionBiometric = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_BIOMETRIC);

        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()){
            bDevices = false;
        }else{
            // Denied only when both permissions are missing; either one on its own is enough to go
            // on to the enrolment check.
            if (permissionFingerPrint != PackageManager.PERMISSION_GRANTED && permissionBiometric != PackageManager.PERMISSION_GRANTED) {
                bDevices = false;
            }else{
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    bDevices = false;
                }
            }
        }

        return bDevices;
    }

    /**
     * Runs after the server accepts the change. The professional refuel menu follows the user type
     * held by the singleton, not the User object that was just sent.
     */
    private void UsuariModificat() {

        mListener.SetVisibility_MenuRepostajeProfesional(SingletonObraro.getInstance().userData.userType.equals(User.UserType.CompanyUser));
        mListener.DesencuarFragment(false);
    }

    /**
     * The && chains stop at the first failing field, so later fields are not validated on that
     * pass. For example, an invalid email means the name and mobile checks never run.
     */
    private void DoModificarDatos() {

        boolean hemOmplertTot = inMail.validateValue() && inNombre.validateValue() && inTelMovil.validateValue();

        if(!hemOmplertTot)return;

        String email = inMail.getValue();
        String nombreUsuario = inNombre.getValue();
        String birthDate = inBirthDate.getValue();
        // A missing date or the all-zero placeholder is sent as an empty string.
        if (birthDate==null || birthDate.equalsIgnoreCase("00/00/0000")) birthDate = "";
        String telMovil = inTelMovil.getValue();
        String codigoAsociacion = inCodigoAsociacion.getValue();


        String nombreEmpresa = null, cif = null, direccio = null, ciudad = null, provincia = null, codiPostal = null,
                phone = null, matricula = null;
        // These stay null or 0 for particular users and are copied into the User only in the
        // company branch.
        int iSolicitarKilometros = 0, iSolicitarMatricula = 0;
        // The type sent is whatever the toggle shows at submit time, not the stored user type.
        boolean isCompany = inEmpresaAuto_Particular.getLeftSelected();
        // Replaces the click-driven value with the current state of both fields, so one of them
        // must be selected for the form to proceed.
        novedadesSelected = inSiNovedades.getLeftSelected() || inNoNovedades.getLeftSelected();

        // Without a news choice the form shows this error and returns without sending anything.
        if(!novedadesSelected){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.error));
            alertDialog.setMessage(getString(R.string.errorNovedadesModificacion));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            // The message view is looked up after show() because the dialog's views are created
            // when it is shown; only then can the text be centred.
            AlertDialog alert = alertDialog.show();
            TextView alertMsg = (TextView)alert.findViewById(android.R.id.message);
            alertMsg.setGravity(Gravity.CENTER);
            alert.show();

            return;
        }

        // When isCompany is true the company inputs exist, because choosing company in the toggle
        // builds them. The plate and the two request levels are read without validation.
        if (isCompany) {
            boolean hemOmplert = inNomEmpresa.validateValue() && inCIFEmpresa.validateValue() && inDireccióEmpresa.validateValue() && inCiudadEmpresa.validateValue()
                    && inProvinciaEmpresa.validateValue() && inCodiPostalEmpresa.validateValue() && inTelEmpresa.validateValue();
            if (!hemOmplert) return;

            nombreEmpresa = inNomEmpresa.getValue();
            cif = inCIFEmpresa.getValue();
            direccio = inDireccióEmpresa.getValue();
            ciudad = inCiudadEmpresa.getValue();
            provincia = inProvinciaEmpresa.getValue();
            codiPostal = inCodiPostalEmpresa.getValue();
            phone = inTelEmpresa.getValue();
            matricula = inMatricula.getValue();
            iSolicitarMatricula = inSolicitarMatricula.getSelectedValue();
            iSolicitarKilometros = inSolicitarKilometros.getSelectedValue();
        }

        // A fresh User carries only the values collected here; for particular users the company
        // fields keep whatever default User gives them.
        User user = new User();
        user.email = email;
        user.name = nombreUsuario;
        user.birthDate = birthDate;
        user.mobile = telMovil;
        user.asociacion = codigoAsociacion;
        user.novedades = inSiNovedades.getLeftSelected();

        if(!isCompany){
            user.userType = User.UserType.ParticularUser;
        }else{
            user.userType = User.UserType.CompanyUser;
            user.companyName = nombreEmpresa;
            user.companyCIF = cif;
            user.companyAdress = direccio;
            user.city = ciudad;
            user.province = provincia;
            user.postalCode = codiPostal;
            user.companyTel = phone;
            user.plateCar = matricula;
            user.requestPlate = new User.RequestEmployeeType(iSolicitarMatricula);
            user.requestKM =new User.RequestEmployeeType(iSolicitarKilometros);
        }

        // The task must be executed on the UI thread, because its pre- and post-execute steps
        // touch the activity and the dialogs.
        ModifyUserTask task = new ModifyUserTask(user);
        task.execute();

    }

    /**
     * Empties lnVehiculos and adds one button per vehicle, labelled with its plate and name. When
     * the user or the list is null, the section is left empty. It is public so it can be called
     * from outside this class.
     */
    public void VehiculoRefresh(){
        //Ponemos los vehiculos
        User userData = SingletonObraro.getInstance().userData;
        lnVehiculos.RemoveAll();
        if (userData!=null && userData.vehicles!=null) {
            for (Vehicle aux : userData.vehicles) {
                //Creamos un botón con los parámetros indicados
                TextButtonField btnCar = TextButtonField.newInstance(aux.plate, aux.name);
                lnVehiculos.AddFragment(btnCar);
                // Only the id is captured, so the click looks up the vehicle in the singleton at
                // click time rather than using the object from this loop.
                final String idVehicle = aux.idVehicle;

                MisDatos me = this;
                btnCar.setCustomEventListener(new TextButtonFieldCustomEvent() {
                    @Override
                    public void onClick() {
                        DatosVehiculo datosVehiculo = DatosVehiculo.newInstance(SingletonObraro.getInstance().getVehicleData(idVehicle), false, me);
                        mListener.TransaccioFragment(datosVehiculo);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds lnCards from userData.creditCards in the same way as VehiculoRefresh, with one
     * button per card labelled by reference and alias.
     */
    public void CardsRefresh(){
        User userData = SingletonObraro.getInstance().userData;
        lnCards.RemoveAll();
        if (userData!=null && userData.creditCards!=null) {
            for (CreditCard aux : userData.creditCards) {
                try {
                    String alias = aux.alias;
                    // An empty alias is shown as the sinAlias text instead of a blank label.
                    if(aux.alias.equals(""))alias = getString(R.string.sinAlias);
                    TextButtonField btnCard = TextButtonField.newInstance(aux.refCard, alias);
                    lnCards.AddFragment(btnCard);
                    final String idPayment = aux.idPayment;

                    MisDatos me = this;
                    btnCard.setCustomEventListener(new TextButtonFieldCustomEvent() {
                        @Override
                        public void onClick() {

                            DatosTarjeta aux = DatosTarjeta.newInstance(SingletonObraro.getInstance().getCreditCardByID(idPayment), me, true);
                            mListener.TransaccioFragment(aux);
                        }
                    });

                }catch (java.lang.IllegalStateException e){
                }
            }
        }
    }

    /**
     * Sends the User built by DoModificarDatos. Connectivity is checked on the UI thread first,
     * the request runs in doInBackground and the response is handled back on the UI thread.
     */
    private class ModifyUserTask extends AsyncTask<Void, Integer, Void> {

        private ResponseServices rs;
        private User user;
        private boolean bTeInternet;

        private ModifyUserTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When there is no connection doInBackground makes no call and rs stays unset;
            // onPostExecute then takes the connection-error branch before it would read rs.
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(bTeInternet) rs = UserController.modifyUser(user);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd != null)
                pd.dismiss();

            // If the fragment was paused while the request ran, the result is dropped: no dialog
            // is shown and UsuariModificat is not called.
            if (IsVisible) {
                if(!bTeInternet)Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorConexion));
                else if (rs.responseOK()) {
                    UsuariModificat();
                } else {
                    // Response code 206 shows the CIF error; any other failure shows the generic
                    // try-again message.
                    if (rs.getResponseCode() == 206) {
                        Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorCIF));
                    } else {
                        Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.vuelvaIntentar));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call so that a request finishing during the pause is
        // ignored.
        IsVisible=false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible=true;
        // Shows the back button and the screen title in the action bar each time the fragment
        // becomes visible.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.misDatosMenu), PMenu.MIS_DATOS_MENU);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts the action bar back to the general menu title with the menu hidden.
        mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
        // Only screen 0 creates these inputs. The company inputs exist only once
        // bFieldEmpresaAfegits is true; otherwise they are null.
        if(screenType==0) {
            inMail.HideKeyBoard();
            inNombre.HideKeyBoard();
            inTelMovil.HideKeyBoard();
            inCodigoAsociacion.HideKeyBoard();
            if (bFieldEmpresaAfegits) {
                inNomEmpresa.HideKeyBoard();
                inCIFEmpresa.HideKeyBoard();
                inDireccióEmpresa.HideKeyBoard();
                inCiudadEmpresa.HideKeyBoard();
                inProvinciaEmpresa.HideKeyBoard();
                inCodiPostalEmpresa.HideKeyBoard();
                inTelEmpresa.HideKeyBoard();
                inMatricula.HideKeyBoard();
            }
        }
    }

    /**
     * The first switch to company builds the company inputs inside lnEmpresa; later switches only
     * change its visibility. For example, a particular user who picks company gets the fields
     * built, picking particular hides them with GONE, and picking company again makes them VISIBLE
     * without rebuilding.
     */
    private void OcultarMostrar_SegonsEsEmpresaOParticular(boolean bEsEmpresa) {

        //Añadimos a los elementos visuales del apartado "Particular" en función del tipo de usuario
        if (bEsEmpresa) {
            if (!bFieldEmpresaAfegits) {
                User userData = SingletonObraro.getInstance().userData;
                String sCompanyName = userData.companyName;
                // With no stored company name, the field is prefilled from the personal name the
                // user has typed.
                if(sCompanyName==null || sCompanyName.equals("")) sCompanyName = inNombre.getValue();

                inNomEmpresa = InputField.newInstance(getString(R.string.companyName), getString(R.string.companyName), sCompanyName,InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inNomEmpresa);
                inCIFEmpresa = InputField.newInstance(getString(R.string.companyCif), getString(R.string.companyCif), userData.companyCIF, InputField.Tipus.Short, 2);
                // The CIF can be edited only when none is stored, so an existing CIF stays fixed.
                inCIFEmpresa.setEsEditable(userData.companyCIF==null || userData.companyCIF.equals(""));
                lnEmpresa.AddFragment(inCIFEmpresa);
                inDireccióEmpresa = InputField.newInstance(getString(R.string.companyAddress), getString(R.string.companyAddress), userData.companyAdress, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inDireccióEmpresa);
                inCiudadEmpresa = InputField.newInstance(getString(R.string.companyCity), getString(R.string.companyCity), userData.city, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCiudadEmpresa);
                inProvinciaEmpresa = InputField.newInstance(getString(R.string.companyProvince), getString(R.string.companyProvince), userData.province, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inProvinciaEmpresa);
                inCodiPostalEmpresa = InputField.newInstance(getString(R.string.companyPostalCode), getString(R.string.companyPostalCode), userData.postalCode, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCodiPostalEmpresa);
                inTelEmpresa = InputField.newInstance(getString(R.string.companyPhone), getString(R.string.companyPhone), userData.companyTel, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inTelEmpresa);
                inMatricula = InputField.newInstance(getString(R.string.matricula), getString(R.string.opcionalHolder), userData.plateCar, InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inMatricula);
                // A missing request level defaults to RequestEmployeeType(0), and the kilometre
                // setting below does the same.
                User.RequestEmployeeType rqplat = userData.requestPlate==null ? new User.RequestEmployeeType(0): userData.requestPlate;
                inSolicitarMatricula = ThreeOptionField.newInstance(getString(R.string.requestPlatTitle), getString(R.string.typeNunca), getString(R.string.typeOpcional), getString(R.string.typeObligatorio), rqplat.getValue());
                lnEmpresa.AddFragment(inSolicitarMatricula);
                User.RequestEmployeeType rqkm = userData.requestKM==null ? new User.RequestEmployeeType(0): userData.requestKM;
                inSolicitarKilometros = ThreeOptionField.newInstance(getString(R.string.requestKmTitle), getString(R.string.typeNunca), getString(R.string.typeOpcional), getString(R.string.typeObligatorio), rqkm.getValue());
                lnEmpresa.AddFragment(inSolicitarKilometros);
                bFieldEmpresaAfegits = true;

            }else {
                lnEmpresa.setVisibility(View.VISIBLE);
            }
        } else {
            //Quitamos a los elementos visuales del apartado "Particular" en función del tipo de usuario
            if(bFieldEmpresaAfegits) {
                lnEmpresa.setVisibility(View.GONE);
            }
        }
    }
}
