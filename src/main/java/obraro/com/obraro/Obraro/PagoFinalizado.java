/*
 * Shows a closing screen whose instruction text ends with the lowercased name of either the wash
 * or the vacuum service, picked by the flag given to newInstance. Its one button hands control
 * back to the host through DesencuarFragment(false). onResume sets the host's action bar for this
 * screen, and onDestroy sets it again with the menu title as the screen goes away.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obraro.com.obraro.R;

public class PagoFinalizado extends MainFragment {

    /**
     * The flag lives in a plain field and is only read in onCreateView, where it chooses between
     * the wash and vacuum service strings.
     */
    public static PagoFinalizado newInstance(boolean isLavado) {
        PagoFinalizado fragment = new PagoFinalizado();
        fragment.isLavado = isLavado;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    private boolean isLavado;
    private TextView lavarAspirarTitulo, lavarAspirarInstrucciones, finalizarButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pago_finalizado, container, false);
        // An empty click listener makes the root view clickable, so it consumes taps instead of
        // letting them reach views stacked beneath this fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        lavarAspirarTitulo = (TextView) rootView.findViewById(R.id.lavarAspirarTitulo);
        Typeface customFont3 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        lavarAspirarTitulo.setTypeface(customFont3);

        lavarAspirarInstrucciones = (TextView) rootView.findViewById(R.id.lavarAspirarInstrucciones);
        Typeface customFont2 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
        lavarAspirarInstrucciones.setTypeface(customFont2);
        // Example: with isLavado true the text is the instructions string, one space, then the
        // wash service string in lowercase; with false the vacuum string is used instead.
        String tipoDeServicio = getString((isLavado ? R.string.servicioLavado : R.string.servicioAspirado)).toLowerCase();
        lavarAspirarInstrucciones.setText(getString(R.string.instruccionesLavadoAspirado) + " " + tipoDeServicio);

        finalizarButton = (TextView) rootView.findViewById(R.id.finalizarButton);
        Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
        finalizarButton.setTypeface(customFont);

        finalizarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainScreen();
            }
        });

        ObraroAplication.trackScreen("PagoFinalizado", getActivity());

        return rootView;
    }

    /**
     * Leaving this screen is delegated entirely to the host listener inherited from MainFragment.
     */
    private void goToMainScreen() {
        mListener.DesencuarFragment(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the bar settings are reapplied each time the screen comes
        // back to the foreground, not only the first time.
        mListener.Custom_ActionBar(-1, "", PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bar is set to index 0 with the menu title, replacing the settings applied in
        // onResume once this screen is destroyed.
        mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
    }
}
