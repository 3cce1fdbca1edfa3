/*
 * Shows a full-screen dialog for a refueling ticket with its amount, formatted ticket code and,
 * where allowed, a PIN. When the refueling asks for a plate or kilometres, the dialog first opens
 * on a form instead of the code. The plate picker is filled from the user's plates, fetched on a
 * background thread. On save, SetRefuelingTask sends the ticket, and a good answer switches to the
 * code screen. ShowCodigo, ShowKmPlate and ShowMatricula switch among three panels by visibility,
 * and GetPinTask fetches the PIN only after the account password matches. The shared pd field
 * holds whichever progress dialog is up, and IsVisible, kept by onResume and onPause, keeps task
 * results from being shown while the dialog is paused.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.ServiceTools.ServiceTools;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.User;

import java.util.ArrayList;

/**
 * Build it through newInstance so fragment, refueling and newTicket are set; with the no-argument
 * constructor they stay null or false, and only the refueling==null paths and the onDismiss null
 * check handle that.
 */
public class MostrarBarCode extends DialogFragment {
    private Refueling refueling;
    private TextView codigo_pin,btn_pin,Editmatricula;
    private EditText Editkilometros;
    private MainFragment fragment;
    /**
     * One progress dialog shared by the plate load, the save and the PIN fetch; each path
     * dismisses it when done, and null means none has been shown yet.
     */
    private ProgressDialog pd=null;
    /**
     * True between onResume and onPause; the two tasks check it before showing any result or
     * error, so nothing is shown while the dialog is paused.
     */
    private boolean IsVisible=false;
    private ImageView close_image;
    private RelativeLayout rlCodigo,rlPlateKM;
    private LinearLayout lnMatricula;
    /**
     * When true, the default header stays and the PIN line is kept for tickets with a PIN; when
     * false, the header reads as a past refueling and the PIN sits behind the btn_pin reveal
     * button.
     */
    private boolean newTicket;
    public MostrarBarCode() {
    }

