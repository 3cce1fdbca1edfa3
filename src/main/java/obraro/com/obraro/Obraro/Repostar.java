/*
 * Drives the refuelling purchase screen, where the user picks a gas station, a fuel type, an
 * amount and optionally a promotion, and then pays. onCreateView wires every selector and
 * preselects station, amount and fuel from an incoming promotion or the last known location. It
 * also starts background loads of promotions, unused tickets and, when the user has none, credit
 * cards. Choices build up in shared fields (fuel, importe, selectedGasStation, promotion,
 * codiPromocion) that validarDatosPago checks in order before building the Refueling r, which then
 * passes through card selection, the ConfirmarPago dialog and PaymentTask. The AsyncTask
 * subclasses raise their dialogs only while IsVisible is true, and a payment result that arrives
 * while the screen is paused is replayed in onResume.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Promotion;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Repostar extends ARepostar implements IOnFocusListenable, CustomDialog.IGestioPagament, PromocionesAdapter.PromocionesAdapterEvent
{
    /**
     * Table of amount buttons; GetMoreAmounts appends extra rows to it.
     */
    private TableLayout tabla_valores;
    /**
     * Panel that replaces the fuel selector once the fade in TransparenciaSeleccion reaches zero
     * alpha.
     */
    private LinearLayout combustible_seleccionado;
    /**
     * Grid of fuel buttons; insertFuelSelectionIcons removes and re-adds the optional fuel frames
     * here.
     */
    private GridLayout botones_combustible;
    private LinearLayout seleccion_combustible;
    private TextView txt_selecciona_tipo_combustible;

    /**
     * Selector icons. Their alpha is faded to 0 when a fuel is chosen and restored to 255 when a
     * station is (re)loaded.
     */
    private ImageView img_diesel;
    private ImageView img_exelence_plus;
    private ImageView img_sin_plomo_95;
    private ImageView img_sin_plomo_98;
    private ImageView img_gasolina_plus;
    private View line_bottom;

    private Activity activity;

    /**
     * Result icons in the selected-fuel panel. SelectFuel leaves only the one matching the chosen
     * fuel visible.
     */
    private ImageView img_dieselRes;
    private ImageView img_sin_plomo_95Res;
    private ImageView img_exelence_plusRes;
    private ImageView img_sin_plomo_98Res;
    private ImageView img_gasolina_plus_Res;

    /**
     * Promotion currently applied. It is set by newInstance, by the adapter click or by a
     * validated code, and cleared when no code is present.
     */
    private Promotion promotion;
    private PromocionesAdapter promocionesAdapter;
    /**
     * Progress dialog shared by ValidarPromocionTask and PaymentTask; each task dismisses it when
     * it finishes.
     */
    private ProgressDialog pd = null;
    /**
     * PaymentTask whose result arrived while the fragment was not visible; onResume replays it
     * once and clears the field.
     */
    private PaymentTask tascaPendent;

    /**
     * Refueling built by calcularDatosPromocion. validarDatosPago and RealizarPago read it, so it
     * must be rebuilt before each payment attempt.
     */
    private Refueling r;
    private Button btnMesValors;

    /**
     * codiPromocion is the empty string when no promotion code is active; gasStationAlert holds
     * the message for the GPS station notice.
     */
    private String codiPromocion, gasStationAlert;
    /**
     * bMoreAmountsDone becomes true on the first GetMoreAmounts call. After that the 80 button
     * selects its amount instead of building the extra rows again.
     */
    private boolean IsVisible = false, bMoreAmountsDone = false;
    /**
     * showGasStationAlert is 0 when there is no notice, 1 while a notice waits to be shown, and 2
     * once it has been dismissed or suppressed.
     */
    private int showGasStationAlert, showTicketNotUSer;
    private Typeface type2;
    /**
     * Id of the container into which the promotions adapter fragment is added.
     */
    private int iDinamicID = 0;
    /**
     * Frames for the fuels that only some stations sell. They are hidden and detached until
     * insertFuelSelectionIcons finds the station offers them.
     */
    private FrameLayout excelencePlusLayout;
    private FrameLayout gasolina98Layout;
    private FrameLayout gasolinaPlusLayout;

    /**
     * Creamos un repostaje por defecto, sin importe y sin combustible.
     */
    public Repostar()
    {
        // Ninguno together with an amount of 0 is what validarDatosPago rejects as "nothing chosen
        // yet".
        fuel = Vehicle.FuelType.Ninguno;
        importe = 0;
    }

    /**
     * Creamos un repostaje, sin datos, ni promociones aplicadas.
     */
    public static Repostar newInstance()
    {
        Repostar myFragment = new Repostar();
        // No promotion, so onCreateView skips the amount and fuel preselection.
        myFragment.promotion = null;

        return myFragment;
    }

    /**
     * Creamos un repostaje, con una promoción aplicada.
     */
    public static Repostar newInstance(Promotion promotion)
    {
        Repostar myFragment = new Repostar();
        // The promotion drives preselection of the station, the smallest fitting amount and the
        // fuel in onCreateView.
        myFragment.promotion = promotion;

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.repostar, container, false);

        Button button11, button12, button13, button21, button22, button23, button31, button32;

        // Consuma el evento para que no notificquen los grandparents
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });

        // Reset each time the view is created so alert state and codes from a previous view do not
        // carry over.
        codiPromocion = "";
        showTicketNotUSer = 0;
        showGasStationAlert = 0;
        activity = getActivity();
        // Captured so the anonymous click listener can hand this fragment to the station dialog.
        final Repostar me = this;

        // Componemos el bloque de selección de gasolinera.
        View gasolinera = v.findViewById(R.id.gasolinera);
        TextView labelGasolinera = (TextView) gasolinera.findViewById(R.id.label);
        inputGasolinera = (TextView) gasolinera.findViewById(R.id.input);
        labelGasolinera.setText(getString(R.string.gasolinera));

        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
        labelGasolinera.setTypeface(type);

        // A usable station id must be present, non-empty, not the literal "null" and positive
        // before it is looked up.
        if (promotion != null && promotion.estacionId != null && !promotion.estacionId.equals("") && !promotion.estacionId.equals("null") && Integer.parseInt(promotion.estacionId) > 0)
        {
            GasStation se = SingletonObraro.getInstance().getGasStationByID(Integer.parseInt(promotion.estacionId));
            LoadGasStattion(se);
        }
        else
        {
            if (GetLocation.Lastlocation == null)
            {
                // No tenemos localización.
                inputGasolinera.setText(getString(R.string.seleccionGasolinera));
            }
            else
            {
                try
                {
                    // Takes the first entry of the stations ordered by distance, which is the
                    // closest one. An empty list throws here and falls back to the
                    // manual-selection prompt below.
                    GasStation gasStation = SingletonObraro.getInstance().getGasStationOrderByCoordinates(GetLocation.Lastlocation).get(0);
                    LoadGasStattion(gasStation);
                    // Queues the GPS notice. showTicketNotUSer is still 0 at this point, so
                    // checkAlertsToShow shows nothing yet; the notice appears only after the
                    // ticket check resolves to 2 or 3.
                    showGasStationAlert = 1;
                    gasStationAlert = String.format(getString(R.string.seleccionGasolineraGPS), gasStation.name);
                    checkAlertsToShow();
                }
                catch (Exception ex)
                {
                    inputGasolinera.setText(getString(R.string.seleccionGasolinera));
                }
            }
        }
        inputGasolinera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes any earlier fragment tagged "dialog" so repeated taps do not stack
                // several station pickers.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    ft.remove(prev);
                }

                // Passes the last known location, which may be null.
                SeleccionaGasolineraDialog dialog = SeleccionaGasolineraDialog.newInstance(me, GetLocation.Lastlocation);
                dialog.show(ft, "dialog");
            }
        });


        combustible_seleccionado = ((LinearLayout) v.findViewById(R.id.combustible_seleccionado));
        seleccion_combustible = ((LinearLayout) v.findViewById(R.id.seleccion_combustible));
        botones_combustible = ((GridLayout) v.findViewById(R.id.botones_combustible));

        // Hidden until a fuel is chosen and the selector fade completes.
        combustible_seleccionado.setVisibility(View.GONE);

        img_dieselRes = ((ImageView) v.findViewById(R.id.img_dieselRes));
        img_sin_plomo_95Res = ((ImageView) v.findViewById(R.id.img_sin_plomo_95Res));
        img_exelence_plus = ((ImageView) v.findViewById(R.id.img_excelence_plus));

        img_exelence_plusRes = ((ImageView) v.findViewById(R.id.img_excelence_plusRes));
        img_sin_plomo_98 = ((ImageView) v.findViewById(R.id.img_sin_plomo_98));
        img_sin_plomo_98Res = ((ImageView) v.findViewById(R.id.img_sin_plomo_98Res));
        img_gasolina_plus = ((ImageView) v.findViewById(R.id.img_gasolina_plus));
        img_gasolina_plus_Res = ((ImageView) v.findViewById(R.id.img_gasolina_plus_Res));

        // Starts hidden; insertFuelSelectionIcons shows it only when the station's productoReal3
        // is positive.
        excelencePlusLayout = (FrameLayout) v.findViewById(R.id.dieselExcelentePlus);
        excelencePlusLayout.setVisibility(View.GONE);

        excelencePlusLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectFuel(Vehicle.FuelType.DieselExcelencePlus);
            }
        });

        // Shown only when the station's productoReal4 is positive.
        gasolina98Layout = (FrameLayout) v.findViewById(R.id.sinPlomo98);
        gasolina98Layout.setVisibility(View.GONE);
        gasolina98Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectFuel(Vehicle.FuelType.Gasolina98);
            }
        });

        // Shown only when the station's productoReal8 is positive.
        gasolinaPlusLayout = (FrameLayout) v.findViewById(R.id.gasolinaPlus);
        gasolinaPlusLayout.setVisibility(View.GONE);
        gasolinaPlusLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectFuel(Vehicle.FuelType.GasolinaPlus);
            }
        });

        txt_selecciona_tipo_combustible = (TextView) v.findViewById(R.id.txt_selecciona_tipo_combustible);
        txt_selecciona_tipo_combustible.setTypeface(type);

        FrameLayout sinPlomo = (FrameLayout) v.findViewById(R.id.sinPlomo);
        img_diesel = ((ImageView) v.findViewById(R.id.img_diesel));
        FrameLayout diesel = (FrameLayout) v.findViewById(R.id.diesel);
        img_sin_plomo_95 = ((ImageView) v.findViewById(R.id.img_sin_plomo_95));

        sinPlomo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectFuel(Vehicle.FuelType.SinPlomo);
            }
        });
        diesel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The frame with id diesel maps to FuelType.Excellence.
                SelectFuel(Vehicle.FuelType.Excellence);
            }
        });

        tabla_valores = (TableLayout) v.findViewById(R.id.tabla_valores);
        line_bottom = (View) v.findViewById(R.id.line_bottom_promocion);
        // INVISIBLE keeps the line's space in the layout until the promotions load finishes and
        // makes it visible.
        line_bottom.setVisibility(View.INVISIBLE);

        // Recuperamos y guardamos las referencias a los botones de nuestro formulario.
        button11 = InicialitzaImportButton(v, R.id.button11, 5, 0);
        // The buttons carry the fixed amounts 5, 10, 20, 30, 40, 50, 60 and 70; the promotion
        // preselection below relies on this order.
        button12 = InicialitzaImportButton(v, R.id.button12, 10, 0);
        button13 = InicialitzaImportButton(v, R.id.button13, 20, 0);

        button21 = InicialitzaImportButton(v, R.id.button21, 30, 0);
        button22 = InicialitzaImportButton(v, R.id.button22, 40, 0);
        button23 = InicialitzaImportButton(v, R.id.button23, 50, 0);

        button31 = InicialitzaImportButton(v, R.id.button31, 60, 0);
        button32 = InicialitzaImportButton(v, R.id.button32, 70, 0);
        type2 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");

        button11.setTypeface(type2);
        button12.setTypeface(type2);
        button13.setTypeface(type2);

        button21.setTypeface(type2);
        button22.setTypeface(type2);
        button23.setTypeface(type2);

        button31.setTypeface(type2);
        button32.setTypeface(type2);

        // The ninth cell is wired by hand: it is tagged 80 and registered in buttonsImport
        // directly rather than through InicialitzaImportButton.
        btnMesValors = (Button) v.findViewById(R.id.button33);
        btnMesValors.setTag(80);
        buttonsImport.add(btnMesValors);
        btnMesValors.setTypeface(type2);
        btnMesValors.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first tap expands the extra amounts; later taps select 80.
                if (bMoreAmountsDone)
                {
                    buttonImportSelect(btnMesValors);
                }
                else
                {
                    GetMoreAmounts(container, inflater);
                }
            }
        });

        if (promotion != null)
        {
            codiPromocion = promotion.promotionCode;
            // Calcular valor mínimo a repostar en función de la promoción.
            if (promotion.minimumAmount > 0)
            {
                // Picks the smallest fixed amount that covers the promotion minimum. For example,
                // a minimum of 25 fails the 5, 10 and 20 tests and selects button21 (30).
                if (promotion.minimumAmount <= 5)
                {
                    buttonImportSelect(button11);
                }
                else if (promotion.minimumAmount <= 10)
                {
                    buttonImportSelect(button12);
                }
                else if (promotion.minimumAmount <= 20)
                {
                    buttonImportSelect(button13);
                }
                else if (promotion.minimumAmount <= 30)
                {
                    buttonImportSelect(button21);
                }
                else if (promotion.minimumAmount <= 40)
                {
                    buttonImportSelect(button22);
                }
                else if (promotion.minimumAmount <= 50)
                {
                    buttonImportSelect(button23);
                }
                else if (promotion.minimumAmount <= 60)
                {
                    buttonImportSelect(button31);
                }
                else if (promotion.minimumAmount <= 70)
                {
                    buttonImportSelect(button32);
                }
                else
                {
                    // Above 70 the extra rows must exist before one of their buttons can be
                    // selected, so they are built here even without a tap.
                    ArrayList<Button> moreAmmountsButtons = GetMoreAmounts(container, inflater);
                    if (promotion.minimumAmount <= 80)
                    {
                        buttonImportSelect(btnMesValors);
                    }
                    else
                    {
                        // Scans moreAmounts in order and selects the first value at or above the
                        // minimum. counter indexes moreAmmountsButtons because GetMoreAmounts
                        // creates exactly one button per entry in the same order. For example,
                        // with entries "90" and "100" and a minimum of 95, "90" fails, counter
                        // becomes 1 and the 100 button is chosen. If no entry is large enough,
                        // nothing is selected.
                        int counter = 0;
                        boolean imporSeleccionado = false;
                        for (String importe : SingletonObraro.getInstance().moreAmounts)
                        {
                            if (!imporSeleccionado)
                            {
                                int iImport = Integer.parseInt(importe);
                                if (promotion.minimumAmount <= iImport)
                                {
                                    buttonImportSelect(moreAmmountsButtons.get(counter));
                                    imporSeleccionado = true;
                                }
                                counter++;
                            }
                        }
                    }
                }
            }
            // A fuel type value of 0 or less means the promotion does not fix a fuel.
            if (promotion.fuelType != null && promotion.fuelType.getValue() > 0)
            {
                SelectFuel(promotion.fuelType);
            }
        }


        // Configuramos el botón para realizar el pago.
        View realizarPagoLayout = v.findViewById(R.id.realizar_pago);
        // Tapping the payment button only starts validation; the payment itself happens after the
        // confirmation dialog.
        TextView realizarPago = (TextView) realizarPagoLayout.findViewById(R.id.button);
        realizarPago.setTypeface(type2);
        realizarPago.setText(getString(R.string.realizarPagoButton));
        realizarPago.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validarDatosPago();
            }
        });

        // Records a screen view under the name "Repostar".
        ObraroAplication.trackScreen("Repostar", getActivity());

        // Cargamos las promociones disponibles en segundo plano
        new loadPromotionCombo().execute();

        // Comprovamos si el usuario tiene tickets sin usar.
        new getTicketsNotUsed().execute();

        // Guardamos la referencia en esta propia clase.
        repostarDelegate = this;
        // Poblamos el selector de combustible.
        insertFuelSelectionIcons();

        // Id of the layout that receives the promotions adapter in loadPromotionCombo.
        iDinamicID = ((LinearLayout) v.findViewById(R.id.codigo_promocion_layout_new)).getId();

        // When the user is known but has no cards loaded, the cards are fetched in the background
        // so validarDatosPago can find them later. Nothing waits for this fetch.
        if (SingletonObraro.getInstance().userData != null
                && (SingletonObraro.getInstance().userData.creditCards == null || SingletonObraro.getInstance().userData.creditCards.size() == 0)) {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    UserController.getCreditCardsForUser();
                }
            });
        }

        return v;
    }

    /**
     * Rebuilds the fuel options for the current selectedGasStation, resetting any fuel the new
     * station may not sell.
     */
    public void gasStationSelected()
    {
        insertFuelSelectionIcons();
    }

    /**
     * Asks for a manual promotion code. This fragment is registered as the dialog's listener, and
     * the code is stored through acceptPromocio or cleared through cancelPromocio.
     */
    private void preguntarCodiPromocio()
    {
        String missatge = getString(R.string.introducirCodigoInstrucciones);
        String confirmar = getString(R.string.confirmar);
        String cancelar = getString(R.string.cancelar);

        CustomDialog seleccionarTipo = CustomDialog.newInstance(missatge, confirmar, cancelar);
        seleccionarTipo.setICustomDialog(this);
        seleccionarTipo.show(getActivity().getFragmentManager(), "CustomDialog");


    }


    /**
     * Mostramos los dialogos al usuario para que vea la info verdadera.
     */
    private void checkAlertsToShow()
    {
        // Alert state machine. showTicketNotUSer is 0 while the ticket check is pending, 1 when
        // unused tickets were found, 2 once the ticket popup was cancelled, and 3 when there are
        // none. The gas station notice waits for 2 or 3, so it never overlaps the ticket popup.
        if (showTicketNotUSer == 1)
        {
            // Mostramos el alert de los tickets.
            showTicketNotUsedAlert();
        }
        else if (showGasStationAlert == 1 && showTicketNotUSer >= 2)
        {
            // La gasolinera se muestra despues de ocultar el popup de los tickets.
            AlertDialog.Builder dialogo = new AlertDialog.Builder(activity);
            // Dismissing the notice marks it done and re-enters the state machine, which then
            // matches no branch.
            dialogo.setMessage(gasStationAlert);
            dialogo.setCancelable(false);
            dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    showGasStationAlert = 2;
                    checkAlertsToShow();
                }
            });
            // The message view can only be found after the dialog has been shown, so it is centred
            // after show().
            AlertDialog dialog2 = dialogo.show();
            TextView messageText = (TextView) dialog2.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            dialog2.show();
        }
    }

    /**
     * Offers to use a pending ticket. Choosing it opens the history and marks both alerts done, so
     * the station notice is dropped. Cancelling marks only the ticket state and re-enters
     * checkAlertsToShow so a queued station notice can appear.
     */
    private void showTicketNotUsedAlert()
    {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(activity);
        dialogo.setTitle(getString(R.string.repostaje));
        dialogo.setMessage(getString(R.string.repostajePendiente));
        dialogo.setCancelable(false);
        dialogo.setPositiveButton(getString(R.string.utilizarAlert), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Mostramos el historial.
                showTicketNotUSer = 2;
                showGasStationAlert = 2;
                // Opens the history screen through the host listener.
                Historial historialFragment = Historial.newInstance(true);
                mListener.TransaccioFragment(historialFragment);
            }
        });
        dialogo.setNegativeButton(getString(R.string.cancelarAlert), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                showTicketNotUSer = 2;
                checkAlertsToShow();
            }
        });

        AlertDialog dialog2 = dialogo.show();
        TextView messageText = (TextView) dialog2.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog2.show();
    }

    /**
     * Insertamos o eliminamos los menús relacionados con el tipo de combustibles de la gasolinera seleccionada.
     */
    private void insertFuelSelectionIcons()
    {
        // The optional frames are always hidden and detached first, so repeated calls never add a
        // view that already has a parent, which addView would reject.
        excelencePlusLayout.setVisibility(View.GONE);
        gasolina98Layout.setVisibility(View.GONE);
        gasolinaPlusLayout.setVisibility(View.GONE);
        botones_combustible.removeView(excelencePlusLayout);
        botones_combustible.removeView(gasolina98Layout);
        botones_combustible.removeView(gasolinaPlusLayout);


        img_diesel.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus_vertical));
        if (selectedGasStation != null)
        {
            // Restores full opacity, undoing a previous fade, so the selector is usable again for
            // the new station.
            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, 255);
            Utils.AplicarTransparenciaImageView(img_diesel, 255);
            Utils.AplicarTransparenciaImageView(img_exelence_plus, 255);
            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, 255);
            Utils.AplicarTransparenciaImageView(img_gasolina_plus, 255);

            // Clears an optional fuel choice, because the new station may not sell it; the
            // standard fuels are kept.
            if (fuel == Vehicle.FuelType.DieselExcelencePlus || fuel == Vehicle.FuelType.Gasolina98 || fuel == Vehicle.FuelType.GasolinaPlus)
            {
                // El usuario a seleccionado un tipo de combustible que tal vez ya no puede usar, por lo que lo reiniciamos.
                fuel = Vehicle.FuelType.Ninguno;
            }

            seleccion_combustible.setVisibility(View.VISIBLE);
            combustible_seleccionado.setVisibility(View.GONE);

            // Each positive product flag re-attaches one optional fuel frame: productoReal3 for
            // Excelence Plus, productoReal4 for 98 and productoReal8 for Gasolina Plus.
            if (selectedGasStation.productoReal3 > 0)
            {
                img_diesel.setImageDrawable(getResources().getDrawable(R.drawable.diesel_no_plus_vertical));
                excelencePlusLayout.setVisibility(View.VISIBLE);
                botones_combustible.addView(excelencePlusLayout);
            }
            if (selectedGasStation.productoReal4 > 0)
            {
                gasolina98Layout.setVisibility(View.VISIBLE);
                botones_combustible.addView(gasolina98Layout);
            }
            if (selectedGasStation.productoReal8 > 0)
            {
                gasolinaPlusLayout.setVisibility(View.VISIBLE);
                botones_combustible.addView(gasolinaPlusLayout);
            }
            // With no station selected, this block is skipped and only the detaching above takes
            // effect.
            botones_combustible.setColumnCount(2);
        }
    }

    @Override
    public void acceptPromocio(String codigoPromocion)
    {
        // Stores the typed code and passes it to the adapter. calcularDatosPromocion later
        // validates it against the server.
        codiPromocion = codigoPromocion;
        promocionesAdapter.setManualCode(codigoPromocion);
    }

    @Override
    public void cancelPromocio()
    {
        // Clears the code, so calcularDatosPromocion also drops any promotion.
        codiPromocion = "";
        promocionesAdapter.setManualCode("");
    }

    /////////////////////////////////////////////////////////////////////
    // PAGO REPOSTAJE
    /////////////////////////////////////////////////////////////////////
    private void validarDatosPago()
    {
        // Vemos si hemos seleccionado la gasolinera.
        if (selectedGasStation == null)
        {
            mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionGasolinera));
        }
        else if (fuel == null || fuel.equals(Vehicle.FuelType.Ninguno))
        {
            mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionTipoCombustible));
        }
        else if (importe == 0)
        {
            mostrarOneButton(getString(R.string.error), getString(R.string.errorSeleccionImporte));
        }
        else if (calcularDatosPromocion())
        {
            // Payment can continue when there is at least one card, or when the charged amount is
            // not positive, for example when a promotion covers it completely.
            if ((SingletonObraro.getInstance().userData.creditCards != null
                    && SingletonObraro.getInstance().userData.creditCards.size() != 0)
                    || !(r.importe_cobrado > 0))
            {
                // With two or more cards and a positive charge, the card picker opens; with
                // exactly one card it is used directly; with no cards and a zero charge, the
                // payment proceeds without a card.
                if (SingletonObraro.getInstance().userData.creditCards != null
                        && SingletonObraro.getInstance().userData.creditCards.size() > 1
                        && r.importe_cobrado > 0)
                {
                    // En este caso mostramos un dialogo para seleccionar la tarjeta deseada,
                    // y ejecutamos el repostaje.
                    SeleccionaTarjeta stDialog = SeleccionaTarjeta.newInstance(this, getString(R.string.repostarMenu));
                    mListener.TransaccioFragment(stDialog);
                }
                else
                {
                    if (SingletonObraro.getInstance().userData.creditCards != null
                            && SingletonObraro.getInstance().userData.creditCards.size() == 1)
                    {
                        RealizarPago(SingletonObraro.getInstance().userData.creditCards.get(0));
                    }
                    else
                    {
                        RealizarPago(null);
                    }
                }
            }
            else
            {
                // No card and a positive charge to collect.
                mostrarOneButton(getString(R.string.error), getString(R.string.errorTarjetaAsignada));
            }
        }
    }

    /**
     * Appends moreAmounts as buttons in rows of three. For example, 4 entries give one full row
     * and a second row with one button plus two hidden fillers. Each call sets bMoreAmountsDone
     * and returns the buttons in list order.
     */
    private ArrayList<Button> GetMoreAmounts(ViewGroup view, LayoutInflater inflated)
    {
        bMoreAmountsDone = true;

        // Once expanded, the last fixed button shows the 80 amount instead of its "more" caption.
        btnMesValors.setText("80\u20ac");

        Context _cont = getActivity();
        ArrayList<Button> moreAmmountsButtons = new ArrayList<>();
        TableRow cont = null;
        int counter = 0;

        for (String importe : SingletonObraro.getInstance().moreAmounts)
        {
            if (counter == 0)
            {
                // A new row starts whenever counter has wrapped to 0, including on the first
                // entry.
                cont = new TableRow(_cont);
                tabla_valores.addView(cont, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }

            FrameLayout v=(FrameLayout)inflated.inflate(R.layout.item_button_value, view, false);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // Cells are 100dp tall, converted to pixels for the layout params.
            params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
            params.weight = 1;
            v.setLayoutParams(params);

            Button b=(Button) v.findViewById(R.id.button);
            b.setTypeface(type2);

            InicialitzaImportButton(b, Integer.parseInt(importe), this.importe);

            b.setText(importe + "\u20ac");
            moreAmmountsButtons.add(b);
            cont.addView(v);

            counter++;
            // Counter cycles 0, 1, 2 and back to 0, so every third button closes a row.
            counter = counter % 3;

        }

        // A nonzero counter means the last row is short. Fillers with weight 1 and a gone button
        // keep the real buttons the same width as in full rows. An empty moreAmounts list adds no
        // rows at all.
        if (counter != 0)
        {
            // Rellenamos la última fila con huecos invisibles.
            for (int i = counter; i < 3; i++)
            {
                FrameLayout v = (FrameLayout)inflated.inflate(R.layout.item_button_value, view, false);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.height = Math.round(Utils.convertDpToPixel(100, getResources()));
                params.weight = 1;
                v.setLayoutParams(params);

                Button b = (Button) v.findViewById(R.id.button);
                b.setVisibility (View.GONE);

                cont.addView(v);
            }
        }

        return moreAmmountsButtons;
    }

    /**
     * Seleccionamos un combustible y desactivamos el resto en función del tipo de combustible seleccionado.
     */
    private void SelectFuel(Vehicle.FuelType f)
    {
        TransparenciaSeleccion();

        if (f.equals(Vehicle.FuelType.SinPlomo))
        {
            img_dieselRes.setVisibility(View.GONE);
            img_exelence_plusRes.setVisibility(View.GONE);
            img_sin_plomo_98Res.setVisibility(View.GONE);
            img_gasolina_plus_Res.setVisibility(View.GONE);
            img_sin_plomo_95Res.setVisibility(View.VISIBLE);
            fuel = Vehicle.FuelType.SinPlomo;
        }
        else if (f.equals(Vehicle.FuelType.Excellence))
        {
            img_sin_plomo_95Res.setVisibility(View.GONE);
            img_exelence_plusRes.setVisibility(View.GONE);
            img_sin_plomo_98Res.setVisibility(View.GONE);
            img_gasolina_plus_Res.setVisibility(View.GONE);
            img_dieselRes.setVisibility(View.VISIBLE);
            fuel = Vehicle.FuelType.Excellence;
        }
        else if (f.equals(Vehicle.FuelType.DieselExcelencePlus))
        {
            img_dieselRes.setVisibility(View.GONE);
            img_sin_plomo_95Res.setVisibility(View.GONE);
            img_sin_plomo_98Res.setVisibility(View.GONE);
            img_gasolina_plus_Res.setVisibility(View.GONE);
            img_exelence_plusRes.setVisibility(View.VISIBLE);
            fuel = Vehicle.FuelType.DieselExcelencePlus;
        }
        else if (f.equals(Vehicle.FuelType.Gasolina98))
        {
            img_dieselRes.setVisibility(View.GONE);
            img_sin_plomo_95Res.setVisibility(View.GONE);
            img_exelence_plusRes.setVisibility(View.GONE);
            img_gasolina_plus_Res.setVisibility(View.GONE);
            img_sin_plomo_98Res.setVisibility(View.VISIBLE);
            fuel = Vehicle.FuelType.Gasolina98;
        }
        else if (f.equals(Vehicle.FuelType.GasolinaPlus))
        {
            img_sin_plomo_95Res.setVisibility(View.GONE);
            img_dieselRes.setVisibility(View.GONE);
            img_exelence_plusRes.setVisibility(View.GONE);
            img_sin_plomo_98Res.setVisibility(View.GONE);
            img_gasolina_plus_Res.setVisibility(View.VISIBLE);
            fuel = Vehicle.FuelType.GasolinaPlus;
        }
    }

    /**
     * Fades only when the 95 icon is still visible, so a fuel tapped during or after the fade does
     * not start a second timer.
     */
    private void TransparenciaSeleccion()
    {
        if (Utils.GetTransparenciaImageView(img_sin_plomo_95)>0)
        {
            // The timer fires every 2 ms and does its work on the UI thread. Each tick lowers
            // alpha by 2, so from 255 it goes 253, 251 ... 1, 0, reaching 0 on the 128th tick;
            // then the panels swap and the timer is cancelled.
            final Timer t = new Timer();
            Context _cont = getActivity();

            // Desvanecemos progresivamente el selector de combustible.
            t.scheduleAtFixedRate(new TimerTask()
            {

                public void run()
                {
                    ((Activity) _cont).runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            int alpha = Math.max(Utils.GetTransparenciaImageView(img_sin_plomo_95) - 2, 0);

                            Utils.AplicarTransparenciaImageView(img_sin_plomo_95, alpha);
                            Utils.AplicarTransparenciaImageView(img_diesel, alpha);
                            Utils.AplicarTransparenciaImageView(img_exelence_plus, alpha);

                            Utils.AplicarTransparenciaImageView(img_sin_plomo_98, alpha);
                            Utils.AplicarTransparenciaImageView(img_gasolina_plus, alpha);


                            // The prompt text fades with the icons, keeping its fixed RGB colour
                            // and taking the same alpha.
                            txt_selecciona_tipo_combustible.setTextColor(Color.argb(alpha, 27, 92, 179));

                            if (alpha == 0)
                            {
                                seleccion_combustible.setVisibility(View.GONE);
                                combustible_seleccionado.setVisibility(View.VISIBLE);
                                t.cancel();
                            }
                        }
                    });
                }
            }, 0, 2);
        }
    }

    @Override
    public void onPause()
    {
        // IsVisible gates every background task's result handling (a payment's waits for
        // onResume). It is cleared before the pause is passed on.
        IsVisible = false;
        // Cleared before the pause is passed to the superclass.
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        IsVisible = true;
        // Restores the back-button action bar titled with the refuelling menu name.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.repostarMenu), PMenu.REPOSTAR);
        // A payment answered while the screen was paused is shown now
        PaymentTask tasca = tascaPendent;
        tascaPendent = null;
        // IsVisible is already true here, so the replayed result takes the visible branch and
        // shows its dialog.
        if (tasca != null) tasca.onPostExecute(null);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the action bar to the menu title in the INVISIBLE mode when the screen goes away.
        mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);

    }

    // CALCULO DATOS, DIALOGS DE CONFIRMACION Y HACER EL PAGO.

    /**
     * En caso de haber una promoción asignada, calculamos los valores resultantes.
     */
    public boolean calcularDatosPromocion()
    {
        // Creamos el objecto para el posible pago
        // Calculamos el precio del repostaje que se debe cobrar.
        r = new Refueling();
        // r is rebuilt on every call: no card ("0"), the station id as text, no discount, and the
        // full amount charged. The promotion calculation may change these values.
        r.combustible = fuel;
        r.idCard = "0";
        r.estacion = selectedGasStation.idStation + "";
        r.importe_total = importe;
        r.importe_promocion = 0;
        r.importe_cobrado = importe;

        if (codiPromocion != null && !codiPromocion.equals(""))
        {
            // The promotion must match the entered code and carry a discount type. Otherwise the
            // code is sent for validation and this attempt stops; ValidarPromocionTask success
            // sets promotion and reruns validarDatosPago, which then reaches the else branch.
            if (promotion == null || !promotion.promotionCode.equals(codiPromocion)
                    || promotion.discountType == null)
            {
                // Revisamos la promoción, ya que debemos entrar promotion siempre.
                // En algunos casos los codigos de promocion son genericos, pero lo ideal es que tengamos
                // en promotion todos los datos del codigo de promocion.
                RequestPromotionCondition(null, codiPromocion);
                return false;

            }
            else
            {
                r.promotionCode = promotion.promotionId;
            }
        }
        else
        {
            // Without a code, any previously chosen promotion is dropped so it cannot affect this
            // charge.
            promotion = null;
        }

        if (promotion != null)
        {
            // A non-null map is treated as an error and its kerrorPromotion message is shown. A
            // null map lets validarDatosPago go on to read r.importe_cobrado.
            HashMap<String, String> lines = r.calculateRefuelingWithPromotion(promotion, this.getResources());
            if (lines != null)
            {
                // Si la promoción tiene algún tipo de error.
                mostrarOneButton(getString(R.string.error), lines.get(Refueling.kerrorPromotion));
                return false;
            }
        }

        return true;
    }

    @Override
    public void RealizarPago(CreditCard cc)
    {
        // Without a card, r keeps idCard "0" from calcularDatosPromocion.
        if (cc != null)
            r.idCard = cc.idPayment;
        // The confirmation dialog receives r and this fragment; PagamentConfirmat below is the
        // entry point that starts the payment.
        DialogFragment confirmarPago = ConfirmarPago.newInstance(r, this, 0);
        confirmarPago.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
        confirmarPago.show(getActivity().getSupportFragmentManager(), "dialog");
    }


    /////////////////////////////////////////////////////////////////////
    // TAREAS EN SEGUNDO PLANO.
    //////////////////////////////////////////////////////////////////////
    private class loadPromotionCombo extends AsyncTask<Void, Integer, Void>
    {
        private ResponseServices promocionesResponse;
        private boolean bTeInternet;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Connectivity is checked on the UI thread before the background work, and that work
            // is skipped when offline.
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (bTeInternet)
            {
                promocionesResponse = UserController.getPromotionsForRefeling(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Made visible whether or not the fragment is visible or the load succeeded.
            line_bottom.setVisibility(View.VISIBLE);
            ArrayList<Promotion> promocionesList = new ArrayList<Promotion>();

            if (IsVisible)
            {
                if (!bTeInternet)
                {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                }
                else
                {
                    if (promocionesResponse.responseOK() == false)
                    {
                        mostrarOneButton(getString(R.string.error), getString(R.string.vuelvaIntentar));
                    }
                    else
                    {
                        if (promocionesResponse.getObjectResponse() != null)
                            promocionesList = (ArrayList<Promotion>) promocionesResponse.getObjectResponse();

                    }
                }
                // The current promotion is passed along with the list. Adapter clicks come back to
                // onClickButton.
                promocionesAdapter = PromocionesAdapter.newInstance(promocionesList, promotion);
                promocionesAdapter.setCustomEventListener(Repostar.this);

                AddFragment(iDinamicID, promocionesAdapter);
            }

        }

    }

    /**
     * Checks the ticket history and feeds the result into the alert state machine. Offline,
     * responseTickets stays null, nothing is updated, and showTicketNotUSer remains 0, which keeps
     * any queued station notice waiting.
     */
    private class getTicketsNotUsed extends AsyncTask<Void, Integer, Void>
    {
        private ResponseServices responseTickets;
        private boolean bTeInternet;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (bTeInternet)
            {
                // Cargamos el historial de tickets.
                responseTickets = UserController.getHistorialTickets(false, 0, 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (IsVisible && responseTickets != null)
            {
                ArrayList<Refueling> refueling = (ArrayList<Refueling>) responseTickets.getObjectResponse();

                // Any failure or an empty list means there are no tickets to offer (state 3);
                // otherwise the ticket popup is requested (state 1).
                if (!bTeInternet || !responseTickets.responseOK() || responseTickets.getObjectResponse() == null
                        || refueling == null || refueling.size() <= 0)
                {
                    showTicketNotUSer = 3;
                }
                else
                {
                    showTicketNotUSer = 1;
                }
                checkAlertsToShow();
            }
        }
    }

    /**
     * Fetches full promotion data for a code. On success PromotionConfirmada stores it and reruns
     * the payment validation.
     */
    private class ValidarPromocionTask extends AsyncTask<Void, Integer, Void>
    {
        private ResponseServices rs;
        private CreditCard creditCard;
        private boolean bTeInternet;
        private String promotionCode;


        private ValidarPromocionTask(CreditCard cc, String promocionCode)
        {
            creditCard = cc;
            promotionCode = promocionCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (bTeInternet)
            {
                rs = UserController.getPromotionData(promotionCode, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The progress dialog is dismissed even when the fragment is not visible.
            if (pd != null)
                pd.dismiss();

            if (IsVisible)
            {
                if (!bTeInternet)
                {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                }
                else if (rs.responseOK())
                {
                    // Todo va perfectamente, recuperamos los datos de la promoción.
                    Promotion promo = (Promotion) rs.getObjectResponse();
                    PromotionConfirmada(creditCard, promo);
                }
                else
                {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorCodePromotion));
                }
            }
        }
    }

    private void RequestPromotionCondition(CreditCard creditCard, String code)
    {
        // The progress dialog is indeterminate and not cancelable, so it blocks input until the
        // task dismisses it.
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.enviandoDatos), true, false);
        new ValidarPromocionTask(creditCard, code).execute();
    }

    private void PromotionConfirmada(CreditCard creditCard, Promotion promo)
    {
        // The card argument is not used; validation restarts from the beginning with the fetched
        // promotion.
        promotion = promo;

        // Ejecutamos de nuevo la validación de los datos.
        validarDatosPago();
    }

    /////////////////////////////////////////////////////////////////////
    // PAGO DEL REPOSTAJE.
    //////////////////////////////////////////////////////////////////////
    @Override
    public void PagamentConfirmat(boolean pagar, Refueling repostaje)
    {
        // A false answer from the confirmation does nothing.
        if (pagar)
        {
            // LANZAR NUEVO REPOSTAJE
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.procesandoPago), true, false);
            new PaymentTask(repostaje).execute();
        }
    }

    /**
     * Submits the refuelling. On success the server's Refueling replaces the local one and its
     * barcode is shown. A 405 response code shows a card-declined message, and any other failure a
     * generic one. A result that arrives while hidden is parked in tascaPendent for onResume.
     */
    private class PaymentTask extends AsyncTask<Void, Integer, Void>
    {
        private ResponseServices rs;
        private boolean bTeInternet;
        private Refueling refueling;

        private PaymentTask(Refueling r)
        {
            refueling = r;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bTeInternet = Connectivity.isConnected(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (bTeInternet)
            {
                // The payment call also sends the value returned by
                // SecurePrefs.getPasswordXifrat().
                rs = UserController.setRefueling(refueling, SecurePrefs.getPasswordXifrat());
                if (rs.responseOK())
                {
                    refueling = (Refueling) rs.getObjectResponse();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (pd != null)
                pd.dismiss();

            if (IsVisible)
            {
                if (!bTeInternet)
                {
                    mostrarOneButton(getString(R.string.error), getString(R.string.errorConexion));
                }
                else
                {
                    // The server object can be null even on an OK response, so both conditions are
                    // checked.
                    if (rs.responseOK() && refueling != null)
                    {
                        // Mostramos un dialogo con el número de repostaje.
                        mostrarCodigoBarras(refueling, true);
                    }
                    else if (rs.getResponseCode() == 405)
                    {
                        mostrarOneButton(getString(R.string.error), getString(R.string.errorPagoTarjetaDenegada));
                    }
                    else
                    {
                        mostrarOneButton(getString(R.string.error), getString(R.string.pagoNoProcesado));
                    }
                }
            }
            else
            {
                // Kept so onResume can show the outcome instead of losing it.
                tascaPendent = this;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {

    }

    @Override
    public void onClickButton(Promotion promo)
    {
        // Three cases: the manual entry asks for a code and clears the current one, so a cancelled
        // dialog leaves no promotion; a real promotion is adopted together with its code; null
        // clears both fields.
        if (promo != null)
        {
            if (promo.promotionId.equals("promocionManual"))
            {
                // Preguntamos por el código introducido manualmente.
                preguntarCodiPromocio();
                promotion = null;
                codiPromocion = "";
            }
            else
            {
                promotion = promo;
                codiPromocion = promotion.promotionCode;
            }
        }
        else
        {
            promotion = null;
            codiPromocion = "";
        }
    }

}
