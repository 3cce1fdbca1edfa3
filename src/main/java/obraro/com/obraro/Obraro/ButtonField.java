/*
 * Shows one tappable text button whose label comes from the arguments Bundle, upper-cased and
 * drawn in an asset font, and passes each tap on to a listener set by the host. newInstance stores
 * the label under key "1", onCreate reads it back, and onCreateView builds the view; setVisibility
 * has an effect only once that view exists.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class ButtonField extends Fragment {
    private String sText;
    private ButtonFieldCustomEvent mListener;
    private View vButtonField;

    /**
     * The listener is kept only in this field; taps made before it is set are ignored by the null
     * check in onClick.
     */
    public void setCustomEventListener(ButtonFieldCustomEvent listener){
        this.mListener =listener;
    }

    public static ButtonField newInstance(String sButton) {
        ButtonField fragment = new ButtonField();
        Bundle args = new Bundle();
        args.putString("1", sButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sText = getArguments().getString("1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vButtonField = inflater.inflate(R.layout.button_field, container, false);
        TextView button = (TextView) vButtonField.findViewById(R.id.button);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        button.setTypeface(typeface);
        sText = sText.toUpperCase();
        button.setText(sText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null)
                    mListener.onClickButton();

            }
        });
        return vButtonField;
    }

    /**
     * Does nothing when called before onCreateView has inflated the view, since vButtonField is
     * still null then.
     */
    public void setVisibility(int Visible){
        if(vButtonField !=null) vButtonField.setVisibility(Visible);
    }


}
