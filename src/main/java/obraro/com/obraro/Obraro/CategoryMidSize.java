/*
 * Shows a row of up to two half-width category tiles and reports which one was tapped; each tile
 * is a label in an asset font plus an image loaded from a URL. newInstance stores both labels and
 * URLs in fields, and onCreate creates the image loaders that onCreateView uses while building the
 * row. The right tile is filled only when a second label is given, which is how
 * CategoriasPromociones renders the odd last item of its list.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class CategoryMidSize extends Fragment {

    private RelativeLayout secondView;
    private View vCategoryView;
    private CategoryCustomEvent mListener;
    private TextView label1;
    private TextView label2;

    private ImageView imageCategory1;
    private ImageView imageCategory2;

    public ImageLoader imageLoader1;
    public ImageLoader imageLoader2;

    private String surlImage1;
    private String surlImage2;
    private String sLabelText1;
    private String sLabelText2;
    public void setCustomEventListener(CategoryCustomEvent listener){
        this.mListener =listener;
    }

    public static CategoryMidSize newInstance(String labelText1, String urlImage1,String labelText2, String urlImage2) {
        CategoryMidSize fragment = new CategoryMidSize();
        fragment.sLabelText1 = labelText1;
        fragment.surlImage1 = urlImage1;
        fragment.sLabelText2 = labelText2;
        fragment.surlImage2 = urlImage2;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader1= new ImageLoader(ObraroAplication.getAppContext().getApplicationContext());
        imageLoader2= new ImageLoader(ObraroAplication.getAppContext().getApplicationContext());

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vCategoryView = inflater.inflate(R.layout.category_mid_size, container, false);


        // Prefers the container's measured width, which is 0 before layout, so the display width
        // is used in that case. The row height is then 69.6% of half this width; for example, 1080
        // px gives (1080 / 2) * 0.696 = 375 px, which matches the full-width tiles.
        int iScreenWidth = 0;
        if(container!=null && container.getWidth()> 0){
            iScreenWidth = container.getWidth();
        }else{
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            iScreenWidth = displayMetrics.widthPixels;
        }

        //Establecer la altura basada en el porcentaje de ancho total -->
        vCategoryView.getLayoutParams().height = (int) ((iScreenWidth / 2) * 0.696);


        secondView = vCategoryView.findViewById(R.id.leftViewCategory);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Semibold.ttf");

        label1 = vCategoryView.findViewById(R.id.label1);

        label1.setTypeface(typeface);
        label1.setText(sLabelText1);

        imageCategory1 = vCategoryView.findViewById(R.id.imageCategory1);
        // Taps on the left image report isLeft true; the right image, wired below, reports false.
        imageCategory1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null)
                    mListener.onClickButton(true);

            }
        });
        if(surlImage1 != null && surlImage1.length() > 0) imageLoader1.DisplayImage(surlImage1, imageCategory1, null);

        label2 = vCategoryView.findViewById(R.id.label2);
        label2.setTypeface(typeface);

        imageCategory2 = vCategoryView.findViewById(R.id.imageCategory2);

        // With no second label the right image gets no click listener here, so a missing item is
        // never reported as tapped.
        if(sLabelText2 != null && sLabelText2.length() > 0){
            label2.setText(sLabelText2);

            imageCategory2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null)
                        mListener.onClickButton(false);

                }
            });

            secondView.setVisibility(View.VISIBLE);
            if(surlImage2 != null && surlImage2.length() > 0) imageLoader1.DisplayImage(surlImage2, imageCategory2, null);
        }else{
            // Using INVISIBLE rather than GONE keeps the space of the hidden view in the layout.
            secondView.setVisibility(View.INVISIBLE);
        }
        return vCategoryView;
    }

    /**
     * isLeft tells the host which of the two tiles was tapped.
     */
    interface CategoryCustomEvent {
        void onClickButton(boolean isLeft);
    }
}
