/*
 * Fragment screen where one professional refuel entry is set up: a ticket count kept between 1 and
 * 10, a gas station picked from a dialog, a fuel chosen by tapping dimmed icons, and a preset
 * amount. newInstance hands in the parent RepostarProfesional, the Refueling being edited and the
 * current values, and the view listeners then share that state through fields. The station decides
 * which optional fuel icons appear, and a station change can clear an optional fuel already
 * chosen. Confirming writes fuel and station into the Refueling and passes it with amount and
 * tickets to the parent's LoadRefueling unless amount times tickets exceeds the maximum. Deleting
 * passes back a cleared entry.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle.FuelType;

import java.util.Timer;
import java.util.TimerTask;

public class RepostajeProfesionalSeleccionarRecarga extends ARepostar {
    //region VAR GLOBALS
    private RepostarProfesional rprofesional;
    /**
     * Edited in place by the add and delete buttons and then handed to rprofesional.LoadRefueling.
     */
    private Refueling refueling;

    /**
     * Fuel icons are dimmed with alpha 130 and the selected one is shown with alpha 255.
     */
    private ImageView img_diesel, img_sin_plomo_95;

    /**
     * Optional fuel icons, visible only when the selected station reports the matching product;
     * their taps are ignored while they are hidden.
     */
    private ImageView img_excelence_plus, img_sin_plomo_98, img_gasolina_plus;

    private LinearLayout mas_opciones;
    private TextView buttonMasOpciones;

    private Button butonRecargaMore;
    private Button butonRecargaLess;

    /**
     * Inclusive bounds that the plus and minus buttons keep iNumTickets within.
     */
    public static final int iMinTicket = 1;
    public static final int iMaxTicket = 10;

    /**
     * Static, so the value that newInstance writes through an instance is shared by every
     * instance, and the latest newInstance call sets the limit for all of them.
     */
    private static int importeMaximo;

    private TextView txtNumTickets;
    /**
     * Tickets requested; the add button checks importe multiplied by this count against
     * importeMaximo.
     */
    private int iNumTickets;

    private String titolActionBar;

    /**
     * Target pixel height of the options panel, taken from a dimension resource; the expand
     * animation grows the panel until it reaches this.
     */
    private int iHeightMasOpciones;
    //endregion

    //region Contructor
    public RepostajeProfesionalSeleccionarRecarga() {
        // Defaults: no fuel, amount 0 and one ticket, which is the same amount and ticket count
        // that the delete button sends back.
        fuel = FuelType.Ninguno;
        importe = 0;
        iNumTickets = 1;
    }

    /**
     * Fields are assigned directly on the new instance; importeMaximo is written to the shared
     * static.
     */
    public static RepostajeProfesionalSeleccionarRecarga newInstance(RepostarProfesional rprofesional, Refueling refueling, int importe, FuelType fuel, GasStation selectedGasStation, String titolActionBar, int importeMaximo, int iNumTickets) {
        RepostajeProfesionalSeleccionarRecarga recarga = new RepostajeProfesionalSeleccionarRecarga();
        recarga.refueling = refueling;
        recarga.rprofesional = rprofesional;
        recarga.importe = importe;
        recarga.fuel = fuel;
        recarga.selectedGasStation = selectedGasStation;
        recarga.titolActionBar = titolActionBar;
        recarga.importeMaximo = importeMaximo;
        recarga.iNumTickets = iNumTickets;
        return recarga;
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void RealizarPago(CreditCard selectedCard) {

    }

    @Override
    public void PagamentConfirmat(boolean pagoSolicitado, Refueling refueling) {

    }

    /**
     * Hiding the button first means the panel can be expanded only once per view.
     */
    private void MasOpciones() {
        buttonMasOpciones.setVisibility(View.GONE);
        mas_opciones.setVisibility(View.VISIBLE);
        TranslacioMasOpciones();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The optional region markers further down are named after the fuel icons, but the click
        // mappings below follow the code and not the names.
        View rootView = inflater.inflate(R.layout.repostaje_profesional_seleccionar_recarga, container, false);

        // Setting a listener makes the root clickable, so taps on its empty areas are consumed
        // here and do not reach views behind the fragment.
        rootView.setOnClickListener(new View.OnClickListener() {

            //region Capturar Click
            @Override
            public void onClick(View view) {
            }
            //endregion

        });
        txtNumTickets = (TextView) rootView.findViewById(R.id.txtNumTickets);
        txtNumTickets.setText("" + iNumTickets);

        butonRecargaMore = (Button) rootView.findViewById(R.id.butonRecargaMore);
        butonRecargaLess = (Button) rootView.findViewById(R.id.butonRecargaLess);

        butonRecargaMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at the top: at 10 tickets a tap leaves 10, and the label is rewritten
                // either way.
                if (iNumTickets < RepostajeProfesionalSeleccionarRecarga.iMaxTicket) {
                    iNumTickets++;
                }
                txtNumTickets.setText("" + iNumTickets);
            }
        });

        butonRecargaLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at the bottom: at 1 ticket a tap leaves 1.
                if (iNumTickets > iMinTicket) {
                    iNumTickets--;
                }
                txtNumTickets.setText("" + iNumTickets);
            }
        });
        //region Mas Opciones
        mas_opciones = (LinearLayout) rootView.findViewById(R.id.mas_opciones);

        // The cast requires the panel's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams mas_opciones_LayoutParams = (LinearLayout.LayoutParams) mas_opciones.getLayoutParams();

        // The dimension is in pixels and is rounded, so a value of 199.6 becomes 200.
        iHeightMasOpciones = Math.round(this.getResources().getDimension(R.dimen.item_mas_opciones_height));

        mas_opciones.setVisibility(View.GONE);

        // The panel starts at height 0 so that TranslacioMasOpciones can grow it from zero.
        mas_opciones_LayoutParams.height = 0;

        mas_opciones.setLayoutParams(mas_opciones_LayoutParams);

        //region Accelerar Operacio

        buttonMasOpciones = (TextView) rootView.findViewById(R.id.buttonMasOpciones);
        buttonMasOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MasOpciones();
            }
        });
        // && binds tighter than ||, so the panel opens at once when a real fuel is set or when any
        // station is set, even with fuel null.
        if (fuel != null && !fuel.equals(FuelType.Ninguno) || selectedGasStation != null) {
            MasOpciones();
        }
        //endregion

        //region Gasolinera
        View gasolinera = rootView.findViewById(R.id.gasolinera);
        TextView title_item_gasolinera = (TextView) gasolinera.findViewById(R.id.label);
        inputGasolinera = (TextView) gasolinera.findViewById(R.id.input);

        title_item_gasolinera.setText(getString(R.string.gasolinera));

        // The station name is shown when one is already chosen, otherwise the prompt string.
        if (selectedGasStation != null) {
            inputGasolinera.setText(selectedGasStation.name);
        } else {
            inputGasolinera.setText(getString(R.string.seleccionGasolinera));
        }

        // Captured so the listener below can pass the fragment itself, because this inside the
        // anonymous class is the listener.
        RepostajeProfesionalSeleccionarRecarga me = this;

        inputGasolinera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any dialog already tagged "dialog" is removed in the same transaction, so only
                // one picker is shown.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                SeleccionaGasolineraDialog.newInstance(me, GetLocation.Lastlocation).show(ft, "dialog");
            }
        });
        //endregion

        //region Sin Plomo 95
        FrameLayout sinPlomo = (FrameLayout) rootView.findViewById(R.id.sinPlomo);
        img_diesel = (ImageView) rootView.findViewById(R.id.img_diesel);
        // Every fuel icon starts dimmed; SelectFuel later raises the chosen one to 255.
        Utils.AplicarTransparenciaImageView(img_diesel, 130);
        //endregion

        //region Diesel
        FrameLayout diesel = (FrameLayout) rootView.findViewById(R.id.diesel);
        img_sin_plomo_95 = (ImageView) rootView.findViewById(R.id.img_sin_plomo_95);
        Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
        //endregion

        //region ExcelencePlus
        FrameLayout excelencePlus = (FrameLayout) rootView.findViewById(R.id.excelencePlus);
        img_excelence_plus = (ImageView) rootView.findViewById(R.id.img_excelence_plus);
        Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
        //endregion

        //region Gasolina 98
        FrameLayout sinPlomo98 = (FrameLayout) rootView.findViewById(R.id.sinPlomo98);
        img_sin_plomo_98 = (ImageView) rootView.findViewById(R.id.img_sin_plomo_98);
        Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
        //endregion

        //region Capturar Seleccion Tipo Combustible
        sinPlomo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sinPlomo frame selects SinPlomo, which in SelectFuel highlights
                // img_sin_plomo_95.
                SelectFuel(FuelType.SinPlomo);
            }
        });

        diesel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The diesel frame selects FuelType.Excellence, which in SelectFuel highlights
                // img_diesel.
                SelectFuel(FuelType.Excellence);
            }
        });

        excelencePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only while the icon is visible, meaning the station offers this
                // product.
                if (img_excelence_plus.getVisibility() == View.VISIBLE)
                    SelectFuel(FuelType.DieselExcelencePlus);
            }
        });

        sinPlomo98.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_sin_plomo_98.getVisibility() == View.VISIBLE)
                    SelectFuel(FuelType.Gasolina98);
            }
        });
        //endregion

        //region GasolinaPlus
        FrameLayout gasolinaPlus = (FrameLayout) rootView.findViewById(R.id.gasolinaPlus);
        img_gasolina_plus = (ImageView) rootView.findViewById(R.id.img_gasolina_plus);
        Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
        //endregion

        //region GasolinaPlus OnClick
        gasolinaPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img_gasolina_plus.getVisibility() == View.VISIBLE)
                    SelectFuel(FuelType.GasolinaPlus);
            }
        });
        //endregion

        if (fuel != null && !fuel.equals(FuelType.Ninguno)) {
            // A fuel passed to newInstance is highlighted again, whatever the station offers;
            // insertFuelSelectionIcons(false) below keeps it.
            SelectFuel(fuel);
        }
        //endregion

        //region Inicialitza botons de importe
        InicialitzaImportButton(rootView, R.id.button11, 20, importe);
        InicialitzaImportButton(rootView, R.id.button12, 40, importe);
        InicialitzaImportButton(rootView, R.id.button13, 50, importe);
        InicialitzaImportButton(rootView, R.id.button21, 60, importe);
        InicialitzaImportButton(rootView, R.id.button22, 80, importe);
        InicialitzaImportButton(rootView, R.id.button23, 100, importe);
        InicialitzaImportButton(rootView, R.id.button31, 120, importe);
        InicialitzaImportButton(rootView, R.id.button32, 150, importe);
        InicialitzaImportButton(rootView, R.id.button33, 200, importe);
        InicialitzaImportButton(rootView, R.id.button41, 300, importe);
        InicialitzaImportButton(rootView, R.id.button42, 400, importe);
        InicialitzaImportButton(rootView, R.id.button43, 500, importe);
        //endregion

        TextView btnDelete = (TextView) rootView.findViewById(R.id.btnDelete);
        TextView btnAdd = (TextView) rootView.findViewById(R.id.btnAdd);


        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ninguno is not null, so it is copied as well; only a null fuel leaves the
                // earlier combustible in place.
                if (fuel != null) {
                    //region Controlar Botons de Combustible
                    refueling.combustible = fuel;
                    //endregion
                }
                if (selectedGasStation != null) {
                    // The station id is stored as a string through concatenation with an empty
                    // string.
                    refueling.estacion = "" + selectedGasStation.idStation;
                }

                // Example: importe 100 with 4 tickets is 400, and with importeMaximo 300 the error
                // dialog is shown and the screen stays open; 60 with 5 tickets is 300, which
                // passes.
                if (importe * iNumTickets > importeMaximo) {
                    Utils.mostrarOneButton(RepostajeProfesionalSeleccionarRecarga.this.getActivity(), getString(R.string.error), getString(R.string.asignarVehiculoMaxImporte));
                } else {
                    rprofesional.LoadRefueling(refueling, importe, iNumTickets);
                    // Reached only on the success path, after the parent has received the data.
                    DesencuarFragment(false);
                }

            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields are cleared before amount 0 and one ticket are sent, the same values
                // the constructor starts with.
                refueling.combustible = null;
                refueling.estacion = null;
                rprofesional.LoadRefueling(refueling, 0, 1);
                DesencuarFragment(false);
            }
        });
        // Registers this fragment in the inherited delegate field.
        repostarProfesionalDelegate = this;

        // This must run after every fuel ImageView has been looked up. The vehicle's fuel chosen
        // just above stays: only a station change clears it.
        insertFuelSelectionIcons(false);
        return rootView;
    }

    //region accions delegades
    public void gasStationSelected() {
        // Passing true lets a station change clear an optional fuel that the new station may not
        // offer.
        insertFuelSelectionIcons(true);
    }
    //endregion

    private void insertFuelSelectionIcons(boolean stationChanged) {
        //region Controla Botons Combustibles
        img_excelence_plus.setVisibility(View.GONE);
        // The three optional icons are hidden and the diesel drawable reset first, so with no
        // station none of them can be tapped; a station then shows again only those products it
        // reports.
        img_sin_plomo_98.setVisibility(View.GONE);  // 4
        img_gasolina_plus.setVisibility(View.GONE);
        img_diesel.setImageDrawable(this.getResources().getDrawable(R.drawable.diesel_no_plus_button));

        if (selectedGasStation != null) {
            // When the station changes, an earlier choice of an optional fuel (ExcelencePlus, 98,
            // Plus) is cleared and every icon is dimmed. Only the products this station reports
            // are then shown again.
            if (stationChanged && (fuel == FuelType.DieselExcelencePlus || fuel == FuelType.Gasolina98 || fuel == FuelType.GasolinaPlus)) {
                // SinPlomo or Excellence stays selected and highlighted after a station change;
                // only the three optional fuels are cleared.
                fuel = FuelType.Ninguno;
                Utils.AplicarTransparenciaImageView(img_diesel, 130);
                Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
                Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
                Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
                Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            }

            // Each productoReal value above 0 reveals one icon, so productoReal3 = 0,
            // productoReal4 = 2 and productoReal8 = 0 show only the 98 icon.
            if (selectedGasStation.productoReal3 > 0) {
                //Si es Premiun mostrar el DIESEL NORMAL I EL PREMIUN
                img_diesel.setImageDrawable(this.getResources().getDrawable(R.drawable.diesel_no_plus_button));
                img_excelence_plus.setVisibility(View.VISIBLE); // 3

            }
            if (selectedGasStation.productoReal4 > 0) {
                img_sin_plomo_98.setVisibility(View.VISIBLE);  // 4
            }
            if (selectedGasStation.productoReal8 > 0) {
                img_gasolina_plus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selecciona el combustible
     */
    private void SelectFuel(FuelType selectedFuel) {
        //region selecionar Combustible trasparente o no
        if (selectedFuel.equals(FuelType.SinPlomo)) {
            // Each branch sets the chosen icon to 255 and the other four to 130, then records the
            // fuel; a value outside these five, such as Ninguno, changes nothing. selectedFuel
            // must be non-null, since equals is called on it.
            Utils.AplicarTransparenciaImageView(img_diesel, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 255);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            fuel = FuelType.SinPlomo;
        } else if (selectedFuel.equals(FuelType.Excellence)) {
            Utils.AplicarTransparenciaImageView(img_diesel, 255);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            fuel = FuelType.Excellence;
        } else if (selectedFuel.equals(FuelType.DieselExcelencePlus)) {
            Utils.AplicarTransparenciaImageView(img_diesel, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 255);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            fuel = FuelType.DieselExcelencePlus;
        } else if (selectedFuel.equals(FuelType.Gasolina98)) {
            Utils.AplicarTransparenciaImageView(img_diesel, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 255);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 130);
            fuel = FuelType.Gasolina98;
        }
        //endregion
        //region GasolinaPLus transparente o no
        if (selectedFuel.equals(FuelType.GasolinaPlus)) {
            // A separate if, but the five constants are distinct, so at most one branch runs per
            // call.
            Utils.AplicarTransparenciaImageView(img_diesel, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 130);
            Utils.AplicarTransparenciaImageView(img_excelence_plus, 130);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 130);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 255);
            fuel = FuelType.GasolinaPlus;
        }
        //endregion
    }

    private void TranslacioMasOpciones() {

        LinearLayout.LayoutParams mas_opciones_LayoutParams = (LinearLayout.LayoutParams) mas_opciones.getLayoutParams();

        // The animation starts only while the panel is below its target, so a call on a fully open
        // panel does nothing.
        if (iHeightMasOpciones > mas_opciones_LayoutParams.height) {
            // java.util.Timer runs its task on a background thread, so each step is posted to the
            // UI thread through runOnUiThread before the layout is touched.
            final Timer t = new Timer();
            //creating timer task, timer
            final Context _cont = this.getActivity();
            t.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    ((Activity) _cont).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams mas_opciones_LayoutParams = (LinearLayout.LayoutParams) mas_opciones.getLayoutParams();
                            // The panel grows by 5 px every 10 ms: a 200 px target needs 40 steps,
                            // about 400 ms, and a 203 px target stops at 205, the first step at or
                            // above it.
                            mas_opciones_LayoutParams.height += 5;
                            mas_opciones.setLayoutParams(mas_opciones_LayoutParams);
                            // The timer cancels itself from inside its own task once the target is
                            // reached.
                            if (mas_opciones_LayoutParams.height >= iHeightMasOpciones) {
                                //Deencuar TimerTask
                                t.cancel();
                            }

                            // This code will always run on the UI thread, therefore is safe to modify UI elements.
                        }
                    });
                }
            }, 0, 10);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is shown, the action bar shows the back icon with the title passed to
        // newInstance.
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON, titolActionBar, PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy, the action bar goes back to the professional refuel title and menu.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.repostarProfesionalMenu), PMenu.REPOSTAJE_PROFESIONAL);
    }
}
