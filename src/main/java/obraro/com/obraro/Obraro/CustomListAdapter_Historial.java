/*
 * List adapter over Refueling records: each row shows the station description looked up by id in
 * SingletonObraro, the total with the fuel name, the date fitted to its view, and a status marker
 * coloured by the ticket state.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;

import java.util.ArrayList;

public class CustomListAdapter_Historial extends BaseAdapter {
        private Context Context;
        private Resources resources;
        ArrayList<Refueling> RefuelingsAll;
        private LayoutInflater inflater;


        public CustomListAdapter_Historial(Context Context,Resources res, ArrayList<Refueling> RefuelingsList){
            this.Context = Context;
            this.RefuelingsAll = RefuelingsList;
            resources = res;
        }

    @Override
    public int getCount() {
        return RefuelingsAll.size();
    }

    @Override
    public Object getItem(int position) {
        return RefuelingsAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(inflater == null)
            inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_historial, null);

        TextView text = (TextView) convertView.findViewById(R.id.text);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        TextView text3 = (TextView) convertView.findViewById(R.id.text3);

        // The font is loaded from assets for every row rendered.
        Typeface TfTextoNormal = Typeface.createFromAsset(Context.getAssets(), "MuseoSans_500.otf");
        text.setTypeface(TfTextoNormal);
        text2.setTypeface(TfTextoNormal);
        text3.setTypeface(TfTextoNormal);

        // Returns null for a position past the end of the list.
        if(RefuelingsAll.size() <= position){
            return null;
        }

        Refueling currentRefueling = RefuelingsAll.get(position);

        // estacion holds a numeric id as text. Null or empty gives a blank name, and text that is
        // not an integer throws NumberFormatException from parseInt.
        String Gasolinera = currentRefueling.estacion != null && !currentRefueling.estacion.equals("")
                ? SingletonObraro.getInstance().getGasStationDescriptionByID(Integer.parseInt(currentRefueling.estacion))
                : "";
        text.setText(Gasolinera);

        // Two decimals, with any comma turned into a dot: 40.5 with a fuel name gives "40.50€ - "
        // followed by that name, and with an empty fuel name just "40.50€".
        String importe = String.format("%.2f",currentRefueling.importe_total).replace(",",".");
        GasStation station = currentRefueling.estacion != null && !currentRefueling.estacion.equals("")
                ? SingletonObraro.getInstance().getGasStationByID(Integer.parseInt(currentRefueling.estacion))
                : null;
        // station may be null here when estacion is blank.
        String Combustible = Utils.FuelToString(currentRefueling.combustible, resources,station);
        String Text_importe = importe + "€";
        if(!Combustible.equals("")) {
            Text_importe = importe + String.format("€ - %s", Combustible);
        }
        text2.setText(Text_importe);

        // Measured with unspecified specs before the new date is set, and that width is the limit
        // handed to Utils.RecalcularTamanyText.
        text3.measure(0,0);
        double AnchoMaximoText = text3.getMeasuredWidth();
        Utils.RecalcularTamanyText(currentRefueling.getFechaAlta(),text3,AnchoMaximoText);
        text3.setText(currentRefueling.getFechaAlta());

        FrameLayout ImgEstado = (FrameLayout) convertView.findViewById(R.id.fEstado);

        // The layout's background must be a GradientDrawable for this cast, and setColor changes
        // that drawable in place.
        GradientDrawable magicBackground = (GradientDrawable) ImgEstado.getBackground();

        // estado must not be null. TicketPendiente and TicketParcial each get their own colour,
        // and every other state shares a third.
        if(currentRefueling.estado.equals(Refueling.TicketState.TicketPendiente)){
            magicBackground.setColor(Color.parseColor("#37AD42"));
        }else if (currentRefueling.estado.equals(Refueling.TicketState.TicketParcial)){
            magicBackground.setColor(Color.parseColor("#D4CD0B"));
        }else
            magicBackground.setColor(Color.parseColor("#D34817"));

        return convertView;
    }
}
