/*
 * Row fragment that shows a main text and a secondary text and reports any tap on the row to one
 * listener. The arguments select either the plain layout or the card layout. In the card layout,
 * an empty secondary text is replaced with the sinAlias string. The whole row and both labels
 * forward clicks to SendOnClick, which calls the listener set through setCustomEventListener.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class TextButtonField extends Fragment {

    /**
     * Read from the arguments in onCreate. All stay null or false if the fragment has no
     * arguments.
     */
    private String sTextPrincipal;
    private String sTextSecundari;
    private boolean bEsTarjeta;

    private View vTextButtonField;



    /**
     * Optional. Clicks are dropped while it is null.
     */
    private TextButtonFieldCustomEvent mListener;
    public void setCustomEventListener(TextButtonFieldCustomEvent eventListener) {
        mListener = eventListener;
    }


    /**
     * Argument keys are "1" for the main text, "2" for the secondary text and "3" for the card
     * flag. false selects text_button_field.
     */
    public static TextButtonField newInstance(String text, String text2) {
        TextButtonField fragment = new TextButtonField();
        Bundle args = new Bundle();
        args.putString("1", text);
        args.putString("2", text2);
        args.putBoolean("3", false);

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Same keys as newInstance, but the flag is true, which selects the card layout and the
     * sinAlias fallback.
     */
    public static TextButtonField newInstanceEsTarjeta(String text, String text2) {
        TextButtonField fragment = new TextButtonField();
        Bundle args = new Bundle();
        args.putString("1", text);
        args.putString("2", text2);
        args.putBoolean("3", true);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sTextPrincipal = getArguments().getString("1");
            sTextSecundari = getArguments().getString("2");
            bEsTarjeta = getArguments().getBoolean("3");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        if (!bEsTarjeta)
            vTextButtonField = inflater.inflate(R.layout.text_button_field, container, false);
        else
            vTextButtonField = inflater.inflate(R.layout.text_button_field_tarjeta, container, false);

        TextView label = (TextView) vTextButtonField.findViewById(R.id.label);
        label.setText(sTextPrincipal);
        TextView label_alias = (TextView) vTextButtonField.findViewById(R.id.label_alias);
        // In the card variant, equals is called on the secondary text, so it must be non-null. An
        // empty string shows sinAlias instead.
        if (bEsTarjeta)
            sTextSecundari = sTextSecundari.equals("") ? getString(R.string.sinAlias) : sTextSecundari;

        label_alias.setText(sTextSecundari);


        // Each label gets its own listener too, so a tap landing on either text also reaches
        // SendOnClick.
        vTextButtonField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendOnClick();
            }
        });

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendOnClick();
            }
        });

        label_alias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendOnClick();
            }
        });

        return vTextButtonField;
    }

    /**
     * Has no effect before onCreateView has inflated the row.
     */
    public void setVisibility(int Visibility) {
        if (vTextButtonField != null)
            vTextButtonField.setVisibility(Visibility);
    }

    private void SendOnClick() {
        if (mListener != null)
            mListener.onClick();
    }
}
