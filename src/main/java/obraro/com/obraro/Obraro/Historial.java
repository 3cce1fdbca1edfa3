/*
 * Shows the user's refueling tickets as a paged list with two tabs, fetching one page at a time on
 * a background task. ObtenerDatosTask asks UserController for numTicketsPerPage tickets starting
 * at numTicketsLoaded, and LoadHistorial appends the result to refuelingsList, which the adapter
 * wraps. A page is requested when the view is created, when a tab is picked through setValue
 * (which first clears the list and count), and when scrolling stops on the last row while
 * areMoreTickets is true. Tapping an unfinished ticket either opens HistorialCompletarRefueling to
 * fill in its station or fuel, or, when both are set, passes it to mostrarCodigoBarras; the
 * completion screen reports back through TicketCompletat.
 */
package obraro.com.obraro.Obraro;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;

public class Historial extends MainFragment {

    private CustomListAdapter_Historial adapter_historial;
    private ListView lstHistorial;
    private TextView txtUltimoActualizado;
    private TextView label0;
    private TextView label1;
    private MyProgressImage pgi = null;
    private ProgressDialog pd= null;
    /**
     * Set in onResume and cleared in onPause; a task that finishes while this is false stores
     * nothing in the views and sets bRecargar instead.
     */
    private boolean IsVisible = false;
    private boolean bRecargar = false;
    private ArrayList<Refueling> refuelingsList;

    /**
     * True when the last page came back full, e.g. 30 of 30; a short page such as 12 of 30 turns
     * it off and stops scroll paging.
     */
    private boolean areMoreTickets;
    private int numTicketsPerPage;
    /**
     * Running total of tickets appended for the current tab; it is the offset of the next request
     * and goes back to 0 on a tab change.
     */
    private int numTicketsLoaded;

    /**
     * Tab index, 0 or 1; each task remembers the tab it started with and compares it here to drop
     * stale pages.
     */
    private int iSelectedValue;

    /**
     * Chooses which action bar button this screen shows and which bar onDestroy restores.
     */
    private boolean instanceFromRepostar;

    public static Historial newInstance() {
        Historial hf = new Historial();
        hf.instanceFromRepostar = false;
        return hf;
    }

    public static Historial newInstance(boolean fromRepostar) {
        Historial hf = new Historial();
        hf.instanceFromRepostar = fromRepostar;
        return hf;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.historial, container, false);

