/*
 * List adapter over Extracto entries: each row shows the date, a description chosen by the entry's
 * tipo, the amount and the running saldo, formatted to two decimals with a euro sign.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.model.Extracto;

import java.util.ArrayList;

public class CustomListAdapter_Extracto extends BaseAdapter {
        private Context Context;
        private Resources resources;
        ArrayList<Extracto> listExtracto;
        private LayoutInflater inflater;


        public CustomListAdapter_Extracto(Context Context,Resources res, ArrayList<Extracto> lExtracto){
            this.Context = Context;
            this.listExtracto = lExtracto;
            resources = res;
        }

    @Override
    public int getCount() {
        return listExtracto.size();
    }

    @Override
    public Object getItem(int position) {
        return listExtracto.get(position);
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
            convertView = inflater.inflate(R.layout.item_extracto, null);

        TextView descripcio1 = (TextView) convertView.findViewById(R.id.descripcio1);
        TextView descripcio2 = (TextView) convertView.findViewById(R.id.descripcio2);
        TextView fecha = (TextView) convertView.findViewById(R.id.fecha);
        TextView importe = (TextView) convertView.findViewById(R.id.importe);
        TextView saldo = (TextView) convertView.findViewById(R.id.saldo);

        // Entries are indexed by position, and getItemId returns that same position.
        Extracto Extractos = listExtracto.get(position);

        fecha.setText(Extractos.getFecha());
        // Reset because rows are recycled: a view last used for RecargarSaldo still has
        // descripcio2 hidden.
        descripcio2.setVisibility(View.VISIBLE);

        // tipo must not be null. RecargarSaldo shows only a fixed label; Promocion and Vehiculo
        // insert descripcion1 into a resource pattern; any other type shows both descriptions as
        // stored.
        if (Extractos.tipo.equals(Extracto.ExtractoType.RecargarSaldo)){

            descripcio1.setText(resources.getString(R.string.recargaSaldoExtracto));
            descripcio2.setVisibility(View.INVISIBLE);

        } else if (Extractos.tipo.equals(Extracto.ExtractoType.Promocion)){

            descripcio1.setText(String.format(resources.getString(R.string.promocionExtracto),Extractos.descripcion1));
            descripcio2.setText(Extractos.descripcion2);

        } else if (Extractos.tipo.equals(Extracto.ExtractoType.Vehiculo)) {

            descripcio1.setText(String.format(resources.getString(R.string.vehiculoExtracto),Extractos.descripcion1));
            descripcio2.setText(Extractos.descripcion2);

        } else{

            descripcio1.setText(Extractos.descripcion1);
            descripcio2.setText(Extractos.descripcion2);
        }

        // String.format uses the default locale, so where the decimal separator is a comma the
        // result is rewritten with a dot: 12.5 shows as "12.50€" either way. Every comma is
        // replaced, including any inside the saldo label text.
        importe.setText(String.format("%.2f€",Extractos.importe).replace(",","."));
        saldo.setText(String.format("%s: %.2f€",resources.getString(R.string.saldo),Extractos.saldo).replace(",","."));

        return convertView;
    }
}
