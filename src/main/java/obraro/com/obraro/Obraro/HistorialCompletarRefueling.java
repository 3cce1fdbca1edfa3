/*
 * Lets the user fill in the station and/or fuel missing from an unfinished ticket and send the
 * ticket to the server. Only the parts the ticket lacks are shown: a station row that preselects
 * the nearest station or opens SeleccionaGasolineraDialog, and fuel buttons whose optional entries
 * follow the chosen station's products. The choices live in the inherited selectedGasStation and
 * fuel fields, which the Completar button checks before ModifyTicket writes them into the ticket
 * and starts ModifyTicketTask. On success the fragment pops itself and calls
 * Historial.TicketCompletat; on failure the ticket gets its earlier values back.
 */
package obraro.com.obraro.Obraro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

public class HistorialCompletarRefueling extends ARepostar {

	/**
	 * Fuel icons: unselected ones carry transparency value 130 and the chosen one 255. They are
	 * assigned only when the ticket lacks a fuel.
	 */
	private ImageView img_sin_plomo_95, img_sin_plomo_98, img_gasolina_plus, img_excelence_plus, img_diesel;

    /**
     * The same ticket object as in Historial's list, so changes made here show there without a
     * reload.
     */
    private Refueling refueling;

    // Loading - stuff
    private ProgressDialog pd= null;
    /**
     * Cleared in onPause; a modification that finishes while this is false shows no message and
     * does not leave the screen.
     */
    private boolean IsVisible = false;

    /**
     * Receives TicketCompletat once the server accepts the change.
     */
    private Historial historial;

