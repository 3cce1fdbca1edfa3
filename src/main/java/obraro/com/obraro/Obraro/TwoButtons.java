/*
 * Fragment with two text buttons labelled from its arguments. The labels are stored in the bundle
 * under "1" and "2", read in onCreate and shown upper-cased. Taps on either button go to a
 * listener held in a plain field and set with setCustomEventListener.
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

/**
 * Fragment with two upper-cased buttons side by side; clicks go to the registered
 * TwoButtonsCustomEvent.
 */
public class TwoButtons extends Fragment {
    private String sTextLeft, sTextRight;
    /**
     * Not kept in the bundle, so it must be set again whenever the fragment is re-created; while
     * it is null, taps are ignored.
     */
    private TwoButtonsCustomEvent mListener;

    /**
     * The click handlers read this field on each tap, so setting it after the view is built still
     * works.
     */
    public void setCustomEventListener(TwoButtonsCustomEvent listener) {
        this.mListener = listener;
    }

    /**
     * Bundle keys: "1" left label, "2" right label.
     */
    public static TwoButtons newInstance(String sLeft, String sRight) {
        TwoButtons fragment = new TwoButtons();
        Bundle args = new Bundle();
        args.putString("1", sLeft);
        args.putString("2", sRight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both labels stay null.
        if (getArguments() != null) {
            sTextLeft = getArguments().getString("1");
            sTextRight = getArguments().getString("2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.two_buttons, container, false);
        // One typeface is loaded and shared by both buttons.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        TextView left = (TextView) view.findViewById(R.id.button_left);
        TextView right = (TextView) view.findViewById(R.id.button_right);
        left.setTypeface(typeface);
        right.setTypeface(typeface);
        // Both labels must be non-null, since toUpperCase is called on them. It uses the default
        // locale, so letters such as i can change differently with the device language.
        left.setText(sTextLeft.toUpperCase());
        right.setText(sTextRight.toUpperCase());
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left and right map one to one onto onClickButtonLeft and onClickButtonRight.
                if (mListener != null)
                    mListener.onClickButtonLeft();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onClickButtonRight();
            }
        });
        return view;
    }
}
