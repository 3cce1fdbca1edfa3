/*
 * Supplies a spinner with rows built from a list of Item_promocio_spinner. The closed spinner
 * shows the chosen item's text in the 500 weight. The open list styles each row by the item's key
 * and by its position, or shows an empty row for items whose getEsDesplegable is false. The count
 * and the items both come from the list given to the constructor.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import obraro.com.obraro.R;

import java.util.ArrayList;

public class CustomListAdapter_SpinnerPromocio extends ArrayAdapter {

    /**
     * Backing list read by getCount, getItem and getDropDownView; the superclass is given no
     * items, so this list is the only source of rows.
     */
    ArrayList<Item_promocio_spinner> llista;
    Context context;
    private LayoutInflater inflater=null;

    public CustomListAdapter_SpinnerPromocio(final Context context,
                                             final int resource,
                                             final ArrayList<Item_promocio_spinner> llista) {

        super(context,resource);
        this.context=context;
        this.llista=llista;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps its inflated layout, and the text and typeface below are set again
        // on every call so nothing from the previous item remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.obraro_item_spinner, null);

        TextView tv=(TextView)convertView.findViewById(R.id.tvPromocio);

        // getItem is overridden below to read llista, so position maps straight to the list index.
        Item_promocio_spinner i=(Item_promocio_spinner)getItem(position);

        tv.setText(i.getText());
        Typeface typeFace=Typeface.createFromAsset(context.getAssets(),"MuseoSans_500.otf");
        tv.setTypeface(typeFace);

        return convertView;
    }

    @Override
    public int getCount() {
        return llista.size();
    }

    @Override
    public Object getItem(int position) {
        return llista.get(position);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // Unlike getView, convertView is never reused here: every call inflates a new row, since a
        // recycled view might come from the other of the two layouts.
        final Item_promocio_spinner i = llista.get(position);

        // Crear el View amb el layout personalitzat
        if (inflater == null)
            inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (i.getEsDesplegable()) {
            convertView = inflater.inflate(R.layout.obraro_item_spinner_desplegable, parent, false);
            TextView valorElement = (TextView) convertView.findViewById(R.id.tvPromocio);
            valorElement.setText(i.getText());
            // Keys 0 and 1 are centred in the 700 weight; keys 2 and above are aligned left and
            // vertically centred in the 500 weight.
            if(i.getClau()<2){
                valorElement.setGravity(Gravity.CENTER);
                Typeface tf= Typeface.createFromAsset(context.getAssets(),"MuseoSans_700.otf");
                valorElement.setTypeface(tf);
            }else{
                valorElement.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                valorElement.setTypeface(Typeface.createFromAsset(context.getAssets(),"MuseoSans_500.otf"));
            }
            // Rows alternate by position: even positions (0, 2, 4) get the separator colour with
            // white text, and odd ones a white background with the layout's own text colour.
            if (position % 2 == 0) {
                //en el adapter se cambia el color de una
                valorElement.setBackgroundColor(Utils.myGetColor(context,R.color.separadorColor));
                valorElement.setTextColor(Color.WHITE);
            } else {
                valorElement.setBackgroundColor(Utils.myGetColor(context,R.color.white));
            }
        }else{
            // Items not meant for the drop-down still take up a position, shown with the empty
            // layout.
            convertView = inflater.inflate(R.layout.obraro_item_spinner_buit, parent, false);
        }

        return convertView;
    }
}