    public static HistorialCompletarRefueling newInstance(Refueling refueling, Historial hf) {
        HistorialCompletarRefueling mhf = new HistorialCompletarRefueling();
        mhf.refueling = refueling;
        mhf.historial = hf;
        return mhf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObraroAplication.trackScreen("CompletarTicket", getActivity());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.historial_completar_refueling, container, false);
		
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	}
		});
		
		View rl;

        // *******************
        // SELECCION GASOLINERA
        // *******************
        rl = rootView.findViewById(R.id.gasolinera);
        // The station row appears only when the ticket has none; with a last known location, the
        // nearest station is preselected and the user is told which one.
        if (refueling.estacion == null || refueling.estacion.equals("")) {
            TextView label = (TextView) rl.findViewById(R.id.label);
            inputGasolinera = (TextView) rl.findViewById(R.id.input);
            label.setText(getString(R.string.gasolinera));

            if (GetLocation.Lastlocation == null) inputGasolinera.setText(getString(R.string.seleccionGasolinera));
            else {
                //Obtengo la gasolinera más cercana.
                try {
                    // Any exception, for instance get(0) throwing on an empty station list, falls
                    // back to the placeholder text and leaves the station unselected.
                    GasStation closestOne = SingletonObraro.getInstance().getGasStationOrderByCoordinates(GetLocation.Lastlocation).get(0);
                    LoadGasStattion(closestOne);
                    String msg = String.format(getString(R.string.seleccionGasolineraGPS), closestOne.name);
                    this.mostrarOneButton("", msg);
                } catch (Exception e) {
                    inputGasolinera.setText(getString(R.string.seleccionGasolinera));
                }
            }
            final HistorialCompletarRefueling me = this;

            inputGasolinera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An earlier fragment tagged "dialog" is removed first, so only one picker is
                    // open.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    SeleccionaGasolineraDialog.newInstance(me, GetLocation.Lastlocation).show(ft, "dialog");
                }
            });
        } else {
            rl.setVisibility(View.GONE);
            // The ticket holds the station ID as a decimal string, the form ModifyTicket writes,
            // so it is parsed back and looked up to fill selectedGasStation for the button check.
            Integer idGasolinera = Integer.parseInt(refueling.estacion);
            selectedGasStation = SingletonObraro.getInstance().getGasStationByID(idGasolinera);
        }

        // *******************
        // SELECCION COMBUSTIBLE
        // *******************
        if (refueling.combustible == null || refueling.combustible.equals("") || refueling.combustible.equals(Vehicle.FuelType.Ninguno)) {
            FrameLayout fl;
            FrameLayout flDiesel;

            fl = (FrameLayout) rootView.findViewById(R.id.sinPlomo);
            img_diesel = (ImageView) rootView.findViewById(R.id.img_diesel);
            // Every fuel icon starts dimmed at 130 until SelectFuel brightens one.
            Utils.AplicarTransparenciaImageView(img_diesel, 130);
            flDiesel = (FrameLayout) rootView.findViewById(R.id.diesel);

            img_sin_plomo_95 = (ImageView) rootView.findViewById(R.id.img_sin_plomo_95);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
            // The unleaded frame selects SinPlomo and the diesel frame selects Excellence; these
            // two listeners have no visibility check.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    SelectFuel(Vehicle.FuelType.SinPlomo);
                }
            });
            flDiesel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectFuel(Vehicle.FuelType.Excellence);
                }
            });

            img_sin_plomo_98 = (ImageView) rootView.findViewById(R.id.img_sin_plomo_98);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
            img_excelence_plus = (ImageView) rootView.findViewById(R.id.img_excellence_plus);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);

            fl = (FrameLayout) rootView.findViewById(R.id.sinPlomo98);
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The optional fuels react only while their icon is visible, that is, when the
                    // current station offers them; with the 98 icon hidden, a tap here does
                    // nothing.
                    if (img_sin_plomo_98.getVisibility() == View.VISIBLE) SelectFuel(Vehicle.FuelType.Gasolina98);
                }
            });
            fl = (FrameLayout) rootView.findViewById(R.id.excelencePlus);
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (img_excelence_plus.getVisibility() == View.VISIBLE) SelectFuel(Vehicle.FuelType.DieselExcelencePlus);
                }
            });

            fl = (FrameLayout) rootView.findViewById(R.id.gasolinaPlus);
            img_gasolina_plus = (ImageView) rootView.findViewById(R.id.img_gasolina_plus);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (img_gasolina_plus.getVisibility() == View.VISIBLE) SelectFuel(Vehicle.FuelType.GasolinaPlus);
                }
            });
            // Runs once now so the icons match any station already set above, whether preselected
            // by location or not.
            insertFuelSelectionIcons();
            completarTickedDelegate = this;
        } else {
            View ll = rootView.findViewById(R.id.seleccio_combustible);
            ll.setVisibility(View.GONE);
            ll = rootView.findViewById(R.id.seleccio_combustible2);
            ll.setVisibility(View.GONE);
            // Fuel already known: both selection rows are hidden and the ticket's fuel is used
            // unchanged.
            fuel = refueling.combustible;
        }

        // *******************
        // BOTON COMPLETAR/CONTINUAR
        // *******************
        View l = rootView.findViewById(R.id.completar_refueling);
        TextView button = (TextView) l.findViewById(R.id.button);

        button.setText(getString(R.string.completar));
        final HistorialCompletarRefueling ht = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){

                // Checks run in order: station first, then a real fuel (not empty and not
                // Ninguno); the ticket is sent only when both pass.
                if (selectedGasStation == null) ht.mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionGasolinera));
                else if (fuel == null || fuel.equals("") || fuel.equals(Vehicle.FuelType.Ninguno)) ht.mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionTipoCombustible));
                else ht.ModifyTicket();
            }
        });

		return rootView;
	}

	/**
	 * Refreshes the fuel icons after a different station has been chosen.
	 */
	public void gasStationSelected() {
        insertFuelSelectionIcons();
    }

    private void insertFuelSelectionIcons(){

        // Each call starts with all optional icons hidden and re-shows those the station offers,
        // so switching to a station without them hides them again.
        img_sin_plomo_98.setVisibility(View.GONE);
        img_excelence_plus.setVisibility(View.GONE);
        img_gasolina_plus.setVisibility(View.GONE);

        img_diesel.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus_button));

        if (selectedGasStation != null){
            // A chosen optional fuel is reset to Ninguno with every icon dimmed, because the new
            // station may not offer it, and the user must pick again; SinPlomo and Excellence
            // survive a station change.
            if (fuel == Vehicle.FuelType.DieselExcelencePlus || fuel == Vehicle.FuelType.Gasolina98 ||fuel == Vehicle.FuelType.GasolinaPlus){
                fuel = Vehicle.FuelType.Ninguno;

                Utils.AplicarTransparenciaImageView(img_diesel,130);
                Utils.AplicarTransparenciaImageView(img_sin_plomo_95,130);
                Utils.AplicarTransparenciaImageView(img_excelence_plus,130);
                Utils.AplicarTransparenciaImageView(img_sin_plomo_98,130);
                Utils.AplicarTransparenciaImageView(img_gasolina_plus,130);
            }
            // A positive productoReal3, productoReal4 or productoReal8 shows the Excellence Plus,
            // 98 or Plus icon; zero or less leaves it hidden.
            if (selectedGasStation.productoReal3 > 0) {
                img_diesel.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus_button));
                img_excelence_plus.setVisibility(View.VISIBLE);

            }

            if (selectedGasStation.productoReal4 > 0) img_sin_plomo_98.setVisibility(View.VISIBLE);
            if (selectedGasStation.productoReal8 > 0) img_gasolina_plus.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Dims all five icons, then brightens only the chosen one and stores it in fuel; a value
     * outside the five branches leaves everything dimmed and fuel unchanged.
     */
    private void SelectFuel (Vehicle.FuelType b){
        Utils.AplicarTransparenciaImageView(img_diesel,130);
        Utils.AplicarTransparenciaImageView(img_sin_plomo_95,130);
        Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
        Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
        Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);


        if (b.equals(Vehicle.FuelType.SinPlomo)) { Utils.AplicarTransparenciaImageView(img_sin_plomo_95,255); fuel = Vehicle.FuelType.SinPlomo; }
        else if (b.equals(Vehicle.FuelType.Excellence)) { Utils.AplicarTransparenciaImageView(img_diesel, 255); fuel = Vehicle.FuelType.Excellence; }
        else if (b.equals(Vehicle.FuelType.Gasolina98)) { Utils.AplicarTransparenciaImageView(img_sin_plomo_98,255); fuel = Vehicle.FuelType.Gasolina98; }
        else if (b.equals(Vehicle.FuelType.DieselExcelencePlus)) { Utils.AplicarTransparenciaImageView(img_excelence_plus,255); fuel = Vehicle.FuelType.DieselExcelencePlus; }
        else if (b.equals(Vehicle.FuelType.GasolinaPlus)) { Utils.AplicarTransparenciaImageView(img_gasolina_plus,255); fuel = Vehicle.FuelType.GasolinaPlus; }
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
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON, getString(R.string.completarTicket), PMenu.INVISIBLE);
	}


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Leaving this screen puts back Historial's action bar.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.historialMenu), PMenu.HISTORIAL);
    }

    private void ModifyTicket() {
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true,false);
        // The station ID is stored as its decimal string. The task keeps the ticket's earlier
        // values and puts them back if the request fails.
        ModifyTicketTask task = new ModifyTicketTask(refueling);
        // The task is built above, before these two writes, so it saves the old values; moved
        // below them, it would save the new ones and a failure would restore nothing.
        refueling.estacion = "" + selectedGasStation.idStation;
        refueling.combustible = fuel;
        task.execute();
    }

    private class ModifyTicketTask extends AsyncTask<Void,Integer,Void>
    {
        private ResponseServices rs;
        private boolean bTeInternet;
        /**
         * Same object as the fragment's ticket; estacion and combustible hold its values from
         * before the edit.
         */
        private Refueling refueling;
        private String estacion;
        private Vehicle.FuelType combustible;

        private ModifyTicketTask(Refueling refuelingToModify) {
            refueling = refuelingToModify;
            estacion = refueling.estacion;
            combustible = refueling.combustible;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(HistorialCompletarRefueling.this.getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Sends the ticket with its new station and fuel; without a connection, no request is
            // made and rs stays null.
            if (bTeInternet) rs = UserController.modifyTicket(refueling);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (pd!=null) pd.dismiss();
            // A ticket the server did not complete keeps its missing station or fuel.
            if (!bTeInternet || !rs.responseOK()) { refueling.estacion = estacion; refueling.combustible = combustible; }

            // The restore above runs even when the screen is hidden, so Historial's list does not
            // keep unsent values; only the messages and the return to Historial need the screen
            // visible.
            if (IsVisible)
            {
                if (!bTeInternet) Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorConexion));
                else {
                    if (!rs.responseOK() || refueling ==null) Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.vuelvaIntentar));
                    else TicketCompletat(refueling);
                }
            }
        }
    }

    /**
     * Pops this screen off the back stack to return to Historial, then hands Historial the updated
     * ticket so it is shown.
     */
    private void TicketCompletat(Refueling refueling) {
        getActivity().getSupportFragmentManager().popBackStack();
        if (refueling != null) historial.TicketCompletat(refueling);
    }

    /**
     * Both overrides do nothing here; this screen only sends the modified ticket and takes no
     * payment.
     */
    @Override
    public void PagamentConfirmat(boolean Ok, Refueling refueling)
    {
    }

    @Override
    public void RealizarPago(CreditCard creditCard) {
    }
}
