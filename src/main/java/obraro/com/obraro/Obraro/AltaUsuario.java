/*
 * Sign-up fragment that builds its form from field fragments stacked in the `ln_alta` container,
 * optionally prefilled with a name, mail and Google token from its arguments. Choosing the company
 * option creates the company fields inside `lnEmpresa` the first time and only shows or hides them
 * afterwards. Tapping the legal texts opens a web viewer in the `container_alta` overlay, and
 * `RetornarAltaUsuario` restores the header and hides the overlay again. Submission validates the
 * fields in stages, builds a `User` and runs `AltaTask`, which creates the account in the
 * background and reports the result on the UI thread.
 */
package obraro.com.obraro.Obraro;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.User;

public class AltaUsuario extends Fragment {
    InputField inMail;
    InputField inContraseña;
    InputField inRepetirContraseña;
    InputField inNombre;
    BooleanField inEmpresaAuto_Particular;
    InputField inTelMovil;
    InputClickField inBirthDate;

    InputField inNomEmpresa;
    InputField inCIFEmpresa;
    InputField inDireccióEmpresa;
    InputField inCiudadEmpresa;
    InputField inProvinciaEmpresa;
    InputField inCodiPostalEmpresa;
    InputField inTelfComercial;
    InputField inCodiComercial;

    BooleanField inAvisoLegal;
    ButtonField inAlta;

    LinearLayoutField lnEmpresa;
    InputField inMatricula;


    /**
     * Mirrors the company/particular switch. It is updated on every toggle and starts false.
     */
    private boolean bEmpresaAutonoma;
    private TextView text_header;
    private FrameLayout container_alta;
    /**
     * Id of the `ln_alta` layout. Every top-level field is added to it, so fields appear in the
     * order they are added.
     */
    private int iDinamicID;
    /**
     * Set once the company fields exist, so later toggles only change the visibility of
     * `lnEmpresa` instead of adding the fields a second time.
     */
    private boolean bFieldEmpresaAfegits;

    private String sMail;
    /**
     * Prefilled from the arguments. A non-empty value is sent as the user's Google id.
     */
    private String tokenGoogle;

    /**
     * Progress dialog opened by `doAlta` and dismissed in `AltaTask.onPostExecute`.
     */
    private ProgressDialog pd = null;
    private String sName;

    /**
     * The keys "1", "2" and "3" must match those read in `onCreate`. Null values leave the name
     * blank and the mail field empty and editable.
     */
    public static AltaUsuario newInstance(String sName, String sMail, String tokenGoogle) {
        AltaUsuario fragment = new AltaUsuario();
        Bundle args = new Bundle();
        args.putString("1",sName);
        args.putString("2",sMail);
        args.putString("3",tokenGoogle);
        fragment.setArguments(args);
        return fragment;
    }

