/*
 * Shows a list of Extracto records for a date range the user picks, defaulting to the last 15
 * days. A BetweenDatesField child fragment supplies the range. Each consult empties the list,
 * opens a progress dialog and runs ConsultExtractoTask, which checks connectivity, queries
 * UserController in the background and then fills the list or shows an error. Results and errors
 * are applied only while the fragment is resumed, which IsVisible tracks between onResume and
 * onPause.
 */
package obraro.com.obraro.Obraro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.Extracto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MostrarExtracto extends MainFragment
{
    /**
     * Progress dialog of the running consult. ConsultExtracto sets it and
     * ConsultExtractoTask.onPostExecute dismisses it.
     */
    private ProgressDialog pd = null;
    private ListView lstExtracto;
    private CustomListAdapter_Extracto adapter_extracto;
    /**
     * True only between onResume and onPause. The task reads it so that a result arriving while
     * the screen is not shown is dropped.
     */
    private boolean IsVisible = false;

    public static MostrarExtracto newInstance()
    {
        return new MostrarExtracto();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.extracto, container, false);
        // An empty listener makes the root view clickable, so taps on blank areas are consumed
        // here and do not reach views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){}});

        LinearLayout ln_dinamic = (LinearLayout) view.findViewById(R.id.ln_dinamic);
        int idContainer = ln_dinamic.getId();

        // The default range ends now and starts 15 days earlier at the same time of day; for
        // example, an end on the 20th gives a start on the 5th.
        Date endDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.DAY_OF_MONTH, - 15);
        Date startDate = calendar.getTime();

        BetweenDatesField betweenDatesField = BetweenDatesField.newInstance(startDate, endDate);
        AddFragment(idContainer, betweenDatesField);
        betweenDatesField.setCustomEventListener(new BetweenDatesFieldCustomEvent()
        {
            @Override
            public void onConsult(Date StartDate, Date EndDate)
            {
                // The old rows are cleared before each query. A range missing a date, or a query
                // that fails, therefore leaves the list empty.
                LoadExtracto(new ArrayList<Extracto>());
                if(StartDate != null && EndDate != null)
                    ConsultExtracto(StartDate, EndDate);
            }
        });

        lstExtracto = (ListView) view.findViewById(R.id.lstExtracto);


        ObraroAplication.trackScreen("Extracto", getActivity());

        return view;
    }

    private void ConsultExtracto(Date startDate, Date endDate)
    {
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true, false);
        new ConsultExtractoTask(startDate, endDate).execute();
    }

    private void LoadExtracto(ArrayList<Extracto> listExtracto)
    {
        // Every call builds a new adapter that replaces the previous one, rather than updating the
        // old one in place.
        adapter_extracto =new CustomListAdapter_Extracto(getActivity(), getResources(), listExtracto);
        lstExtracto.setAdapter( adapter_extracto );
    }

    @Override
    public void onPause()
    {
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IsVisible = true;
        // Each resume sets the action bar to the back icon with the extracto title.
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON, getString(R.string.extracto), PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // On destroy the action bar is reset to the back button with the repostarProfesionalMenu
        // title and PMenu.REPOSTAJE_PROFESIONAL.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.repostarProfesionalMenu), PMenu.REPOSTAJE_PROFESIONAL);
    }

    private class ConsultExtractoTask extends AsyncTask<Void, Integer, Void>
    {
        private boolean bTeInternet;
        private ResponseServices rs;
        private Date StartDate;
        private Date EndDate;

        private ConsultExtractoTask(Date startDate, Date endDate)
        {
            StartDate = startDate;
            EndDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Connectivity is checked on the UI thread before the background work. When offline,
            // doInBackground skips the request and rs stays null, so onPostExecute tests
            // bTeInternet before touching rs.
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if(bTeInternet)
            {
                Extracto extracto = new Extracto();
                extracto.fechaInicial = Utils.dateToStringForServer(StartDate);
                extracto.fechaFinal = Utils.dateToStringForServer(EndDate);

                rs = UserController.consultarExtracto(extracto);
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            // The dialog is closed whether or not the fragment is still visible.
            if (pd != null)
                pd.dismiss();
            if(IsVisible)
            {
                if (!bTeInternet)
                {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                }
                else
                {
                    if (rs.responseOK())
                    {
                        // On success the response object is cast to an ArrayList of Extracto,
                        // which becomes the list content.
                        ArrayList<Extracto> list = (ArrayList<Extracto>) rs.getObjectResponse();
                        LoadExtracto(list);
                    }
                    else
                        mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
                }
            }
        }
    }
}