		// Get ListView object from xml
		lstHistorial = (ListView)view.findViewById(R.id.lstHistorial);
		lstHistorial.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested only once scrolling stops with the last row visible.
				if (scrollState == SCROLL_STATE_IDLE){

					// Check if the last view is visible
					if (lstHistorial.getLastVisiblePosition() - lstHistorial.getHeaderViewsCount() -
							lstHistorial.getFooterViewsCount() >= (lstHistorial.getCount() - 1) ) {

						// The last row counts as reached when the last visible position minus
						// header and footer counts is at least getCount() - 1, e.g. 30 rows with
						// position 29 visible. After a short page the flag is false, so nothing
						// more is requested until a tab is picked.
						if (areMoreTickets) {
                            // Blocking, non-cancelable dialog; the task's onPostExecute dismisses
                            // it.
                            pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true,false);
                            new ObtenerDatosTask().execute();
                        }
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	}
		});
		txtUltimoActualizado = (TextView)view.findViewById(R.id.txtUltimoActualizado);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

        // A progress image fragment covers the list container until a result arrives;
        // onPostExecute removes it when the screen is visible.
        FrameLayout container_historial = (FrameLayout) view.findViewById(R.id.container_historial);
        int idFragment = container_historial.getId();
        pgi = MyProgressImage.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(idFragment, pgi);
        transaction.commit();

        label0 =(TextView)view.findViewById(R.id.option0);
        label1 =(TextView)view.findViewById(R.id.option1);

        // Tab 0 starts selected, so tab 1's label begins in the separator color; this first
        // request shows only the progress image, with no dialog.
        label1.setTextColor(getResources().getColor(R.color.separadorColor));
        iSelectedValue = 0;

        // Initialize Label values
        label0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(0);
            }
        });

        label1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(1);
            }
        });

        // Page size; LoadHistorial also compares each page against it to decide whether more pages
        // exist.
        numTicketsPerPage = 30;
        refuelingsList = new ArrayList<Refueling>();
        // The list must exist before this first request, since LoadHistorial appends to it.
        new ObtenerDatosTask().execute();
		// Get tracker.
		ObraroAplication.trackScreen("Historial", getActivity());
		
		return view;
	}

    /**
     * Switching tabs restarts paging: count, flag and list are reset before the request, so the
     * new tab is fetched from offset 0. Picking the tab already shown reloads it the same way.
     */
    private void setValue(int oIndex) {
        iSelectedValue = oIndex;
        numTicketsLoaded = 0;
        areMoreTickets = false;
        refuelingsList.clear();

        if (oIndex == 0) {
            Utils.mySetBackgroundDrawable(label0, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_blue));
            Utils.mySetBackgroundDrawable(label1, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_gray));
            label0.setTextColor(Color.WHITE);
            label1.setTextColor(getResources().getColor(R.color.separadorColor));
        } else if (oIndex == 1) {
            Utils.mySetBackgroundDrawable(label0, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_gray));
            Utils.mySetBackgroundDrawable(label1, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_blue));
            label0.setTextColor(getResources().getColor(R.color.separadorColor));
            label1.setTextColor(Color.WHITE);
        }

        pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true,false);
        new ObtenerDatosTask().execute();
    }

    /**
     * Appends one page to the list. An empty page ends the paging and leaves the count and the
     * header text untouched.
     */
    private void LoadHistorial(ArrayList<Refueling> tickets){
        areMoreTickets = tickets.size() == numTicketsPerPage;
        if (tickets.size() > 0) {
            numTicketsLoaded += tickets.size();

            // The header shows ultimaActualizacion of the first ticket on the newest non-empty
            // page.
            Refueling r = tickets.get(0);
            String ultimaActualizacionText = String.format(getString(R.string.actualizado), r.ultimaActualizacion);
            txtUltimoActualizado.setText(ultimaActualizacionText);
        }

        for (Refueling o : tickets) {
            refuelingsList.add(o);
        }

        // The adapter is built once over refuelingsList itself, so later pages only need
        // notifyDataSetChanged.
        if (adapter_historial == null) {
            adapter_historial = new CustomListAdapter_Historial(getActivity(), getResources(), refuelingsList);
        } else {
            adapter_historial.notifyDataSetChanged();
            final int iNumTicketsAdded = tickets.size();

            // After a later page, the list scrolls so the first new row is at the top: with 60
            // loaded and 30 just added, setSelection(30). The call is posted with a 100 ms delay
            // and then run on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lstHistorial.setSelection(numTicketsLoaded - iNumTicketsAdded);
                        }
                    });
                }
            }, 100L);
        }

        // The adapter is reattached and the click listener replaced on every page; the listener
        // reads rows straight from the list.
        lstHistorial.setAdapter(adapter_historial);
        final Historial fr = this;

        lstHistorial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Refueling o = (Refueling)lstHistorial.getItemAtPosition(position);
                // Taps on completed tickets do nothing. A ticket with no station or no fuel goes
                // to the completion screen, which is handed this fragment so it can call
                // TicketCompletat back; otherwise the ticket is shown at once.
                if (o != null && !o.estado.equals(Refueling.TicketState.TicketCompletado)) {
                    if (o.estacion == null || o.estacion.equals("") || o.combustible == null || o.combustible.equals("")
                            || o.combustible.equals(Vehicle.FuelType.Ninguno)) {
                        HistorialCompletarRefueling hf = HistorialCompletarRefueling.newInstance(o, fr);
                        mListener.TransaccioFragment(hf);
                    } else {
                        mostrarCodigoBarras(o, false);
                    }
                }
            }
        });
    }

    /**
     * Called by HistorialCompletarRefueling after the server accepts the missing data; the ticket
     * is the same object held in refuelingsList and has already been updated in place.
     */
    public void TicketCompletat(Refueling refueling) {
        mostrarCodigoBarras(refueling, false);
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
        // A page that came while paused was dropped: it is asked for again.
        if (bRecargar) {
            bRecargar = false;
            new ObtenerDatosTask().execute();
        }
        // The action bar button depends on how the screen was opened; onDestroy restores the
        // caller's bar using the same flag.
        if (instanceFromRepostar) mListener.Custom_ActionBar(PMenu.VOLVER_ICON, getString(R.string.historialMenu), PMenu.HISTORIAL);
        else mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.historialMenu), PMenu.HISTORIAL);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (instanceFromRepostar) mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.repostarMenu), PMenu.REPOSTAR);
        else mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
    }

    /**
     * Asks for the tab selected when the task starts and reads numTicketsLoaded when doInBackground
     * runs. A page of a tab the user has since left is dropped.
     */
    private class ObtenerDatosTask extends AsyncTask<Void,Integer,Void>
    {
        private ResponseServices rs;
        /**
         * Checked on the UI thread in onPreExecute; when false, no request is made and rs stays
         * null.
         */
        private boolean bTeInternet;
        private ArrayList<Refueling> lstRefueling;
        private int iTab;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(Historial.this.getActivity());
            lstRefueling = null;
            iTab = iSelectedValue;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            if (bTeInternet) {
                // Tab 1 passes true to the controller and tab 0 passes false; the offset and page
                // size are the fragment's values at the moment this runs.
                rs = UserController.getHistorialTickets((iTab == 1 ? true : false), numTicketsLoaded, numTicketsPerPage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A stale page returns before dismissing pd, because pd by now holds the dialog of the
            // newer request, and that request's task dismisses it.
            if (iTab != iSelectedValue) return;
            if (pd!=null) pd.dismiss();

            // When hidden, nothing is shown or appended. onResume repeats the request, and because
            // numTicketsLoaded has not moved, the same page is fetched.
            if (IsVisible)
            {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(pgi);
                transaction.commit();


                if (!bTeInternet) mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                else {
                    if (!rs.responseOK()) mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
                    else {
                        lstRefueling = (ArrayList<Refueling>) rs.getObjectResponse();
                        LoadHistorial(lstRefueling);
                    }
                }
            }
            else bRecargar = true;
        }
    }
}
