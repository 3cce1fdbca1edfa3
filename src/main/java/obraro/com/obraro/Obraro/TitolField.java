/*
 * Builds a list header fragment from three arguments read in onCreate. The add image forwards its
 * taps to a listener set through setCustomEventListener. That listener lives in a plain field, not
 * in the bundle, so the owner sets it after creating the fragment, and taps before then do
 * nothing.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

/**
 * Header of a list: an icon, the title and an add image that fires
 * TitolFieldCustomEvent.onClickAddItem.
 */
public class TitolField extends Fragment {
    private String sTitle;
    private int iIcon;
    private boolean bLineTop;
    /**
     * Null until setCustomEventListener is called; while it is null, taps on the add image are
     * ignored.
     */
    private TitolFieldCustomEvent mListener;

    /**
     * Can be called before or after the view exists, because the click handler reads the field at
     * the moment of each tap.
     */
    public void setCustomEventListener(TitolFieldCustomEvent listener) {
        this.mListener = listener;
    }

    /**
     * Bundle keys: "1" title, "2" icon drawable, "3" whether a line is drawn above the header.
     */
    public static TitolField newInstance(String sTitle, int iIcon, boolean bLineTop) {
        TitolField fragment = new TitolField();
        Bundle args = new Bundle();
        args.putString("1", sTitle);
        args.putInt("2", iIcon);
        args.putBoolean("3", bLineTop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sTitle = getArguments().getString("1");
            // getInt gives 0 and getBoolean gives false when a key is missing.
            iIcon = getArguments().getInt("2");
            bLineTop = getArguments().getBoolean("3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.title_field, container, false);
        TextView header = (TextView) view.findViewById(R.id.header);
        header.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf"));
        header.setText(sTitle);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(iIcon);
        // GONE also removes the line's space, so the header moves up when no line is asked for.
        view.findViewById(R.id.line_top).setVisibility(bLineTop ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.image_anadir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each tap, so a listener set later still gets the taps that follow.
                if (mListener != null)
                    mListener.onClickAddItem();
            }
        });
        return view;
    }
}
