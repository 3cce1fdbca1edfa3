/*
 * List adapter over a JSON array of device objects: each row shows nombre, the sistema_operativo
 * and version_app values, the fecha_alta value reformatted to day/month/year, a status text, and
 * an options button that hands the object's id to the OnItemClickListener. setDevicesAll only
 * swaps the array, so the caller must notify the list of the change. Rows are recycled through
 * convertView, and row fields are read with opt* calls, so missing keys give empty text instead of
 * exceptions.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obraro.com.obraro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListAdapter_Dispositivo  extends BaseAdapter {
        private Context Context;
        private Resources resources;
        private CustomListAdapter_Dispositivo.OnItemClickListener listener;
        private LayoutInflater inflater;

        JSONArray devicesAll;

        public interface OnItemClickListener{
          void onItemClick(int dispositivoId);
        }


        public CustomListAdapter_Dispositivo(Context Conte, Resources resources, JSONArray devicesAll , CustomListAdapter_Dispositivo.OnItemClickListener listener){
            Context = Conte;
            this.devicesAll = devicesAll;
            this.resources = resources;
            this.listener = listener;
        }

        public void setDevicesAll(JSONArray devicesAll) {
            this.devicesAll = devicesAll;
        }

    @Override
    public int getCount() {
        // devicesAll must not be null, since the count is read straight from it.
        return this.devicesAll.length();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {

        try {
            return devicesAll.get(position);
        } catch (JSONException e) {
            // An index outside the array turns the JSONException into an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(inflater == null)
            inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_dispostivo, null);

        TextView nombreDispositvoActual = (TextView) convertView.findViewById(R.id.nombreDispositvoActual);
        TextView versionDispositivoActual = (TextView) convertView.findViewById(R.id.versionDispositivoActual);
        TextView fechaDispositivoActual = (TextView) convertView.findViewById(R.id.fechaDispositivoActual);
        TextView activoDispositivoActual = (TextView) convertView.findViewById(R.id.activoDispositivoActual);

        // Both fonts are loaded from assets for every row rendered.
        Typeface TfTextoNormal = Typeface.createFromAsset(Context.getAssets(), "MuseoSans_500.otf");
        Typeface TfBotones = Typeface.createFromAsset(Context.getAssets(), "MuseoSans_700.otf");

        nombreDispositvoActual.setTypeface(TfBotones);
        versionDispositivoActual.setTypeface(TfTextoNormal);
        fechaDispositivoActual.setTypeface(TfTextoNormal);
        activoDispositivoActual.setTypeface(TfTextoNormal);

        // Returns null for a position past the end or for an element that is not a JSON object.
        if(devicesAll.length() <= position){
            return null;
        }

        final JSONObject currentDevice = devicesAll.optJSONObject(position);

        if (currentDevice == null){
            return null;
        }

        // optString returns an empty string, not null, for a missing key. An absent or empty
        // nombre therefore falls back to R.string.nombreActual, and other absent fields show as
        // empty.
        String Nombre = currentDevice.optString("nombre") != null && !currentDevice.optString("nombre").isEmpty() ? currentDevice.optString("nombre") : Context.getString(R.string.nombreActual);
        String Sistema = currentDevice.optString("sistema_operativo") != null ? currentDevice.optString("sistema_operativo") : "";
        String Version = currentDevice.optString("version_app") != null ? currentDevice.optString("version_app") : "";
        String Fecha = currentDevice.optString("fecha_alta") != null ? currentDevice.optString("fecha_alta") : "";
        // A value longer than 10 characters is cut to its first 10 and read as yyyy-MM-dd, so
        // "yyyy-MM-dd hh:mm:ss" becomes "dd/MM/yyyy"; a value of exactly 10 characters is shown
        // unchanged.
        if (!Fecha.isEmpty() && Fecha.length() > 10){
            Fecha = Fecha.substring(0,10);
            String sMes = Fecha.substring(5,7);
            String sAny = Fecha.substring(0,4);
            String dia = Fecha.substring(8,10);
            Fecha = dia + "/" + sMes + "/" + sAny;
        }

        String Activo = "";
        // "1" maps to dispositivoActivo, "0" maps to dispositivoMail, and any other value leaves
        // the status empty.
        Activo = currentDevice.optString("activo").equals("1") ? Context.getString(R.string.dispositivoActivo) : Activo;
        Activo = currentDevice.optString("activo").equals("0") ? Context.getString(R.string.dispositivoMail) : Activo;


        nombreDispositvoActual.setText(Nombre);
        versionDispositivoActual.setText(Sistema + " " +Version);
        fechaDispositivoActual.setText(Fecha);
        activoDispositivoActual.setText(Activo);

        View opcionesDispositivoActual = (View) convertView.findViewById(R.id.opcionesDispositivoActual);
        TextView dispositivoActualOpciones = (TextView) opcionesDispositivoActual.findViewById(R.id.button);
        dispositivoActualOpciones.setTypeface(TfBotones);
        dispositivoActualOpciones.setText(Context.getString(R.string.dispositivoOpciones));
        dispositivoActualOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A missing id reaches the listener as 0; the listener passed to the constructor
                // must not be null.
                listener.onItemClick(currentDevice.optInt("id"));

            }
        });

        return convertView;
    }

}
