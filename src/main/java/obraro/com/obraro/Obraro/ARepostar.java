/*
 * Base fragment for the refuelling screens: it holds the chosen gas station, the fuel, the amount
 * in `importe` and a set of amount buttons that act as a single-choice group. `LoadGasStattion`
 * stores a station, shows its name and tells each screen delegate that is set. Buttons registered
 * through `InicialitzaImportButton` carry their amount as a tag and route clicks to
 * `buttonImportSelect`, which updates `importe` and the highlighting. Subclasses supply the
 * payment step and its confirmation.
 */
package obraro.com.obraro.Obraro;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;

public abstract class ARepostar extends MainFragment {
    protected TextView inputGasolinera;
    protected ArrayList<Button> buttonsImport;
    protected Repostar repostarDelegate;
    protected LavarAspirar delegate;
    protected RepostajeProfesionalSeleccionarRecarga repostarProfesionalDelegate;
    protected HistorialCompletarRefueling completarTickedDelegate;
    protected GasStation selectedGasStation;
    protected Vehicle.FuelType fuel;
    protected int importe;
    protected boolean isSelectingPista;

    /**
     * A null station is ignored, so the previous selection and text stay. `inputGasolinera` must
     * already be bound by the subclass. Every non-null delegate is notified after the name is
     * shown.
     */
    public void LoadGasStattion(GasStation g) {
        if (g != null) {
            selectedGasStation = g;
            inputGasolinera.setText(g.name);

            if (repostarDelegate != null)
                repostarDelegate.gasStationSelected();

            if (repostarProfesionalDelegate != null)
                repostarProfesionalDelegate.gasStationSelected();

            if (completarTickedDelegate != null)
                completarTickedDelegate.gasStationSelected();
        }
    }



    protected Button InicialitzaImportButton(View view, int viewID, int amount, int selected) {
        Button button = (Button) view.findViewById(viewID);
        return InicialitzaImportButton(button, amount, selected);
    }

    /**
     * The tag stores `amount` as an `Integer` that `buttonImportSelect` casts back. With
     * `selected` 20, the 20 button is highlighted and the 50 button gets the separator look. With
     * `selected` 0, the background is left as the layout set it.
     */
    protected  Button InicialitzaImportButton(Button button,int amount, int selected) {
        button.setTag(amount);

        // The list is created on first use, so buttons from several calls gather into one group.
        if (this.buttonsImport == null)
            this.buttonsImport = new ArrayList<Button>();

        this.buttonsImport.add(button);

        if (amount == selected) {
            Utils.mySetBackgroundDrawable(button, Utils.getDrawable(getResources(), R.drawable.shape_fill_menu_font_button_color));
        } else if (selected != 0)
            Utils.mySetBackgroundDrawable(button, Utils.getDrawable(getResources(), R.drawable.shape_fill_separador_color));


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                buttonImportSelect(b);
            }
        });

        return button;
    }

    abstract protected void RealizarPago(CreditCard card);

    /**
     * Takes the amount from the clicked button's tag, resets every enabled button to the separator
     * look, then highlights the clicked one.
     */
    protected void buttonImportSelect(Button b) {
        importe = (Integer) b.getTag();

        for (Button button : buttonsImport) {
            if (button.isEnabled()) {
                Utils.mySetBackgroundDrawable(button, Utils.getDrawable(getResources(), R.drawable.shape_fill_separador_color));
            }
        }

        Utils.mySetBackgroundDrawable(b, Utils.getDrawable(getResources(), R.drawable.shape_fill_menu_font_button_color));

        // In track-selection mode with a delegate, the tag is forwarded as the selected track
        // instead of an amount. `importe` is reset to 0 and the button loses its highlight.
        if (isSelectingPista) {
            if (delegate != null) {
                importe = 0;
                delegate.pistaSelected((Integer) b.getTag());
                Utils.mySetBackgroundDrawable(b, Utils.getDrawable(getResources(), R.drawable.shape_fill_separador_color));
            }
        }
    }

    abstract protected void PagamentConfirmat(boolean completed, Refueling refueling);
}
