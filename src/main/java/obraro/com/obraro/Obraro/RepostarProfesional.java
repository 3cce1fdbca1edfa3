/*
 * Runs the screen where a professional user splits an available balance across vehicles.
 * onCreateView shows a progress fragment and starts ObtenerDatosTask, which fetches the balance
 * and then the vehicle list. When that task finishes, it fills saldoDisponibleValue and creates
 * one item fragment per vehicle, each backed by a Refueling in lstRefueling. Child screens call
 * LoadRefueling or LoadRecarregaSaldo to move money between the free balance and a vehicle;
 * LoadRefueling also rebuilds the item list. Saving needs confirmation and then runs
 * EnviarAsignacionsTask. The IsVisible flag and tascaPendent hold a loaded result back until the
 * screen is resumed.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;

public class RepostarProfesional extends MainFragment {
	
	/**
	 * When this is non-null, onCreateView pushes the recharge screen with it straight away.
	 */
	private Promotion promotion;
	private TextView importe_repostaje;
	
	private ScrollView scroll_repostaje_profesional;
	private ArrayList<Refueling> lstRefueling;
	/**
	 * Free balance after amounts are assigned: each vehicle takes importe_total * cantidadTickets
	 * out of it.
	 */
	private float saldoDisponibleValue;
	private ProgressDialog pd = null;
	/**
	 * True only between onResume and onPause; both tasks check it before they touch the UI.
	 */
	private boolean IsVisible = false;
	private FragmentActivity fa;
	private LinearLayout lnDinamic;
	private int iDinamicID;
	private MyProgressImage pgi = null;
	/**
	 * Holds a finished ObtenerDatosTask whose result arrived while paused; onResume replays it
	 * once and clears it.
	 */
	private ObtenerDatosTask tascaPendent;
	
	public static RepostarProfesional newInstance(Promotion _promotion)
	{
		RepostarProfesional f = new RepostarProfesional();
		
		f.promotion = _promotion;
		return f;
	}
	
	public static RepostarProfesional newInstance()
	{
		RepostarProfesional f = new RepostarProfesional();
		
		f.promotion = null;
		return f;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.repostaje_profesional, container, false);
		// A listener makes the root clickable, so taps on empty space are consumed here and do not
		// pass to views beneath.
		view.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
		}
		});
		
		LinearLayout ln = view.findViewById(R.id.ln);
		lnDinamic  = ln;
		// Id of the container that receives one item fragment per vehicle.
		iDinamicID = lnDinamic.getId();
		
		fa = getActivity();
		
		importe_repostaje = view.findViewById(R.id.importe_repostaje);
				
		final RepostarProfesional me = this;
		
		TextView btn_recarga_saldo = view.findViewById(R.id.btn_recarga_saldo);
		btn_recarga_saldo.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The fragment hands itself over, so the next screen has a reference back to it.
				RecargarSaldoProfesional frRecarsaldoProfesional = RecargarSaldoProfesional.newInstance(me);			
				mListener.TransaccioFragment(frRecarsaldoProfesional);
			}
		});
		
		
		TextView btn_guardar = view.findViewById(R.id.btn_guardar);
		btn_guardar.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				new Builder(getActivity())
				.setMessage(getString(R.string.confirmacionRepostajeProfesional))
				.setCancelable(false)
				.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int i) {
						EnviarAsignacion();						
					}
				})
				.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int i)  {	
						
					}
				})
				.show();
			}
		});
		
		TextView btn_extracto = view.findViewById(R.id.btn_extracto);
		btn_extracto.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
					
				MostrarExtracto frMostrarExtracto = MostrarExtracto.newInstance();
				mListener.TransaccioFragment(frMostrarExtracto);
			}
		});
		
		
		scroll_repostaje_profesional = view.findViewById(R.id.scroll_repostaje_profesional);
		
		final LinearLayout l = view.findViewById(R.id.container_repostaje_profesional);
		int idContainer = l.getId();
			
		// The content stays hidden while the progress fragment pgi sits in the container;
		// ObtenerDatosTask.onPostExecute removes pgi and shows the content.
		scroll_repostaje_profesional.setVisibility(View.GONE);
		
		pgi = MyProgressImage.newInstance();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(idContainer, pgi);
		ft.commit();
		
		// With a promotion, the recharge screen opens at once while the data load below still
		// runs.
		if (promotion != null)
		{
			RecargarSaldoProfesional frRecarsaldoProfesional = RecargarSaldoProfesional.newInstance(this, promotion);			
			mListener.TransaccioFragment(frRecarsaldoProfesional);			
		}		
		
		new ObtenerDatosTask().execute();

		ObraroAplication.trackScreen("RepostajeProfesional", getActivity());
		
		return view;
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
		
		mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.repostarProfesionalMenu), PMenu.REPOSTAJE_PROFESIONAL);
		// Balance and vehicles loaded while the screen was paused are shown now
		ObtenerDatosTask tasca = tascaPendent;
		tascaPendent = null;
		// The call runs on the UI thread, and IsVisible is now true, so the result is drawn
		// instead of being held again.
		if (tasca != null) tasca.onPostExecute(null);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
	}
	
	
	private void EnviarAsignacion()
	{
		// Nothing is sent unless at least one vehicle has a positive amount. The non-cancelable
		// progress dialog stays up until EnviarAsignacionsTask.onPostExecute closes it.
		boolean VehicleAssignat = VehiclesWithAmount();
										
		if (!VehicleAssignat)
		{
			mostrarOneButton(getString(R.string.error), getString(R.string.vehiculoAsignado));		
		}
		else
		{
			String strProgreso = getString(R.string.enviandoDatos);
			pd = ProgressDialog.show(getActivity(), "", strProgreso, true, false);
			
			new EnviarAsignacionsTask().execute();
		}
	}
	
	/**
	 * Returns true at the first refueling with importe_total above zero; returns false for a null
	 * or empty list. The ticket count is not checked.
	 */
	private boolean VehiclesWithAmount()
	{
		boolean VehicleAssignat = false;
		
		if (lstRefueling != null)
		{
			for (Refueling refueling : lstRefueling) 
			{				
				if (refueling.importe_total > 0)
				{
					VehicleAssignat = true;
					break;
				}
			}
		}
		
		return VehicleAssignat;
	}
	
	/**
	 * Replaces lstRefueling. Each vehicle gets a Refueling with amount 0 and one ticket, and the
	 * vehicle id is parsed into idDriver. Integer.parseInt throws NumberFormatException if the id
	 * is not numeric.
	 */
	private void LoadVehiclesFirstTime(ArrayList<Vehicle> lstVehicles)
	{
		lstRefueling = new ArrayList<>();
		
		//Reload Vehicles
		for (Vehicle vehicle : lstVehicles) 
		{
			String idVehicle = vehicle.idVehicle;
				
			final Refueling newRefueling = new Refueling();
			newRefueling.idDriver = Integer.parseInt(idVehicle);
			newRefueling.saldoVehiculo = vehicle.saldoPendiente;			
			newRefueling.importe_total = 0;
			newRefueling.cantidadTickets = 1;
			
			final ItemRepostajeProfesional itemRepostajeProfesional = ItemRepostajeProfesional.newInstance(vehicle.plate, vehicle.name, newRefueling);	
			final String sTituloActionBarSelecciona = vehicle.name;
			
			AddFragment(iDinamicID, itemRepostajeProfesional);
			
			lstRefueling.add(newRefueling);
			
			final RepostarProfesional me = this;
			itemRepostajeProfesional.setCustomEventListener(new ItemRepostajeProfesionalCustomEvent() {
				
				@Override
				public void onClick() {
					
					// On first load, the balance passed on is the free balance cut to an int. It
					// does not include the item's own current amount.
					RepostajeProfesionalSeleccionarRecarga FrRepostajeProfesionalSeleccionarRecarga = RepostajeProfesionalSeleccionarRecarga.newInstance(me, newRefueling, itemRepostajeProfesional.getImportRecarrega(), itemRepostajeProfesional.getFuel(), itemRepostajeProfesional.getGasStation(), sTituloActionBarSelecciona, (int)saldoDisponibleValue, itemRepostajeProfesional.getNumTicket());
					mListener.TransaccioFragment(FrRepostajeProfesionalSeleccionarRecarga);	
				}
			});
		}
	}
	
	
	/**
	 * Adds a recharged amount to the free balance and redraws it.
	 */
	public void LoadRecarregaSaldo(float SaldoReal)
	{
		saldoDisponibleValue += SaldoReal;
		refreshSaldo();
	}
	
	public void LoadRefueling(final Refueling refueling, int importeAuxiliar, int cantidadTicketsAuxiliar)
	{

		// The old assignment goes back to the balance first, then the new one is taken out. For
		// example: balance 100, old 20 x 1, new 30 x 2 gives 100 + 20 - 60 = 60.
		saldoDisponibleValue = saldoDisponibleValue + refueling.importe_total * refueling.cantidadTickets;
		
		refueling.importe_total = importeAuxiliar;
		refueling.cantidadTickets = cantidadTicketsAuxiliar;
		
		saldoDisponibleValue = saldoDisponibleValue - (importeAuxiliar*cantidadTicketsAuxiliar);
		
		refreshSaldo();		
		
		int totalVehiculosVisibles = lnDinamic.getChildCount();
	
		if (totalVehiculosVisibles > 0)
		{
			// All item views are cleared, because every vehicle is re-added below in its new
			// order.
			lnDinamic.removeAllViews();		
		}
		
		lstRefueling.remove(refueling);
		
		// Example: totals 50, 20 and 0 with a new total of 30 put the item at index 1. On a tie,
		// the item goes before the equal one.
		int i = 0;
		
		// Reinsert ordered by total amount, highest first
		for (; i < lstRefueling.size(); i++)
		{
			Refueling r = lstRefueling.get(i);
			
			if (refueling.importe_total*refueling.cantidadTickets >= r.importe_total*r.cantidadTickets)
			{
				lstRefueling.add(i, refueling);
				// Pushing i past the size ends the loop and makes the append check below fail, so
				// the item is inserted only once.
				i = lstRefueling.size() + 10;
			}
		}
		
		// i equals the size only when no smaller or equal total was found, so the item goes last.
		if (i == lstRefueling.size())
		{
			lstRefueling.add(refueling);
		}
		
		for (Refueling me_refueling : lstRefueling)
		{	
			// Vehicle data comes from the singleton list filled in ObtenerDatosTask.onPostExecute,
			// looked up by idDriver as a string.
			Vehicle vehicle = SingletonObraro.getInstance().getVehicleData(me_refueling.idDriver + "");
			
			final ItemRepostajeProfesional itemRepostajeProfesional = ItemRepostajeProfesional.newInstance(vehicle.plate, vehicle.name, me_refueling);	
			
			AddFragment(iDinamicID, itemRepostajeProfesional);
						
			final String sTituloActionBarSelecciona = vehicle.name;

			final RepostarProfesional me = this;
			itemRepostajeProfesional.setCustomEventListener(new ItemRepostajeProfesionalCustomEvent() {
				
				@Override
				public void onClick() {
					
					int itemImporteRecarga = itemRepostajeProfesional.getImportRecarrega();
					int itemCantidadTickets  = itemRepostajeProfesional.getNumTicket();
										
					// The item's current amount is added back, so it can be reassigned up to what
					// it holds plus what is free. For example: balance 60 and item 30 x 2 give
					// 120.
					int saldoTotal = (int) (saldoDisponibleValue + (itemImporteRecarga*itemCantidadTickets));
					RepostajeProfesionalSeleccionarRecarga FrRepostajeProfesionalSeleccionarRecarga = RepostajeProfesionalSeleccionarRecarga.newInstance(me, me_refueling, itemImporteRecarga, itemRepostajeProfesional.getFuel(), itemRepostajeProfesional.getGasStation(), sTituloActionBarSelecciona, saldoTotal, itemCantidadTickets);
					mListener.TransaccioFragment(FrRepostajeProfesionalSeleccionarRecarga);
				}
			});
		}		

	}
	
	protected void mostrarAvisoAsignacionCorrecta()
	{				
		new Builder(getActivity())
		.setMessage(getString(R.string.asignacionVehiculoCorrecto))
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int i) {
				
				// OK leaves the screen through DesencuarFragment(false).
				DesencuarFragment(false);
			}
		})			
		.show();
	}
		
	private class ObtenerDatosTask extends AsyncTask<Void, Integer, Void> {
        
		private boolean bTeInternet;  
		private boolean getSaldoOK;
		private Refueling refueling;
		
		private ArrayList<Vehicle> lstVehicles;
		
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			getSaldoOK = false;
			
			// Connectivity is checked on the UI thread; without it, doInBackground makes no
			// network call.
			bTeInternet = Connectivity.isConnected(getActivity());
			lstVehicles = null;
                
        }

        @Override
        protected Void doInBackground(Void... values) {
			if (bTeInternet)
			{			
				refueling = new Refueling();
				
				// The Refueling passed here supplies saldoDisponible, which is read later as the
				// balance. The vehicle list is requested only after the balance succeeds.
				ResponseServices responseEvent = UserController.getSaldo(refueling);
				
				if (!responseEvent.responseOK()) 
	            {            	
	            }
				else
				{
					getSaldoOK = true;
					
					ResponseServices responseVehicles = UserController.getVehiclesList();		
					
					// If the list request fails, lstVehicles stays null: an error is shown and no
					// vehicle items are built.
					if (responseVehicles.responseOK())
					{		
						lstVehicles = (ArrayList<Vehicle>)responseVehicles.getObjectResponse();
						
					}
				}
			}
			
			return null;
        }


                // Una vez terminada la tarea asincrona dibujamos los datos en
                // la pantalla
        @Override
        protected void onPostExecute(Void result) 
        {
        	// If the screen is paused when the task ends, the result waits for onResume.
        	if (IsVisible)
        	{
        		// Removes the progress fragment whatever the outcome, so the content is shown with
        		// either the data or an error.
        		FragmentTransaction ft = getFragmentManager().beginTransaction();
        		ft.remove(pgi);
        		ft.commit();
        				
				scroll_repostaje_profesional.setVisibility(View.VISIBLE);
        		
        		if (!bTeInternet)
				{				
					mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));						
				}
				else if (!getSaldoOK)
				{					
					mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));				
				}
				else 
				{					
		
					// The server balance replaces any local value.
					saldoDisponibleValue = refueling.saldoDisponible;
					refreshSaldo();
					
					if (lstVehicles != null)
					{
						// The singleton's vehicle list is replaced with a fresh list holding the
						// fetched vehicles.
						SingletonObraro.getInstance().userData.vehicles = new ArrayList<>();
						
						for (Vehicle vehicle : lstVehicles) 
						{
							SingletonObraro.getInstance().userData.vehicles.add(vehicle);
						}
						
						LoadVehiclesFirstTime(lstVehicles);
					}
					else
						mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
				}
        	}
        	else
        		tascaPendent = this;
        }
}
	
	 /**
	  * Sends every refueling in list order, including those with zero amount, and stops sending
	  * after the first failure. Each one that succeeds is reset locally to amount 0 and one
	  * ticket; saldoDisponibleValue is not changed.
	  */
	 private class EnviarAsignacionsTask extends AsyncTask<Void, Integer, Void> {        
			private boolean bTeInternet;
			private boolean TotaAssignacioCorrecte;
			
		 @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            
	            bTeInternet = Connectivity.isConnected(getActivity());	          
	            
	            TotaAssignacioCorrecte = true;
	        }
	       
	        @Override
	        protected Void doInBackground(Void... params) {
	        	
	        	if (bTeInternet)
	      	    {	                          
	        		for (Refueling refueling : lstRefueling) 
					{	
	        			if (TotaAssignacioCorrecte)
	        			{
	        				ResponseServices responseEvent = UserController.asignarSaldoVehiculo(refueling);
	        				
	        				if (!responseEvent.responseOK())
		                    {
	        					TotaAssignacioCorrecte = false;
		                    }
	        				else
	        				{
	        					refueling.importe_total = 0;
	        					refueling.cantidadTickets = 1;
	        				}
	        			}
					}
	      	    }
	        	
	            return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void result) {
	        	
	        	// The progress dialog is closed even when the screen is not visible. Result
	        	// dialogs are skipped then, and unlike the data task this result is not kept for
	        	// later.
	        	if (pd != null) pd.dismiss();
	        	
	        	if (IsVisible)
	        	{
		        	if (!bTeInternet)
					{				
						mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));						
					}
					else if (!TotaAssignacioCorrecte)
					{					
						mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));				
					}
					else 
					{
						mostrarAvisoAsignacionCorrecta();
					}
	        	}
	        }
	    }
	 /**
	  * Leaves at once when no vehicle has an amount; otherwise it asks before leaving with the
	  * unsaved assignments.
	  */
	 public void PermisTancament(){
			if(!VehiclesWithAmount())
				DesencuarFragment(false);
			else {
	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	 
		        builder.setMessage(getString(R.string.vehiculosSinGuardar));
		        builder.setCancelable(false);
		 
		        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
						DesencuarFragment(false);
		            }
		        });		       
		        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		           
		            }
		        });
		 
		        builder.show();
			}
	 }
	 private void refreshSaldo()
		{
			// Two decimals in the default locale's format, followed by the euro sign.
			importe_repostaje.setText(String.format("%.2f", saldoDisponibleValue) + "€");
		
		}
}