    /**
     * The three values are held in plain fields rather than an arguments Bundle, and refueling is
     * the caller's own object, so GuardarPlateKM writes its plate and km straight into it.
     */
    public static MostrarBarCode newInstance(MainFragment fragment,Refueling refueling, boolean newTicket) {
        MostrarBarCode frag = new MostrarBarCode();
        frag.fragment = fragment;
        frag.refueling = refueling;
        frag.newTicket = newTicket;
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // window is only resized when one exists.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT on both axes makes the panel-styled dialog fill the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NORMAL;
        // Applies the Theme_Light_Panel style, without the default dialog frame, before the dialog
        // is created in onCreateDialog.
        setStyle(style, android.R.style.Theme_Light_Panel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogBarCodeAnimation;

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.barcode, container, false);
        // Both fonts are loaded from the app assets; the bold one goes to headers, buttons and the
        // code, the normal one to body text.
        final Typeface boldTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        final Typeface normalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");



        TextView text_header = (TextView) v.findViewById(R.id.text_header);
        text_header.setTypeface(boldTypeFace);
        TextView instrucciones = (TextView) v.findViewById(R.id.repostajeInstrucciones);
        instrucciones.setTypeface(normalTypeFace);

        close_image = (ImageView) v.findViewById(R.id.close_image);
        rlCodigo = (RelativeLayout) v.findViewById(R.id.rlCodigo);
        rlPlateKM = (RelativeLayout) v.findViewById(R.id.rlPlateKM);
        TextView tituloPlateKM = (TextView) v.findViewById(R.id.tituloPlateKM);
        TextView btn_saltar = (TextView) v.findViewById(R.id.btn_saltar);
        TextView btn_guardarPlateKm = (TextView) v.findViewById(R.id.btn_guardarPlateKm);
        lnMatricula = (LinearLayout) v.findViewById(R.id.lnMatricula);


        tituloPlateKM.setTypeface(normalTypeFace);
        btn_saltar.setTypeface(boldTypeFace);
        btn_guardarPlateKm.setTypeface(boldTypeFace);

        RelativeLayout inMatricula = (RelativeLayout) v.findViewById(R.id.inMatricula);
        RelativeLayout inKm = (RelativeLayout) v.findViewById(R.id.inKm);

        final TextView importeEU=(TextView) v.findViewById(R.id.importeEU);
        if(refueling!=null) {
            // The total is rounded to whole euros, so an importe_total of 12.5 shows as 13 and one
            // of 12.49 as 12.
            importeEU.setText(getString(R.string.importeTicket)+" " + Math.round(refueling.importe_total) + " €");
        }else{
            importeEU.setText(getString(R.string.importeTicket)+" -- €");
        }
        importeEU.setTypeface(boldTypeFace);

        // The plate/km form comes first whenever either field is requested in any way; only when
        // both are NeverRequest does the else branch go straight to the code screen.
        if(refueling!=null && (!refueling.requestPlate.equals(User.RequestEmployeeType.NeverRequest) || !refueling.requestKm.equals(User.RequestEmployeeType.NeverRequest))) {
            rlCodigo.setVisibility(View.GONE);
            // If either field is required, the skip button is hidden, so the code screen is
            // reached only after GuardarPlateKM's save succeeds.
            if (refueling.requestPlate.equals(User.RequestEmployeeType.RequiredRequest) || refueling.requestKm.equals(User.RequestEmployeeType.RequiredRequest)) {
                tituloPlateKM.setText(getResources().getText(R.string.camposObligatoriosTicket));
                btn_saltar.setVisibility(View.GONE);

            }else{
                tituloPlateKM.setText(getResources().getText(R.string.camposOpcionalesTicket));
                btn_saltar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowCodigo();
                    }
                });
            }
            btn_guardarPlateKm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    GuardarPlateKM();
                }
            });

            if(!refueling.requestPlate.equals(User.RequestEmployeeType.NeverRequest)){
                TextView label=(TextView) inMatricula.findViewById(R.id.label);
                label.setText(getString(R.string.matricula));
                label.setTypeface(boldTypeFace);
                // The plate field is a click target, not typed input: tapping it opens the plate
                // list, and ShowKmPlate writes the chosen plate back into it.
                Editmatricula=(TextView) inMatricula.findViewById(R.id.input);
                Editmatricula.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {ShowMatricula();}
                });

                if(refueling.requestPlate.equals(User.RequestEmployeeType.RequiredRequest))
                    Editmatricula.setHint(getString(R.string.matricula));
                else
                    Editmatricula.setHint(getString(R.string.opcionalHolder));


                // The literal text "null" is treated like an empty value, so it never appears as a
                // prefilled plate.
                if(refueling.plateTicketOLD != null && !refueling.plateTicketOLD.equals("") && !refueling.plateTicketOLD.equals("null")){
                    Editmatricula.setText(refueling.plateTicketOLD);
                }



                // The stored credentials are read as index 0 for the user and index 1 for the
                // password, and they are passed to the refresh below.
                final String[] credentials=SecurePrefs.loadPreferences();
                final String sUser = credentials[0];
                final String sPassword = credentials[1];
                final LayoutInflater inflater2 = inflater;
                final ViewGroup container2 = container;
                // The progress dialog appears 500 ms after opening whatever the load's progress,
                // and pd is assigned only at that moment; the delayed dismiss below is what covers
                // a load that ends earlier.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pd = ProgressDialog.show(getActivity(), "", getString(R.string.validando), true, false);
                    }
                }, 500);
                // Refreshes the user data so the list of available plates is current
                Runnable runnable = new Runnable() {
                    public void run() {
                        // A blocking service call that refreshes the singleton userData;
                        // platesAvailables is read only after it returns, which is why this runs
                        // on a worker thread.
                        ServiceTools.validateUserCredentials(sUser,sPassword,ServiceTools.PlatesData);

                        ArrayList<String> matriculas=SingletonObraro.getInstance().userData.platesAvailables;
                        if(matriculas!=null) {
                            int cont=0;
                            for (String s : matriculas) {
                                // cont is the list position, passed on so each row is inserted in
                                // the same order as platesAvailables.
                                AddMatricula(inflater2, container2, s,cont);
                                cont+=1;
                            }
                        }
                        // The list is complete: the progress dialog shown 500 ms after opening goes
                        // even when no plate came, or every plate came before it.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(pd!=null)
                                    pd.dismiss();
                            }
                        }, 500);
                    }
                };
                // Runs the load on AsyncTask's shared serial executor; the views are touched only
                // through the main-looper posts inside AddMatricula and the dismiss.
                AsyncTask.execute(runnable);
            } else inMatricula.setVisibility(View.GONE);

            if(!refueling.requestKm.equals(User.RequestEmployeeType.NeverRequest)){
                TextView label=(TextView) inKm.findViewById(R.id.label);
                label.setText(getString(R.string.kilometros));
                label.setTypeface(boldTypeFace);
                Editkilometros=(EditText) inKm.findViewById(R.id.input);
                // Numeric input only, so the value saved later holds digits and is compared to "0"
                // as text.
                Editkilometros.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(refueling.requestKm.equals(User.RequestEmployeeType.RequiredRequest))
                    Editkilometros.setHint(getString(R.string.kilometros));
                else
                    Editkilometros.setHint(getString(R.string.opcionalHolder));

                // A stored "0" counts as no previous reading, so the field shows its hint instead
                // of zero.
                if(refueling.kmTicketOLD != null && !refueling.kmTicketOLD.equals("") && !refueling.kmTicketOLD.equals("0")){
                    Editkilometros.setText(refueling.kmTicketOLD);
                }
            } else inKm.setVisibility(View.GONE);



        }
        else{
            ShowCodigo();
        }

        // Server-sent instructions replace the layout's default text only when non-empty.
        if(refueling!=null && refueling.textoInstrucciones!=null && !refueling.textoInstrucciones.equals("")){
            instrucciones.setText(refueling.textoInstrucciones);
        }
        if(!newTicket){
            text_header.setText(getString(R.string.repostaje));
        }



        TextView codigo=(TextView) v.findViewById(R.id.barcode);
        // With no code, the view keeps its layout text; it is still restyled below.
        if(refueling!=null && refueling.codigo!=null && !refueling.codigo.equals("")) {
            codigo.setText(Utils.formatTicketCode(refueling.codigo));
        }
        codigo.setTypeface(boldTypeFace);
        codigo.setTextColor(getResources().getColor(R.color.separadorColor));
        codigo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

        codigo_pin=(TextView) v.findViewById(R.id.codigo_pin);
        // codigoPin is a format string, and the PIN fills its placeholder.
        if(refueling!=null && refueling.pin!=null && !refueling.pin.equals("")) {
            codigo_pin.setText(String.format(getString(R.string.codigoPin), refueling.pin));
        }
        btn_pin=(TextView) v.findViewById(R.id.btn_pin);
        btn_pin.setText(getString(R.string.enviarPin));
        btn_pin.setTypeface(boldTypeFace);
        btn_pin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {ShowPin();}});
        // In the older-ticket branch with a PIN, the PIN is hidden behind btn_pin until ShowPin
        // confirms the password.
        if(newTicket){
            if(refueling!=null && refueling.withPin){
            }else{
                codigo_pin.setVisibility(View.GONE);
            }
        }else {
            if (refueling != null && refueling.withPin) {
                btn_pin.setVisibility(View.VISIBLE);
                codigo_pin.setVisibility(View.GONE);
            } else {
                codigo_pin.setVisibility(View.GONE);
            }
        }

        TextView text_exit=(TextView) v.findViewById(R.id.btn_salir);
        text_exit.setTypeface(boldTypeFace);
        text_exit.setText(getString(R.string.salir));
        text_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();            }
        });

        close_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();            }
        });



        return v;
    }
    /**
     * Called from the worker thread, so all view work is posted to the main looper; each call adds
     * one clickable row for sPlate to the plate list.
     */
    private void AddMatricula( final LayoutInflater inflater, final ViewGroup container,final String sPlate, final int cont){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The first plate to arrive closes the progress dialog. pd is still null if plates
                // arrive before the 500 ms show, and the final delayed dismiss covers that case.
                if(pd!=null) {
                    pd.dismiss();
                }
                RelativeLayout inMatricula2 = (RelativeLayout) inflater.inflate(R.layout.input_click_field, container, false);
                // Rows are sized from R.dimen.field_height, converted from the dimension resource
                // to pixels and rounded.
                inMatricula2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.field_height))));
                TextView label2 = (TextView) inMatricula2.findViewById(R.id.label);
                label2.setText(sPlate);
                TextView editTexto = (TextView) inMatricula2.findViewById(R.id.input);
                // The row's input is hidden, so only the label with the plate text shows; both the
                // row and the label open ShowKmPlate.
                editTexto.setVisibility(View.GONE);
                inMatricula2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowKmPlate(sPlate);
                    }
                });
                label2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowKmPlate(sPlate);
                    }
                });

                // Inserting at cont keeps plates in list order ahead of any views already in
                // lnMatricula.
                lnMatricula.addView(inMatricula2,cont);
            }
        });
    }

    /**
     * Code screen: the close icon is hidden, so leaving goes through btn_salir, and both leave
     * through dismiss() and onDismiss.
     */
    private void ShowCodigo(){
        rlCodigo.setVisibility(View.VISIBLE);
        rlPlateKM.setVisibility(View.GONE);
        lnMatricula.setVisibility(View.GONE);
        close_image.setVisibility(View.GONE);
    }
    /**
     * Rows calling this exist only when a plate is requested, which is the same branch that
     * assigns Editmatricula.
     */
    private void ShowKmPlate(String matricula){
        rlCodigo.setVisibility(View.GONE);
        rlPlateKM.setVisibility(View.VISIBLE);
        lnMatricula.setVisibility(View.GONE);
        close_image.setVisibility(View.VISIBLE);

        Editmatricula.setText(matricula);
    }
    /**
     * Plate list screen: shows the rows AddMatricula has added so far, with the close icon
     * available.
     */
    private void ShowMatricula(){
        rlCodigo.setVisibility(View.GONE);
        rlPlateKM.setVisibility(View.GONE);
        lnMatricula.setVisibility(View.VISIBLE);
        close_image.setVisibility(View.VISIBLE);
    }
    /**
     * Checks the plate and km against their request types. Required fields must be filled, or an
     * alert appears and nothing is sent. Optional blanks become null, and fields never requested
     * stay null. The values are then stored on the refueling and sent.
     */
    private void GuardarPlateKM(){
        String matricula=null,km=null;
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        if(refueling.requestPlate.equals(User.RequestEmployeeType.RequiredRequest)){
            matricula=Editmatricula.getText().toString();
            if(matricula.equals("")) {
                builder = new AlertDialog.Builder(getActivity());
                alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(String.format(getString(R.string.errorField),getString(R.string.matricula)));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return;
            }
        }else if(refueling.requestPlate.equals(User.RequestEmployeeType.OptionalRequest)){
            matricula=Editmatricula.getText().toString();
            if(matricula.equals(""))
                matricula=null;
        }
        if(refueling.requestKm.equals(User.RequestEmployeeType.RequiredRequest)){
            km=Editkilometros.getText().toString();
            // A km of "" or "0" counts as missing: required shows the error, optional is stored as
            // null.
            if(km.equals("")|| km.equals("0")) {
                builder = new AlertDialog.Builder(getActivity());
                alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(String.format(getString(R.string.errorField),getString(R.string.kilometros)));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return;
            }
        }else if(refueling.requestKm.equals(User.RequestEmployeeType.OptionalRequest)){
            km=Editkilometros.getText().toString();
            if(km.equals("")|| km.equals("0"))
                km=null;
        }
        refueling.plateTicket=matricula;
        refueling.kmTicket=km;
        // This progress dialog is dismissed in SetRefuelingTask.onPostExecute whatever the
        // outcome.
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.validando), true, false);
        new SetRefuelingTask(refueling).execute();
    }
    /**
     * Sends the edited ticket. On success the dialog moves to the code screen; otherwise an error
     * is shown on the host activity.
     */
    private class SetRefuelingTask extends AsyncTask<Void, Integer, Void> {
        private Refueling refueling;
        private boolean bTeInternet;
        private ResponseServices rs;

        private SetRefuelingTask(Refueling refueling) {
            this.refueling = refueling;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Connectivity is checked once on the UI thread before the background step; without
            // it, no request is made and rs stays null.
            bTeInternet = Connectivity.isConnected(getActivity());


        }

        @Override
        protected Void doInBackground(Void... params) {

            // UserController.modifyTicket is only called when connected, so rs is set only in that
            // case, and onPostExecute reads rs only in that case.
            if (bTeInternet)
                rs = UserController.modifyTicket(refueling);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(pd!=null)
                pd.dismiss();
            // Results that arrive while paused are dropped silently, though the progress dialog is
            // still dismissed.
            if (IsVisible){
                if (!bTeInternet) {
                    Utils.mostrarOneButton(fragment.getActivity(), getString(R.string.error), getString(R.string.errorConexion));

                } else {
                    if (rs.responseOK()) {
                        ShowCodigo();
                    } else {
                        Utils.mostrarOneButton(fragment.getActivity(), getString(R.string.error), getString(R.string.vuelvaIntentar));
                    }
                }
            }
        }
    }

    /**
     * Asks for the account password before revealing the PIN. The entry is hashed with Utils.md5
     * and compared to SecurePrefs.getPasswordXifrat(). On a match, a PIN already on the refueling
     * is shown at once; otherwise GetPinTask fetches it.
     */
    public void ShowPin() {
        AlertDialog.Builder alert2 = new AlertDialog.Builder(fragment.getActivity());
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.edit_text_in_password, null);
        final EditText edit = (EditText) dialoglayout.findViewById(R.id.edit);
        alert2.setView(dialoglayout);
        alert2.setPositiveButton(getString(R.string.confirmar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password=Utils.md5(edit.getText().toString());
                        if (password.equals(SecurePrefs.getPasswordXifrat())) {
                            // A null pin means it has not been fetched yet, so the server is
                            // asked. An existing pin is shown without a request.
                            if(refueling.pin==null){
                                pd = ProgressDialog.show(getActivity(), "", getString(R.string.validando), true, false);
                                new GetPinTask(refueling).execute();
                            }else {
                                codigo_pin.setText(String.format(getString(R.string.codigoPin),refueling.pin));
                                btn_pin.setVisibility(View.GONE);
                                codigo_pin.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Utils.mostrarOneButton(fragment.getActivity(), getString(R.string.error), getString(R.string.errorPassword));
                        }
                    }
                });
        alert2.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        AlertDialog alert = alert2.create();
        alert.setMessage(getString(R.string.confirmacionIdentidadConPassword));
        alert.show();
    }
    /**
     * Fetches the PIN for the ticket and, on success, shows it in codigo_pin and hides the reveal
     * button; it uses the same connectivity and IsVisible rules as SetRefuelingTask.
     */
    private class GetPinTask extends AsyncTask<Void, Integer, Void> {
        private Refueling refueling;
        private boolean bTeInternet;
        private ResponseServices rs;

        private GetPinTask(Refueling refueling) {
            this.refueling = refueling;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());


        }

        @Override
        protected Void doInBackground(Void... params) {

            if (bTeInternet)
                rs = UserController.getPinForTicket(refueling);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(pd!=null)
                pd.dismiss();
            if (IsVisible){
                if (!bTeInternet) {
                    Utils.mostrarOneButton(fragment.getActivity(), getString(R.string.error), getString(R.string.errorConexion));

                } else {
                    if (rs.responseOK()) {
                        // This assigns the task's own refueling field, which shadows the dialog's;
                        // the PIN shown comes from the server's returned Refueling.
                        refueling=((Refueling) rs.getObjectResponse());
                        codigo_pin.setText(String.format(getString(R.string.codigoPin),refueling.pin));
                        btn_pin.setVisibility(View.GONE);
                        codigo_pin.setVisibility(View.VISIBLE);
                    } else {
                        Utils.mostrarOneButton(fragment.getActivity(), getString(R.string.error), getString(R.string.vuelvaIntentar));
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume so the tasks report results only from here on.
        IsVisible=true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a task finishing during the pause finds it false and
        // shows nothing.
        IsVisible=false;
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host fragment is told on every dismissal, whether it came from the exit button, the
        // close icon or the system; it is skipped when the dialog was built without newInstance.
        if (fragment != null)
            fragment.DesencuarFragment(true);
    }

}
