/*
 * Shows one full-width category tile: a label in an asset font over an image loaded from a URL,
 * with a height set from the screen width. newInstance stores the text and URL straight into
 * fields rather than in the arguments Bundle. onCreate creates the image loader that onCreateView
 * then uses, and onResume sizes the tile.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class CategoryFullSize extends Fragment {

    private View secondView;
    private CategoryCustomEvent mListener;
    private TextView label;
    public ImageLoader imageLoader;
    private String surlImage;
    private String sLabelText;
    private ImageView imageCategory;

    /**
     * Only taps on the label reach this listener; the image has no click handler.
     */
    public void setCustomEventListener(CategoryCustomEvent listener){
        this.mListener =listener;
    }

    public static CategoryFullSize newInstance(String text, String urlImage) {
        CategoryFullSize fragment = new CategoryFullSize();
        fragment.sLabelText = text;
        fragment.surlImage = urlImage;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader= new ImageLoader(ObraroAplication.getAppContext().getApplicationContext());

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        secondView = inflater.inflate(R.layout.category_full_size, container, false);
        label = (TextView) secondView.findViewById(R.id.label);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Semibold.ttf");
        label.setTypeface(typeface);
        label.setText(sLabelText);

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null)
                    mListener.onClickButton();
            }
        });

        imageCategory = (ImageView)secondView.findViewById(R.id.imageCategory);
        // The image is requested only for a non-null, non-empty URL; otherwise no load is started.
        if (surlImage!= null &&  surlImage.length() > 0) imageLoader.DisplayImage(surlImage, imageCategory, null);

        return secondView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The height follows the screen width; for example, a 1080 px wide screen gives (int)(1080
        // * 0.348) = 375 px, and this is recomputed on every resume.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        //Establecer la altura basada en el porcentaje de ancho total -->
        if(secondView != null && secondView.getLayoutParams() != null){
            // Changes the existing params in place; new full-width LinearLayout params are set
            // only when the view has none.
            secondView.getLayoutParams().height = (int) (width * 0.348);
        }else{
            LinearLayout.LayoutParams layout= new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,  (int) (width * 0.348)));
            secondView.setLayoutParams(layout);
        }
    }

    /**
     * Implemented by the host to learn that the label was tapped.
     */
    interface CategoryCustomEvent {
        void onClickButton();
    }
}
