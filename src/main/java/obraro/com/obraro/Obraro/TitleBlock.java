/*
 * Fragment that shows one title string in an asset typeface. The title travels in the arguments
 * bundle, so it is kept when the fragment is re-created; it is read in onCreate and set in
 * onCreateView.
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
 * Fragment that shows the title of a block of fields.
 */
public class TitleBlock extends Fragment {
    /**
     * Stays null when no arguments were set; TextView then shows empty text.
     */
    private String sTitle;

    /**
     * The title is stored in the arguments bundle under key "1".
     */
    public static TitleBlock newInstance(String sTitle) {
        TitleBlock fragment = new TitleBlock();
        Bundle args = new Bundle();
        args.putString("1", sTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only if the fragment was built without newInstance.
        if (getArguments() != null) {
            sTitle = getArguments().getString("1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.title_block, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        // The typeface is loaded from the assets again on each view creation.
        title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf"));
        title.setText(sTitle);
        return view;
    }
}
