package obraro.com.obraro.Obraro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.model.Promotion;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Lists promotions from the caller's list, kept by reference, so getCount and getItem always read
 * its current contents. The list must not be null.
 */
public class CustomListAdapter_Promociones extends BaseAdapter {
    private Context ctx;
    ArrayList<Promotion> PromocionesAll;
    private LayoutInflater inflater;
    private Resources resources;
    private LinearLayout promocionContainer;

    public CustomListAdapter_Promociones(Context listActivity, Resources r, ArrayList<Promotion>PromocionesAll) {
        ctx = listActivity;
        this.PromocionesAll = PromocionesAll;
        resources=r;
    }

    @Override
    public int getCount() {
        return PromocionesAll.size();
    }

    @Override
    public Object getItem(int position) {
        return PromocionesAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled: what a previous promotion set on convertView (image, colours,
        // weight) is set again below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_promociones, null);

        ImageView imatge = (ImageView)convertView.findViewById(R.id.imatge);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        ImageView imatgeEstado=(ImageView)convertView.findViewById(R.id.imatgeEstado);

        Promotion P=PromocionesAll.get(position);
        text.setText(P.promotionTitle);
        text2.setText(P.promotionText);
        Typeface tfMuseoSans_500 = Typeface.createFromAsset(ctx.getAssets(),"MuseoSans_500.otf");

        text.setTypeface(tfMuseoSans_500);
        text2.setTypeface(tfMuseoSans_500);

        // A non-empty urlImage takes priority over the type icons. The image stays hidden until
        // UpdateImage delivers a bitmap, and stays hidden if the download fails. The view's tag is
        // its latest download, so a late one for a promotion the row no longer shows is dropped.
        imatge.setVisibility(View.VISIBLE);
        imatge.setTag(null);
        if(P.urlImage!=null && !P.urlImage.equalsIgnoreCase("")){
            imatge.setVisibility(View.INVISIBLE);
            imatge.setTag(new UpdateImage(imatge).execute(P.urlImage));
        } else if(P.promotionType.equals(Promotion.PromotionType.Repostaje)){
            imatge.setImageDrawable(Utils.getDrawable(resources, R.drawable.repostar_menu));
        }else if(P.promotionType.equals(Promotion.PromotionType.RepostajeProfesional)){
            imatge.setImageDrawable(Utils.getDrawable(resources, R.drawable.repostaje_profesional_menu));
        }else{
            imatge.setVisibility(View.INVISIBLE);
        }
        if(!P.activo){
            text.setTextColor(Color.GRAY);
            text2.setTextColor(Color.GRAY);
        } else {
            text.setTextColor(resources.getColor(R.color.grisFosc));
            text2.setTextColor(resources.getColor(R.color.darkGreyHolder));
        }
        // Only ClubObraro promotions show a status icon: the ok icon for Libre or Leido, and
        // the ko icon for Utilizado. Libre also switches the title to the 700 weight.
        if(P.promotionType.equals(Promotion.PromotionType.ClubObraro) && (P.estado.equals(Promotion.EstadoPromocion.Libre) || P.estado.equals(Promotion.EstadoPromocion.Leido) )){
            imatgeEstado.setImageDrawable(Utils.getDrawable(resources,R.drawable.iconokpromociones));
            imatgeEstado.setVisibility(View.VISIBLE);
            if(P.estado.equals(Promotion.EstadoPromocion.Libre)){
                text.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"MuseoSans_700.otf"));
            }
        }else if(P.promotionType.equals(Promotion.PromotionType.ClubObraro) &&  P.estado.equals(Promotion.EstadoPromocion.Utilizado)){
            imatgeEstado.setImageDrawable(Utils.getDrawable(resources,R.drawable.iconkopromociones));
            imatgeEstado.setVisibility(View.VISIBLE);
        }else{
            imatgeEstado.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Downloads and decodes one image URL off the main thread, then shows it in the ImageView
     * passed to the constructor.
     */
    private class UpdateImage extends AsyncTask<String, Void, Bitmap> {

        ImageView img;

        public UpdateImage(ImageView img) {
            this.img = img;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap imagen = null;

            try (InputStream in = new URL(args[0]).openStream()) {
                // Any failure here, such as a bad URL, a network error or undecodable data, is
                // swallowed and yields null.
                imagen = BitmapFactory.decodeStream(in);
            } catch (Exception e) { /* No action */ }

            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the view as getView set it, invisible, and so does a row that
            // getView has since given to another download or promotion.
            if (bitmap!=null && img.getTag() == this) {
                img.setVisibility(View.VISIBLE);
                img.setImageBitmap(bitmap);
            }
        }
    }

}
