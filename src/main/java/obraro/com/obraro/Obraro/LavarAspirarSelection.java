/*
 * Screen that offers two service choices, lavar and aspirar. Each choice opens LavarAspirar with a
 * matching boolean. The action bar is set to a back button and selection title on every resume and
 * restored to the menu title when the screen is destroyed. Screen tracking is reported once per
 * view creation.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obraro.com.obraro.R;

public class LavarAspirarSelection extends MainFragment {

    private TextView lavarButton;
    private TextView aspirarButton;

    public static LavarAspirarSelection newInstance() {
        LavarAspirarSelection screen = new LavarAspirarSelection();
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lavar_aspirar_selection, container, false);

        // The root view takes every click that is not on a button, so taps do not reach views
        // layered behind this screen.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
         //Clicks will be ignored
            }});

        lavarButton = (TextView) v.findViewById(R.id.lavarButton);
        aspirarButton = (TextView) v.findViewById(R.id.aspirarButton);

        // One bold typeface loaded from assets is shared by both buttons.
        Typeface oTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        lavarButton.setTypeface(oTypeFace);
        aspirarButton.setTypeface(oTypeFace);

        lavarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLavarAspirarScreen(true);
            }
        });

        aspirarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLavarAspirarScreen(false);
            }
        });

        ObraroAplication.trackScreen("LavarAspirarSelection", getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the title is set again after returning from LavarAspirar.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.seleccionarServicio), PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the action bar to the menu title with no button type (0), undoing what onResume
        // set.
        mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
    }

    /**
     * true opens the washing variant and false the vacuuming variant. The transaction itself goes
     * through mListener.
     */
    private void showLavarAspirarScreen(boolean lavar){
        LavarAspirar newFragment = LavarAspirar.newInstance(lavar);
        mListener.TransaccioFragment(newFragment);
    }


}
