/*
 * List adapter over GasStation entries showing name, address, city and, when
 * GetLocation.Lastlocation is set, the distance to it in kilometres. The address font is shrunk
 * until the text fits, and the result is cached per position in TextSize, a list kept parallel to
 * the stations in which 0 means not yet computed.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.model.GasStation;

import java.util.ArrayList;

public class CustomListAdapter_Gasolineres extends BaseAdapter {
        private Context Context;
        private Resources resources;
        ArrayList<GasStation> GasolinerasAll;
        private LayoutInflater inflater;

        ArrayList<Float> TextSize;

        public CustomListAdapter_Gasolineres(Context Conte,ArrayList<GasStation> GasolineresList, Resources res){
            Context = Conte;
            GasolinerasAll = GasolineresList;
            // TextSize gets one entry per station present at construction; positions added to the
            // list later have no entry.
            TextSize = new ArrayList<Float>();
            for(int it = 0; it < GasolineresList.size();it++){
                TextSize.add(0f);
            }
            resources = res;

        }

    @Override
    public int getCount() {
        return GasolinerasAll.size();
    }

    @Override
    public Object getItem(int position) {
        return GasolinerasAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(inflater == null)
            inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view every time, since the address text size is changed per item
        convertView = inflater.inflate(R.layout.item_gasolinera, null);

        TextView text1 = (TextView) convertView.findViewById(R.id.text);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        TextView text3 = (TextView) convertView.findViewById(R.id.text3);
        TextView text_km = (TextView) convertView.findViewById(R.id.text_km);
        Typeface TfText = Typeface.createFromAsset(Context.getAssets(), "MuseoSans_900.otf");
        text_km.setTypeface(TfText);
        Typeface TfText2 = Typeface.createFromAsset(Context.getAssets(), "MuseoSans_500.otf");
        // Only the name and the distance get custom fonts; address and city keep the layout's.
        text1.setTypeface(TfText2);

        GasStation currentGas = GasolinerasAll.get(position);

        text1.setText(currentGas.name);
        text2.setText(currentGas.adress);
        text3.setText(currentGas.city);

        if(GetLocation.Lastlocation == null){
            text_km.setVisibility(View.GONE);
        }else {
            text_km.setVisibility(View.VISIBLE);
            // The Location serves only as a target for distanceTo, which returns metres: 1534 m
            // becomes 1.534 and shows as "1.53 Km", with any locale comma replaced by a dot.
            Location loc = new Location("");
            loc.setLatitude(currentGas.latitude);
            loc.setLongitude(currentGas.longitude);
            float distance = GetLocation.Lastlocation.distanceTo(loc)/1000;
            String MissatgeDistancia = String.format("%.2f Km", distance);
            text_km.setText(MissatgeDistancia.replace(",", "."));
        }
        //Redimensionamiento del texto.
        Float textFontSize = TextSize.get(position);
        if(textFontSize == 0) {
            // measure(0,0) uses unspecified specs, and the fit target is 70% of that measured
            // width.
            text2.measure(0,0);
            double AnchoMaximoTexto = text2.getMeasuredWidth() * 0.7;
            Rect bounds = new Rect();
            Paint paint = text2.getPaint();
            paint.getTextBounds(currentGas.adress, 0, currentGas.adress.length(), bounds);
            int width = bounds.width();
            // Shrinks one pixel at a time and stops at 1 px; each step is stored so later calls
            // for this position skip the loop. If the text already fits, nothing is stored and the
            // measurement runs again next time.
            while (width > AnchoMaximoTexto && paint.getTextSize() > 1) {
                textFontSize = paint.getTextSize();
                textFontSize = textFontSize - 1.0f;
                paint.setTextSize(textFontSize);
                TextSize.set(position,textFontSize);
                paint.getTextBounds(currentGas.adress, 0, currentGas.adress.length(), bounds);
                width = bounds.width();

            }
        }else{
            // The cached size is applied to the paint directly rather than through
            // TextView.setTextSize.
            text2.getPaint().setTextSize(textFontSize);
        }

        return convertView;
    }
}
