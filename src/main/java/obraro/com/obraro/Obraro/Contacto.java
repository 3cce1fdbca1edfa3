/*
 * Fragment that shows four contact entries in a bold asset font: one places a phone call to the
 * number in R.string.telContact and three open fixed web pages through ACTION_VIEW intents.
 * onCreateView finds the views, wires the clicks, spaces the entries vertically with
 * DistribuirButtons and reports the screen name to ObraroAplication.trackScreen. The action bar is
 * driven through the inherited mListener: onResume shows a back button with the contact title, and
 * onDestroy puts back the menu title with the bar hidden.
 */
package obraro.com.obraro.Obraro;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obraro.com.obraro.R;

public class Contacto extends MainFragment {

    /**
     * Takes no arguments, and the fragment reads nothing from a bundle.
     */
    public static Contacto newInstance() {
        Contacto fragment = new Contacto();
        return fragment;
    }

    private RelativeLayout container_contacto;
    private TextView telcontacto;
    private TextView incidencias;
    private TextView faq;
    private TextView ubicacion_gasolineras;

    public Contacto() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.contacto, container, false);
        // An empty listener still makes the root view clickable, so taps on the fragment's
        // background are consumed here instead of falling through to views beneath it.
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        container_contacto = (RelativeLayout) rootView.findViewById(R.id.container_contacto);
        telcontacto = (TextView) rootView.findViewById(R.id.telcontacto);
        incidencias = (TextView) rootView.findViewById(R.id.incidencias);
        faq = (TextView) rootView.findViewById(R.id.faq);
        ubicacion_gasolineras = (TextView) rootView.findViewById(R.id.ubicacion_gasolineras);

        // The font is loaded from assets on every view creation and is shared by all four entries.
        Typeface TfMuseoSans_700 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        telcontacto.setTypeface(TfMuseoSans_700);
        incidencias.setTypeface(TfMuseoSans_700);
        faq.setTypeface(TfMuseoSans_700);
        ubicacion_gasolineras.setTypeface(TfMuseoSans_700);

        telcontacto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials directly and needs the call permission; any exception from
                // building or starting the intent is swallowed, so a failed call leaves the screen
                // unchanged.
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(String.format("tel:%s",getString(R.string.telContact))));
                    startActivity(callIntent);
                } catch (Exception e) {

                }
            }
        });

        incidencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gasolinera.example/index.php/sobre-nosotros/contacto"));
                startActivity(browserIntent);
            }
        });

        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gasolinera.example/index.php/faq-app"));
                startActivity(browserIntent);
            }
        });

        ubicacion_gasolineras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gasolinera.example/index.php/sobre-nosotros/centros"));
                startActivity(browserIntent);
            }
        });

        // Must run after the fields above are assigned, since it reads and edits their layout
        // params.
        DistribuirButtons();

        ObraroAplication.trackScreen("Contacto",getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Custom_ActionBar takes its arguments positionally; onDestroy passes 0 and INVISIBLE to restore
        // the menu title.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON,getString(R.string.contactoMenu),PMenu.CONTACTE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener.Custom_ActionBar(0,getString(R.string.menuTitle),PMenu.INVISIBLE);
    }

    private void DistribuirButtons(){

        if (getActivity() == null ||
                getActivity().getResources() == null ||
                getActivity().getResources().getDisplayMetrics() == null)
        {
            return;
        }

        // Screen height comes from the host listener, not from the display metrics checked above.
        int HeightScreen = mListener.screenHeight();

        TypedValue tv = new TypedValue();
        int actionBarHeight;
        // Prefers the theme's actionBarSize in pixels; the host's ActionBarHeight is used only
        // when the theme does not define it.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        else
            actionBarHeight = mListener.ActionBarHeight();

        // Each of the four buttons gets a quarter of the space below the action bar
        float HeightConverse = (HeightScreen - actionBarHeight) / 4;

        // Each entry's top margin is the middle of its band minus the layout-param height of
        // telcontacto, which is used for all four. The quarter is integer division before it
        // becomes a float: a screen of 1920 and a bar of 168 give 438, so with a height of 100 the
        // margins are 119, 557, 995 and 1433.
        int HeightTxtContainer = ((RelativeLayout.LayoutParams)telcontacto.getLayoutParams()).height;
        ((RelativeLayout.LayoutParams)telcontacto.getLayoutParams())
                .setMargins(0,Math.round((1 * HeightConverse/2)+ (0 * HeightConverse) -HeightTxtContainer ),0,0);

        ((RelativeLayout.LayoutParams)incidencias.getLayoutParams())
                .setMargins(0,Math.round((1 * HeightConverse/2)+ (1 * HeightConverse) -HeightTxtContainer ),0,0);

        ((RelativeLayout.LayoutParams)faq.getLayoutParams())
                .setMargins(0,Math.round((1 * HeightConverse/2)+ (2 * HeightConverse) -HeightTxtContainer ),0,0);

        ((RelativeLayout.LayoutParams)ubicacion_gasolineras.getLayoutParams())
                .setMargins(0,Math.round((1 * HeightConverse/2)+ (3 * HeightConverse) -HeightTxtContainer ),0,0);
    }


}
