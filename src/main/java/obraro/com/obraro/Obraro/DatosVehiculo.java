/*
 * Shows a form for one vehicle's driver name, mobile, email, plate and fuel card, prefilled from
 * the Vehicle given to newInstance, and sends it to the server on a background task. When EsAlta
 * is true a single save button calls saveVehicle; otherwise two buttons either delete or modify
 * the vehicle through UserController. On a good response the task asks MisDatos to refresh and
 * pops this screen off the back stack, while a missing connection or a failed response shows a
 * one-button error dialog. Because vehicle, EsAlta and misDatos are set only in newInstance, the
 * fragment must be built through it before onCreateView runs.
 */
package obraro.com.obraro.Obraro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Vehicle;

public class DatosVehiculo extends MainFragment {

    private boolean EsAlta;
    private Vehicle vehicle;
    private InputField inNomConductor;
    private InputField inMovil;
    private InputField inEMail;
    private InputField inMatricula;
    private InputField inTarjetaGasoleo;
    private MisDatos misDatos;

    /**
     * The three fields are assigned directly rather than through a Bundle, so onCreateView,
     * Guardar and the task all rely on this factory having been used.
     */
    public static DatosVehiculo newInstance(Vehicle vehicle, boolean EsAlta,MisDatos misDatos) {
        DatosVehiculo fragment = new DatosVehiculo();
        fragment.vehicle = vehicle;
        fragment.EsAlta = EsAlta;
        fragment.misDatos = misDatos;
        return fragment;
    }
    public DatosVehiculo() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dinamic_view2, container, false);
        // An empty listener makes the root view consume taps so they do not reach views lying
        // beneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        LinearLayout lnroot = (LinearLayout)view.findViewById(R.id.ln2);
        int rootid = lnroot.getId();
        // Fields are added to the ln2 container in call order, which fixes their order on screen;
        // vehicle must be non-null here since each field is prefilled from it.
        inNomConductor = InputField.newInstance(getString(R.string.nombreConductor),getString(R.string.nombreConductor),vehicle.name, InputField.Tipus.Short,2);
        AddFragment(rootid,inNomConductor);
        inMovil= InputField.newInstance(getString(R.string.telMovilMisDatos),getString(R.string.telMovilMisDatosHolder),vehicle.phone, InputField.Tipus.Short,2);
        AddFragment(rootid,inMovil);
        inEMail= InputField.newInstance(getString(R.string.email),getString(R.string.email),vehicle.mail, InputField.Tipus.EsMail,2);
        AddFragment(rootid,inEMail);
        inMatricula= InputField.newInstance(getString(R.string.matricula),getString(R.string.opcionalHolder),vehicle.plate, InputField.Tipus.Short,2);
        AddFragment(rootid,inMatricula);
        inTarjetaGasoleo= InputField.newInstance(getString(R.string.tarjetaGasoleo),getString(R.string.opcionalHolder),vehicle.gasoleoCard, InputField.Tipus.Short,2);
        AddFragment(rootid,inTarjetaGasoleo);
        // EsAlta picks both the buttons shown here and which service call doInBackground makes.
        if (EsAlta)
        {
            ButtonField auxbut =  ButtonField.newInstance(getString(R.string.guardar));
            AddFragment(rootid, auxbut);
            auxbut.setCustomEventListener(new ButtonFieldCustomEvent() {
                @Override
                public void onClickButton() {
                Guardar();
                }
            });
        }
        else
        {
            TwoButtons twobut = TwoButtons.newInstance(getString(R.string.eliminar),getString(R.string.guardar));
            AddFragment(rootid, twobut);
            twobut.setCustomEventListener(new TwoButtonsCustomEvent() {
                @Override
                public void onClickButtonLeft() {
                    // Delete goes straight to the task without validating any field.
                    new VehiculoDatosTask(vehicle, true).execute();
                }

                @Override
                public void onClickButtonRight() {
                    Guardar();
                }
            });
        }
        ObraroAplication.trackScreen("DatosVehiculos",getActivity());

        return view;
    }
    private void Guardar()
    {
        // Only name, mobile and email are validated, and all three checks run before any
        // assignment, so a failed check leaves vehicle unchanged.
        if(inNomConductor.validateValue()==false){return;}
        if(inMovil.validateValue()==false){return;}
        if(inEMail.validateValue()==false){return;}
        vehicle.name=inNomConductor.getValue();
        vehicle.phone=inMovil.getValue();
        vehicle.mail=inEMail.getValue();
        // The plate is overwritten only when non-empty, so clearing the field keeps the old plate,
        // whereas the fuel card below is always overwritten, even with an empty value.
        if(inMatricula.getValue()!=null && inMatricula.getValue().equals("")==false){
            vehicle.plate=inMatricula.getValue();
        }
        vehicle.gasoleoCard=inTarjetaGasoleo.getValue();
        // The same Vehicle object is edited in place and handed to the task.
        new VehiculoDatosTask(vehicle, false).execute();
    }


    /**********************************************
     * Registrar Vehiculo
     **********************************************/
    private class VehiculoDatosTask extends AsyncTask<Void, Integer, Void> {

        private Vehicle vehicle;
        private boolean Eliminar;
        /**
         * Eliminar is consulted only when EsAlta is false; in alta mode the task always saves.
         */
        private VehiculoDatosTask(Vehicle vehicle,boolean Eliminar){
           this.vehicle=vehicle;
            this.Eliminar=Eliminar;
        }
        private ResponseServices rs;
        private boolean bTeInternet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Connectivity is checked on the UI thread before the background step, and a false
            // result means no request is sent at all.
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(bTeInternet)
            {
                // New vehicles are saved; existing ones are deleted or modified according to
                // Eliminar.
                if(EsAlta) {
                    rs = UserController.saveVehicle(vehicle);
                }
                else {
                    if(Eliminar){
                        rs=UserController.deleteVehicle(vehicle);
                    }
                    else{
                        rs = UserController.modifyVehicle(vehicle);}
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // rs is assigned only when a connection was found, so connectivity is tested first and
            // rs is never read while still null. A screen the user has left shows no error.
            if(bTeInternet==false)
            {
                if(isAdded())mostrarOneButton(getString(R.string.error),getString(R.string.errorConexion));
            }
            else if(rs.responseOK()==false)
            {
                if(isAdded())mostrarOneButton(getString(R.string.error),getString(R.string.vuelvaIntentar));
            }
            else
            {
                // MisDatos is refreshed even if this fragment is no longer added, while the back
                // stack is popped only when an activity and its fragment manager are still
                // present.
                misDatos.VehiculoRefresh();
                if(getActivity()!=null && getActivity().getSupportFragmentManager()!=null)getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each time the screen shows, the action bar switches to the vehicle title with a back
        // icon; onDestroy puts back the Mis Datos bar.
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON,getString(R.string.datosVehiculo),PMenu.VEHICULO);

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON,getString(R.string.misDatosMenu),PMenu.MIS_DATOS_MENU);
        // Every input field hides its keyboard so none stays open after the form is gone.
        inNomConductor.HideKeyBoard();
        inMovil.HideKeyBoard();
        inEMail.HideKeyBoard();
        inMatricula.HideKeyBoard();
        inTarjetaGasoleo.HideKeyBoard();
    }
}
