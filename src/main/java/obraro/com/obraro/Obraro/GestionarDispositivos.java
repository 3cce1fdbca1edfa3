/*
 * Lists the devices returned by UserController.getDispositivos. The entry flagged device_this "1"
 * fills a header block and the other entries go into a ListView through
 * CustomListAdapter_Dispositivo. Each load, rename or delete hides the container, adds a
 * MyProgressImage fragment and runs an AsyncTask. That task's onPostExecute removes the spinner
 * and then either shows an error with mostrarOneButton or leads to LoadDispositivos. A successful
 * rename or delete starts ObtenerDatosTask again, so the screen is redrawn from the server's list
 * rather than by editing the local one.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestionarDispositivos extends MainFragment {

	private View v;
	private ProgressDialog pd = null;
	private ListView lstDispositivos;
	/**
	 * Every device from the last load, including the current one, as built by
	 * convertJSONArrayToList; openDispositivoOpcciones searches this list by id.
	 */
	private ArrayList<JSONObject> lstDevices;
	private CustomListAdapter_Dispositivo adapter_dispositivos;
	/**
	 * Gates every onPostExecute. It is true only between onResume and onPause, so results that
	 * arrive while the fragment is paused touch no views and open no dialogs; bRecargar has onResume
	 * load the list again.
	 */
	private boolean IsVisible = false;
	private boolean bRecargar = false;
	/**
	 * Spinner fragment from the most recent addLoading call; removeLoading acts on whatever
	 * instance this reference holds.
	 */
	private MyProgressImage pgi = null;
	private LinearLayout container;

	private TextView nombreDispositvoActual;
	private TextView versionDispositivoActual;
	private TextView fechaDispositivoActual;
	private TextView noHayDispositivos;

	/**
	 * Id of the device flagged device_this "1" in the last load, used by the header's options
	 * button; it is 0 until such a device arrives and keeps its old value if a later load has
	 * none.
	 */
	private int idDispositivoActual;

	public static GestionarDispositivos newInstance() {
		GestionarDispositivos fragment = new GestionarDispositivos();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.gestionar_dispositivos, container, false);

		lstDispositivos = (ListView) v.findViewById(R.id.lstDispositivos);

		// Consume clicks so they don't reach the views underneath
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		this.container = (LinearLayout) v.findViewById(R.id.container);

		// Kept hidden until LoadDispositivos or an error branch makes it visible, so only the
		// spinner is seen during the first load.
		this.container.setVisibility(View.INVISIBLE);

		addLoading();

		nombreDispositvoActual = v.findViewById(R.id.nombreDispositvoActual);
		versionDispositivoActual =  v.findViewById(R.id.versionDispositivoActual);
		fechaDispositivoActual =  v.findViewById(R.id.fechaDispositivoActual);
		// Cleared so any text set in the layout isn't shown before the data arrives.
		nombreDispositvoActual.setText("");
		versionDispositivoActual.setText("");
		fechaDispositivoActual.setText("");
		noHayDispositivos = v.findViewById(R.id.noHayDispositivos);

		final View opcionesDispositivoActual = v.findViewById(R.id.opcionesDispositivoActual);
		TextView txtButton = opcionesDispositivoActual.findViewById(R.id.button);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
		txtButton.setTypeface(font);
		txtButton.setText(getString(R.string.dispositivoOpciones));
		txtButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses whatever id the last load stored; if no listed device has that id, the
				// method returns without opening a sheet.
				openDispositivoOpcciones(idDispositivoActual);
			}
		});

		// Starts empty, so the options sheet finds nothing to open before the first load
		// completes.
		lstDevices = new ArrayList<JSONObject>();

		// Runs the first load; its result is applied only if the fragment is resumed when it
		// finishes.
		new ObtenerDatosTask().execute();

		ObraroAplication.trackScreen("GestionarDispositivos", getActivity());
		
		return v;
	}

	/**
	 * Adds a new MyProgressImage into container_historial and keeps it in pgi; callers hide
	 * container first so the spinner is shown on its own.
	 */
	private void addLoading() {

		FrameLayout container_historial = (FrameLayout) v
				.findViewById(R.id.container_historial);
		int idFrameview = container_historial.getId();

		pgi = MyProgressImage.newInstance();

		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(idFrameview, pgi);
		ft.commit();
	}

	private void removeLoading() {

		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(pgi);
		ft.commit();
	}

	/**
	 * Finds the device with the given id by linear search over the full lstDevices; the first
	 * match wins and an unknown id ends the call silently.
	 */
	private void openDispositivoOpcciones(int id) {
		JSONObject deviceSelected = null;
		for (JSONObject device: lstDevices) {
			if (device.optInt("id") == id) {
				deviceSelected = device;
				break;
			}
		}

		if (deviceSelected == null) {
			return;
		}
		final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

		final JSONObject deviceSelectedFinal = deviceSelected;
		View dialogView = View.inflate(getActivity(), R.layout.bottom_sheet_dialog, null);
		dialog.setContentView(dialogView);

		final TextView title = dialogView.findViewById(R.id.title);
		final TextView modifyName = dialogView.findViewById(R.id.modifyName);
		final TextView deleteDevice = dialogView.findViewById(R.id.deleteDevice);
		final TextView cancel = dialogView.findViewById(R.id.cancel);

		Typeface museo700 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
		Typeface museo500 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");

		title.setTypeface(museo700);
		modifyName.setTypeface(museo500);
		deleteDevice.setTypeface(museo500);
		cancel.setTypeface(museo700);

		// The sheet is dismissed first and the rename dialog is posted to the main looper, so it
		// opens after the current click has been handled.
		modifyName.setOnClickListener(view -> {
			dialog.dismiss();

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					showModifyNameDialog(deviceSelectedFinal);
				}
			});
			
		});

		// Delete asks for confirmation first; only the positive button posts eliminarDispositivo,
		// while cancel just closes the dialog.
		deleteDevice.setOnClickListener(view -> {
			dialog.dismiss();

			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.dispositivoEliminar))
					.setMessage(getString(R.string.eliminarInstrucciones))
					.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {

									eliminarDispositivo(deviceSelectedFinal.optInt("id"));
								}
							});

							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.cancelar), null)
					.show();
		});

		cancel.setOnClickListener(view -> dialog.dismiss());

		// The current device can't be deleted from here, so its delete row is hidden; optString
		// yields an empty string for a missing key, so equals never sees null.
		String isMyDevice = deviceSelectedFinal.optString("device_this");
		if (isMyDevice.equals("1")) deleteDevice.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Builds a rename dialog prefilled with the device's nombre. The input is trimmed; an empty
	 * result shows an error and keeps this dialog open, otherwise the dialog closes and
	 * modificarNombre sends the name with the device id.
	 */
	private void showModifyNameDialog(final JSONObject device) {
		View dialogView = View.inflate(getActivity(), R.layout.dialog_modify_name, null);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setView(dialogView);

		final AlertDialog dialog = alertBuilder.create();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);

		final TextView titleText = dialogView.findViewById(R.id.titleText);
		final TextView subtitleText = dialogView.findViewById(R.id.subtitleText);
		final EditText nameInput = dialogView.findViewById(R.id.nameInput);
		final View modificarButtonDialog = dialogView.findViewById(R.id.modificar);
		final TextView modificarTextViewDialog = modificarButtonDialog.findViewById(R.id.button);

		final Typeface museo700 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
		final Typeface museo500 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");

		titleText.setTypeface(museo700);
		subtitleText.setTypeface(museo500);
		nameInput.setTypeface(museo500);
		modificarTextViewDialog.setTypeface(museo700);

		modificarTextViewDialog.setText(getString(R.string.modificar).toUpperCase());
		modificarTextViewDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newName = nameInput.getText().toString().trim();
				if (!newName.isEmpty()) {
					dialog.dismiss();
					modificarNombre(newName, device.optInt("id"));
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.error))
							.setMessage(getString(R.string.nombreVacio))
							.setPositiveButton("OK", null)
							.show();
				}
			}
		});

		final View cancelarButtonDialog = dialogView.findViewById(R.id.cancelar);
		TextView cancelarTextViewDialog = cancelarButtonDialog.findViewById(R.id.button);
		cancelarTextViewDialog.setTypeface(museo700);
		cancelarTextViewDialog.setText(getString(R.string.cancelar));
		cancelarTextViewDialog.setOnClickListener(view -> dialog.dismiss());

		titleText.setText(getString(R.string.dispositivoModificarNombre));
		subtitleText.setText(getString(R.string.dispositivoNuevoNombre));
		nameInput.setText(device.optString("nombre"));

		dialog.show();
	}

	/**
	 * Hides the list and shows the spinner before ModificarNombreTask starts; the task either
	 * reloads through ObtenerDatosTask or shows the container again with an error.
	 */
	private void modificarNombre(String nombre, int id) {
		container.setVisibility(View.INVISIBLE);
		addLoading();
		new ModificarNombreTask(nombre, id).execute();
	}

	/**
	 * Same sequence as modificarNombre, but deletes by id through EliminarDispositivoTask.
	 */
	private void eliminarDispositivo(int id) {
		container.setVisibility(View.INVISIBLE);
		addLoading();
		new EliminarDispositivoTask(id).execute();
	}

	/**
	 * Copies a JSONArray into a list in order; a null array gives an empty list, and entries that
	 * aren't objects become null elements because optJSONObject returns null for them.
	 */
	public ArrayList<JSONObject> convertJSONArrayToList(JSONArray jsonArray) {
		ArrayList<JSONObject> listdata = new ArrayList<JSONObject>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				listdata.add(jsonArray.optJSONObject(i));
			}
		}
		return listdata;
	}

	/**
	 * Loads the device list. Connectivity is read in onPreExecute; without it doInBackground makes
	 * no request and rs stays null, which is why onPostExecute tests bTeInternet before touching
	 * rs.
	 */
	private class ObtenerDatosTask extends AsyncTask<Void, Integer, Void> {

		private boolean bTeInternet;

		private ResponseServices rs;

		/**
		 * Holds the raw device_aut array and is separate from the fragment's field of the same
		 * name, which LoadDispositivos fills.
		 */
		private JSONArray lstDevices;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			bTeInternet = Connectivity.isConnected(getActivity());

			lstDevices = null;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			if (bTeInternet) {
				rs = UserController.getDispositivos();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null) {
				pd.dismiss();
			}

			if (IsVisible) {
				removeLoading();

				if (!bTeInternet) {

					container.setVisibility(View.VISIBLE);
					mostrarOneButton(getString(R.string.error),
							getString(R.string.errorConexion));

				} else if (!rs.responseOK()) {

					container.setVisibility(View.VISIBLE);
					mostrarOneButton(getString(R.string.error),
							getString(R.string.vuelvaIntentar));

				} else {

					// A missing or non-array device_aut gives null, which LoadDispositivos turns
					// into an empty list and the no-devices message.
					lstDevices = rs.getResponseMessage().optJSONArray("device_aut");

					LoadDispositivos(lstDevices);

				}
			} else {
				bRecargar = true;
			}

		}
	}

	/**
	 * Splits the loaded devices. Each one with device_this "1" is left out of the list, and the
	 * last such one fills the header. The rest go to the adapter, which is created once with a
	 * click listener and is afterwards refilled with setDevicesAll and notifyDataSetChanged.
	 */
	private void LoadDispositivos(JSONArray lstDevices) {
		this.lstDevices = convertJSONArrayToList(lstDevices);

		JSONArray otherDevicesJSON = new JSONArray();

		JSONObject myDevice = null;

		for (JSONObject device: this.lstDevices) {
			if (device.optString("device_this").equals("1")) {
				myDevice = device;
				continue;
			}
			otherDevicesJSON.put(device);
		}

		if (myDevice != null) {
			// An empty nombre falls back to the nombreActual string; optString returns an empty
			// string for a missing key, so the other fields just show blank.
			String nombre = myDevice.optString("nombre") != null &&
					!myDevice.optString("nombre").isEmpty()?
					myDevice.optString("nombre") : getString(R.string.nombreActual);

			String sistemaOperativo = myDevice.optString("sistema_operativo") != null ?
					myDevice.optString("sistema_operativo") : "";

			String versionApp = myDevice.optString("version_app") != null ?
					myDevice.optString("version_app") : "";

			String fechaAlta = myDevice.optString("fecha_alta") != null ?
					myDevice.optString("fecha_alta") : "";

			// Values longer than 10 characters are cut to their first ten and reordered from
			// year-month-day to day/month/year, so "YYYY-MM-DDxxx" becomes "DD/MM/YYYY"; values of
			// ten characters or fewer are shown as they are.
			if (!fechaAlta.isEmpty() && fechaAlta.length() > 10) {
				String fechaAltaTemp = fechaAlta.substring(0, 10);
				fechaAlta = fechaAltaTemp.substring(8, 10) + "/" +
						fechaAltaTemp.substring(5, 7) + "/" +
						fechaAltaTemp.substring(0, 4);
			}

			nombreDispositvoActual.setText(nombre);
			versionDispositivoActual.setText(sistemaOperativo + " " +versionApp);
			fechaDispositivoActual.setText(fechaAlta);

			idDispositivoActual = myDevice.optInt("id");
		}

		if (otherDevicesJSON.length() > 0) {

			noHayDispositivos.setVisibility(View.GONE);

			if (adapter_dispositivos == null) {
				adapter_dispositivos = new CustomListAdapter_Dispositivo(getActivity(), getResources(), otherDevicesJSON,
						new CustomListAdapter_Dispositivo.OnItemClickListener() {
							@Override
							public void onItemClick(int id) {
								openDispositivoOpcciones(id);
							}
						});
			} else {
				adapter_dispositivos.setDevicesAll(otherDevicesJSON);
				adapter_dispositivos.notifyDataSetChanged();
			}

			lstDispositivos.setAdapter(adapter_dispositivos);

		} else {
			// With no other devices the message shows; an existing adapter is emptied so stale
			// rows disappear, and if none exists yet nothing is set on the list.
			noHayDispositivos.setVisibility(View.VISIBLE);

			if (adapter_dispositivos != null) {
				adapter_dispositivos.setDevicesAll(otherDevicesJSON);
				adapter_dispositivos.notifyDataSetChanged();
				lstDispositivos.setAdapter(adapter_dispositivos);
			}
		}

		container.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends a rename for one device id. On success it starts ObtenerDatosTask to redraw; on a
	 * false response or no connection the container is shown again with an error.
	 */
	private class ModificarNombreTask extends AsyncTask<Void, Integer, Void> {

		private boolean bTeInternet;

		private String nombre;
		private int idToModify;

		private boolean response;

		private ModificarNombreTask(String nombre, int idToModify) {
			this.nombre = nombre;
			this.idToModify = idToModify;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			bTeInternet = Connectivity.isConnected(getActivity());
		}

		@Override
		protected Void doInBackground(Void... voids) {

			if (bTeInternet) {
				// response stays false when there is no connection, but onPostExecute handles that
				// case first through the bTeInternet branch.
				response = UserController.modificarNombreDispositivo(nombre, idToModify);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null) {
				pd.dismiss();
			}

			if (IsVisible) {
				removeLoading();
				if (!bTeInternet) {
					container.setVisibility(View.VISIBLE);
					mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
				} else {
					if (response) {
						new ObtenerDatosTask().execute();
					} else {
						removeLoading();
						container.setVisibility(View.VISIBLE);
						mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
					}
				}
			} else {
				bRecargar = true;
			}
		}
	}

	/**
	 * Deletes one device by id, with the same result handling as ModificarNombreTask.
	 */
	private class EliminarDispositivoTask extends AsyncTask<Void, Integer, Void> {

		private boolean bTeInternet;

		private int idToDelete;

		private boolean response;

		private EliminarDispositivoTask(int idToDelete) {
			this.idToDelete = idToDelete;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			bTeInternet = Connectivity.isConnected(getActivity());
		}

		@Override
		protected Void doInBackground(Void... voids) {

			if (bTeInternet) {
				response = UserController.eliminarDispositivo(idToDelete);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null)
				pd.dismiss();

			if (IsVisible) {
				removeLoading();
				if (!bTeInternet) {
					container.setVisibility(View.VISIBLE);
					mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
				} else {
					if (response) {
						new ObtenerDatosTask().execute();
					} else {
						removeLoading();
						container.setVisibility(View.VISIBLE);
						mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
					}
				}
			} else {
				bRecargar = true;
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
		// Sets the action bar to a back button with this screen's title; onDestroy restores the
		// misDatosMenu title and menu.
		mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.gestionarDispositivo), PMenu.INVISIBLE);
		// A task that ended while paused left the spinner: the list is loaded again.
		if (bRecargar) {
			bRecargar = false;
			new ObtenerDatosTask().execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListener.Custom_ActionBar(PMenu.BACK_BUTTON, this.getString(R.string.misDatosMenu),
				PMenu.MIS_DATOS_MENU);
	}
}