    public AltaUsuario() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sName = getArguments().getString("1");
            sMail = getArguments().getString("2");
            tokenGoogle = getArguments().getString("3");
        }
    }

    /**
     * Resets the header to the new-user title and hides the overlay that the legal-text taps made
     * visible.
     */
    public void RetornarAltaUsuario() {
        text_header.setText(getString(R.string.misDatosTitleNewUser));
        container_alta.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.alta_usuario, container, false);

        // An empty listener makes the root view clickable, so taps on blank parts of the form are
        // consumed here and do not reach views behind this fragment.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        text_header = (TextView) v.findViewById(R.id.text_header);
        Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        text_header.setTypeface(customFont);


        ImageView volver = (ImageView) v.findViewById(R.id.volver);
        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry to leave the form.
                AltaUsuario.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        LinearLayout containerAlta = (LinearLayout)v.findViewById(R.id.ln_alta);
        iDinamicID = containerAlta.getId();


        // A mail supplied through the arguments is shown read-only, so the account stays tied to
        // that address.
        if(sMail != null) {
            inMail = InputField.newInstance(getString(R.string.email), getString(R.string.email), sMail, InputField.Tipus.EsMail, 2);
            inMail.setEsEditable(false);
        } else {
            inMail = InputField.newInstance(getString(R.string.email), getString(R.string.email), "", InputField.Tipus.EsMail, 2);
        }
        AddFragment(iDinamicID, inMail);

        inContraseña = InputField.newInstance(getString(R.string.contrasena), getString(R.string.contrasena), "", InputField.Tipus.EsPassword, 2);
        AddFragment(iDinamicID, inContraseña);

        inRepetirContraseña = InputField.newInstance(getString(R.string.repetirPasswordMisDatos), getString(R.string.contrasena), "", InputField.Tipus.EsPassword, 2);
        AddFragment(iDinamicID, inRepetirContraseña);

        String sFieldName = "";

        if(sName != null)
            sFieldName = sName;

        // The name is prefilled when one was passed in, otherwise it starts empty.
        inNombre = InputField.newInstance(getString(R.string.nombreMisDatos), getString(R.string.nombreMisDatos), sFieldName, InputField.Tipus.Short, 2);
        AddFragment(iDinamicID, inNombre);

        inTelMovil = InputField.newInstance(getString(R.string.telMovilMisDatos), getString(R.string.telMovilMisDatosHolder), "", InputField.Tipus.Short, 2);
        AddFragment(iDinamicID, inTelMovil);

        inCodiComercial = InputField.newInstance(getString(R.string.companyComercialCode), getString(R.string.opcionalHolder), "", InputField.Tipus.Short, 2);
        AddFragment(iDinamicID, inCodiComercial);


        // The form opens in particular mode. No company fields exist until the user switches.
        bEmpresaAutonoma = false;
        inEmpresaAuto_Particular = BooleanField.newInstance(getString(R.string.empresaMisDatos), getString(R.string.particularMisDatos), bEmpresaAutonoma);
         AddFragment(iDinamicID, inEmpresaAuto_Particular);

        bFieldEmpresaAfegits = false;
        lnEmpresa = LinearLayoutField.newInstance();
        AddFragment(iDinamicID, lnEmpresa);

        inAvisoLegal = BooleanField.newInstance(getString(R.string.avisoLegal), getString(R.string.avisoLegal2));
        AddFragment(iDinamicID, inAvisoLegal);

        inAlta = ButtonField.newInstance(getString(R.string.newUserButton));
        AddFragment(iDinamicID, inAlta);


        container_alta = (FrameLayout) v.findViewById(R.id.container_alta);

        final AltaUsuario me = this;

        inAvisoLegal.setCustomEventListener(new BooleanFieldCustomEvent() {
            @Override
            public void onChangeSelectDone() {

            }

            @Override
            public void onTextClick() {

                // The header switches to the legal title. The overlay is shown, and the viewer is
                // added on the back stack so that Back removes it.
                text_header.setText(getString(R.string.condicionesUso));
                container_alta.setVisibility(View.VISIBLE);
                VisorWebView fragobj = VisorWebView.newInstance("https://www.obraro.es/index.php/aviso-legal-app", me);
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                        setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right).add(R.id.container_alta, fragobj).addToBackStack(null).commit();
            }

            @Override
            public void onText2Click() {
                text_header.setText(getString(R.string.policticaPrivacidad));
                container_alta.setVisibility(View.VISIBLE);
                VisorWebView fragobj = VisorWebView.newInstance("https://www.obraro.es/index.php/priva", me);
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                        setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right).add(R.id.container_alta, fragobj).addToBackStack(null).commit();
            }
        });

        inEmpresaAuto_Particular.setCustomEventListener(new BooleanFieldCustomEvent() {
            @Override
            public void onChangeSelectDone() {
                // The left option is the company label passed first to `newInstance`, so true
                // means a company user.
                bEmpresaAutonoma = inEmpresaAuto_Particular.getLeftSelected();
                OcultarMostrar_SegonsEmpresaAutonoma(bEmpresaAutonoma);
            }

            @Override
            public void onTextClick() {

            }

            @Override
            public void onText2Click() {

            }
        });


        inAlta.setCustomEventListener(new ButtonFieldCustomEvent() {
            @Override
            public void onClickButton() {
                doAlta();
            }
        });

        return v;
    }


    /**
     * Each field gets its own committed transaction. Because the calls run in order, the fields
     * stack in the container in the order of the calls.
     */
    private void AddFragment(int iContainerID, Fragment fragment) {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(iContainerID, fragment);
        ft.commit();
    }

    /**
     * The first switch to company creates eight input fields in `lnEmpresa`. Later switches only
     * toggle visibility. Hidden fields keep their values, and `doAlta` only reads them in company
     * mode.
     */
    private void OcultarMostrar_SegonsEmpresaAutonoma(boolean bAutonom) {
        if (bAutonom) {
            //Si el usuario es tipo autonomo, hay que incluir el campo relativo a su empresa
            if (!bFieldEmpresaAfegits) {
                //Definimos la razon social de la empresa:
                inNomEmpresa = InputField.newInstance(getString(R.string.companyName), getString(R.string.companyName), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inNomEmpresa);

                //Definimos el CIF de la empresa:
                inCIFEmpresa = InputField.newInstance(getString(R.string.companyCif), getString(R.string.companyCif), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCIFEmpresa);

                //Definimos la direccion de la empresa:
                inDireccióEmpresa = InputField.newInstance(getString(R.string.companyAddress), getString(R.string.companyAddress), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inDireccióEmpresa);

                //Definimos la ciudad de la empresa:
                inCiudadEmpresa = InputField.newInstance(getString(R.string.companyCity), getString(R.string.companyCity), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCiudadEmpresa);

                //Definimos la provincia de la empresa:
                inProvinciaEmpresa = InputField.newInstance(getString(R.string.companyProvince), getString(R.string.companyProvince), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inProvinciaEmpresa);

                //Definimos el código postal de la empresa:
                inCodiPostalEmpresa = InputField.newInstance(getString(R.string.companyPostalCode), getString(R.string.companyPostalCode), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inCodiPostalEmpresa);

                //Definimos el teléfono de la empresa:
                inTelfComercial = InputField.newInstance(getString(R.string.companyPhone), getString(R.string.companyPhone), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inTelfComercial);

                //Definimos la matrícula
                inMatricula = InputField.newInstance(getString(R.string.matricula), getString(R.string.opcionalHolder), "", InputField.Tipus.Short, 2);
                lnEmpresa.AddFragment(inMatricula);

                // Debemos indicar que se han añadido los campos de la empresa:
                bFieldEmpresaAfegits = true;
            } else {
                lnEmpresa.setVisibility(View.VISIBLE);
            }
        } else {
            //El usuario esta en "modo" particular. Ocultamos los campos de la empresa si se han mostrado:
            if (bFieldEmpresaAfegits) {
                lnEmpresa.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Validation runs in stages, and `&&` stops at the first failure so later fields are not
     * checked. The stages are mail, password and repeat, then the match check, then name and
     * mobile, then the company fields in company mode, and last the legal box.
     */
    private void doAlta() {
        boolean bdadesOK;

        //Validamos los datos recibidos (se detiene en el primer campo incorrecto):
        bdadesOK = inMail.validateValue();
        bdadesOK = bdadesOK && inContraseña.validateValue();
        bdadesOK = bdadesOK && inRepetirContraseña.validateValue();

        if (bdadesOK) {
            String sMail = inMail.getValue();
            String sContrasena = inContraseña.getValue();
            String sOldPassword = inRepetirContraseña.getValue();

            // A mismatch shows an error dialog and stops before any further field is validated.
            if(!sContrasena.equals(sOldPassword)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.error));
                alertDialogBuilder.setMessage(getString(R.string.errorContrasena));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
                // `show()` creates the dialog's views, so the message view can be looked up and
                // centred only after it.
                AlertDialog alertDialog = alertDialogBuilder.show();
                TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alertDialog.show();
            } else {
                bdadesOK = bdadesOK && inNombre.validateValue();
                bdadesOK = bdadesOK && inTelMovil.validateValue();


                if (bdadesOK) {
                    String sNombre = inNombre.getValue();
                    String sTelMovil = inTelMovil.getValue();



                    boolean bEsAutonom = inEmpresaAuto_Particular.getLeftSelected();
                    // In particular mode an empty commercial code is passed on as "". Only the
                    // company branch turns it into null.
                    String sCodiComercial = inCodiComercial.getValue();
                    String sNomEmpresa = null;
                    String sCIF = null;
                    String sDirEmpresa = null;
                    String sCiudadEmpresa = null;
                    String sProvinciaEmpresa = null;
                    String sCodiPostalEmpresa = null;
                    String sTelEmpresa = null;
                    String sMatricula = null;
                    String sToken_google = null;

                    // An empty token counts as no token.
                    if(tokenGoogle != null && !tokenGoogle.equalsIgnoreCase(""))
                        sToken_google = tokenGoogle;

                    if (bEsAutonom) {
                        // Licence plate and commercial code are optional and are not validated.
                        // Empty values become null below.
                        bdadesOK = bdadesOK && inNomEmpresa.validateValue();
                        bdadesOK = bdadesOK && inCIFEmpresa.validateValue();
                        bdadesOK = bdadesOK && inDireccióEmpresa.validateValue();
                        bdadesOK = bdadesOK && inCiudadEmpresa.validateValue();
                        bdadesOK = bdadesOK && inProvinciaEmpresa.validateValue();
                        bdadesOK = bdadesOK && inCodiPostalEmpresa.validateValue();
                        bdadesOK = bdadesOK && inTelfComercial.validateValue();

                        if (bdadesOK) {
                            //Recogemos los datos y los pasamos al function que se encarga de crear y validar el campo:
                            sNomEmpresa = inNomEmpresa.getValue();
                            sCIF = inCIFEmpresa.getValue();
                            sDirEmpresa = inDireccióEmpresa.getValue();
                            sCiudadEmpresa = inCiudadEmpresa.getValue();
                            sProvinciaEmpresa = inProvinciaEmpresa.getValue();
                            sCodiPostalEmpresa = inCodiPostalEmpresa.getValue();
                            sTelEmpresa = inTelfComercial.getValue();
                            sMatricula = inMatricula.getValue();
                            if (sMatricula.equals(""))
                                sMatricula = null;

                            if (sCodiComercial.equals(""))
                                sCodiComercial = null;
                        }
                    }

                    if (bdadesOK) {
                        // The legal conditions must be accepted last. Otherwise an alert is shown
                        // and nothing is sent.
                        if(!inAvisoLegal.getLeftSelected()) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage(getString(R.string.errorAvisoLegal));

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();

                        } else {
                            // Birth date is sent as an empty string, since the form has no field
                            // for it.
                            doAlta(sMail, sContrasena, sOldPassword, sNombre, "",
                                    sTelMovil, bEsAutonom, sNomEmpresa, sCIF, sDirEmpresa,
                                    sCiudadEmpresa, sProvinciaEmpresa, sCodiPostalEmpresa,
                                    sTelEmpresa, sMatricula, sCodiComercial, true, sToken_google);
                        }
                    }
                }
            }
        }
    }


    /**
     * Copies the form values into a new `User`. Both password entries are stored as MD5 hashes
     * from `Utils.md5`. The method then shows the progress dialog and starts the background
     * creation.
     */
    private void doAlta(String sMail, String sContrasena, String sOldPassword, String sNombre, String sCumple,
                        String sTelMovil, boolean bEsAutonom, String sNomEmpresa, String sCIF,
                        String sDirEmpresa, String sCiudadEmpresa, String sProvinciaEmpresa,
                        String sCodiPostalEmpresa, String sTelEmpresa, String sMatricula,String sCodiComercial,
                        boolean bNovedades, String sToken_google) {
        User usuario = new User();

        usuario.email = sMail;
        usuario.password = Utils.md5(sContrasena);
        usuario.oldPassword = Utils.md5(sOldPassword);
        usuario.name = sNombre;

        usuario.birthDate = sCumple;
        usuario.mobile = sTelMovil;
        usuario.comercialCode = sCodiComercial;
        usuario.novedades = true;

        if(sToken_google != null && !sToken_google.equalsIgnoreCase(""))
            usuario.id_google = sToken_google;

        // The device push token from the singleton is attached only when it is non-null and
        // non-empty.
        if(SingletonObraro.getInstance().currentDeviceNotificationID != null && !SingletonObraro.getInstance().currentDeviceNotificationID.equals("")) {
            usuario.deviceToken = SingletonObraro.getInstance().currentDeviceNotificationID;
            usuario.deviceType = "1";
        }

        // Company data is filled only for company users. Particular users leave those fields
        // unset.
        if (!bEsAutonom) {
            usuario.userType = User.UserType.ParticularUser;
        } else {
            usuario.userType = User.UserType.CompanyUser;
            usuario.companyName = sNomEmpresa;
            usuario.companyCIF = sCIF;
            usuario.companyAdress = sDirEmpresa;
            usuario.city = sCiudadEmpresa;
            usuario.province = sProvinciaEmpresa;
            usuario.postalCode = sCodiPostalEmpresa;
            usuario.companyTel = sTelEmpresa;
            usuario.plateCar = sMatricula;
        }


        // The dialog cannot be cancelled by the user, so the form stays blocked until
        // `onPostExecute` dismisses it.
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.validando), true, false);
        new AltaTask(usuario).execute();
    }


    /**
     * Closes the form before showing the success message, so the dialog appears over the previous
     * screen.
     */
    private void UsuariCreat() {
        getActivity().getSupportFragmentManager().popBackStack();

        Utils.mostrarOneButton(getActivity(), getString(R.string.nuevoUsuario), getString(R.string.usuarioAltaOK));
    }


    /**
     * Connectivity is checked on the UI thread before the request. The request runs in
     * `doInBackground` only when a connection exists, so `rs` stays null when offline.
     */
    private class AltaTask extends AsyncTask<Void, Integer, Void> {

        private ResponseServices rs;
        private boolean bTeInternet;
        private User user;

        private AltaTask(User u) {
            user = u;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (bTeInternet) {
                rs = UserController.createNewUser(user);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            if (pd!=null)
                pd.dismiss();

            // `bTeInternet` is tested first because `rs` is null when no request was made.
            if (!bTeInternet)
                Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorConexion));
            else {
                if (rs.responseOK())
                    UsuariCreat();
                else if (rs.getResponseCode() == 206) {
                    // CIF incorrecto o sin datos
                    Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorCIF));
                } else {
                    // A generic retry message is used unless the response object is exactly a
                    // `String`, in which case that server text is shown instead.
                    String sMissatgeError = getString(R.string.vuelvaIntentar);
                    if(rs.getObjectResponse() != null && rs.getObjectResponse().getClass().equals(String.class))
                        sMissatgeError = (String) rs.getObjectResponse();

                    Utils.mostrarOneButton(getActivity(), getString(R.string.error), sMissatgeError);
                }
            }

        }


    }

}
