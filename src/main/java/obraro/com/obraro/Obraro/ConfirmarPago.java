/*
 * Shows a payment's details in a dialog and, on confirm, runs either a fingerprint check or a
 * password check before handing the refueling back to the ARepostar caller. newInstance sets the
 * three fields that onCreateView and pagar read. Which rows appear depends on the refueling's
 * station, fuel and promotion values and on the bay number. Both checks end in pagar, which closes
 * this dialog and calls the caller back.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

/**
 * Summary of a payment before it is made: station, fuel or service, bay, promotion, amount and
 * what is charged. Confirming asks for the payment validation chosen in Mis datos, then hands the
 * refueling back to the screen through PagamentConfirmat.
 */
public class ConfirmarPago extends DialogFragment {
    /**
     * Payment shown here and passed back unchanged to the caller when the user confirms.
     */
    private Refueling refueling;
    private ARepostar caller;
    /**
     * Bay number; 0 or less hides the bay row, any positive value is shown as is, e.g. 3 shows
     * "3".
     */
    private int pista;

    /**
     * Sets the fields directly on a new instance. All three must be set before the view is built,
     * since onCreateView and pagar use them without checks.
     */
    public static ConfirmarPago newInstance(Refueling refueling, ARepostar caller, int pista) {
        ConfirmarPago frag = new ConfirmarPago();
        frag.refueling = refueling;
        frag.caller = caller;
        frag.pista = pista;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirmar_pago, container, false);
        // Asset typeface that setRow applies to every value row that is shown.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");

        // A top-up has no station, fuel or bay: those rows stay hidden.
        GasStation station = null;
        // estacion holds a number as text; Integer.parseInt throws NumberFormatException on
        // anything else. The station found here is later passed to FuelToString to choose the fuel
        // label.
        if (refueling.estacion != null && !refueling.estacion.equals("")) {
            station = SingletonObraro.getInstance().getGasStationByID(Integer.parseInt(refueling.estacion));
            setRow(v, R.id.gasolinera, SingletonObraro.getInstance().getGasStationDescriptionByID(Integer.parseInt(refueling.estacion)), typeface);
        } else {
            v.findViewById(R.id.rl_gasolinera).setVisibility(View.GONE);
        }
        // Ninguno is treated like null: the fuel row is hidden.
        if (refueling.combustible != null && !refueling.combustible.equals(Vehicle.FuelType.Ninguno)) {
            setRow(v, R.id.combustible, Utils.FuelToString(refueling.combustible, getResources(), station), typeface);
            // Wash and vacuum are services, so the two labels change to service and ticket amount,
            // while the value still comes from FuelToString.
            if (refueling.combustible.equals(Vehicle.FuelType.Lavado) || refueling.combustible.equals(Vehicle.FuelType.Aspirado)) {
                ((TextView) v.findViewById(R.id.lb_combustible)).setText(R.string.servicioConfirmacion);
                ((TextView) v.findViewById(R.id.lb_repostaje)).setText(R.string.importeTicket);
            }
        } else {
            v.findViewById(R.id.rl_combustible).setVisibility(View.GONE);
        }
        if (pista > 0) {
            setRow(v, R.id.pista, String.valueOf(pista), typeface);
        } else {
            v.findViewById(R.id.rl_pista).setVisibility(View.GONE);
        }
        // Only an amount of exactly 0 hides the promotion; any other value, negative included, is
        // shown. String.format uses the default locale, so 1.5 shows as "1.50 €" or "1,50 €".
        if (refueling.importe_promocion != 0) {
            setRow(v, R.id.promocion, String.format("%.2f €", refueling.importe_promocion), typeface);
        } else {
            v.findViewById(R.id.lb_promocion).setVisibility(View.GONE);
            v.findViewById(R.id.promocion).setVisibility(View.GONE);
        }
        // Both amount rows are always shown, formatted to two decimals like the promotion.
        setRow(v, R.id.repostaje, String.format("%.2f €", refueling.importe_total), typeface);
        setRow(v, R.id.total_pago, String.format("%.2f €", refueling.importe_cobrado), typeface);

        TextView cancelar = (TextView) v.findViewById(R.id.button_left);
        TextView confirmar = (TextView) v.findViewById(R.id.button_right);
        cancelar.setText(getString(R.string.cancelar).toUpperCase());
        confirmar.setText(getString(R.string.confirmar).toUpperCase());
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The validation chosen in Mis datos: fingerprint (also when nothing is stored) if
                // the device can do it, the password otherwise.
                String huella = CredentialsCheck.getIdentificacionHuella(getActivity());
                // The setting must be null or "1" (case ignored) and the biometric check must
                // pass; any other value, or a device that fails the check, goes to the password.
                if ((huella == null || huella.equalsIgnoreCase("1")) && MisDatos.checkBiometricCredentials(getActivity())) {
                    validarConHuella();
                } else {
                    validarConPassword();
                }
            }
        });
        return v;
    }

    /**
     * Dismisses first, so the caller receives the confirmed refueling with this dialog already
     * closed.
     */
    private void pagar() {
        dismiss();
        caller.PagamentConfirmat(true, refueling);
    }

    /**
     * Shows a prompt that cannot be dismissed by tapping outside; its cancel button cancels the
     * signal and so stops the scan. The scan runs with no crypto object. Its callbacks arrive on
     * the main thread because the handler is null. A single failed read cancels the scan and shows
     * an error, so the user must press confirm again to retry.
     */
    private void validarConHuella() {
        final CancellationSignal cancelar = new CancellationSignal();
        final AlertDialog dialogo = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirmacionConHuella))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar.cancel();
                    }
                })
                .show();
        FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintManager.authenticate(null, cancelar, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialogo.dismiss();
                pagar();
            }

            @Override
            public void onAuthenticationFailed() {
                cancelar.cancel();
                dialogo.dismiss();
                Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorTouchID));
            }
        }, null);
    }

    /**
     * Hashes the typed text with Utils.md5 and compares it with the value from
     * SecurePrefs.getPasswordXifrat. On a mismatch the password dialog closes and an error
     * appears, but this confirmation dialog stays open for another try.
     */
    private void validarConPassword() {
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.edit_text_in_password, null);
        final EditText edit = (EditText) dialoglayout.findViewById(R.id.edit);
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirmacionConPassword))
                .setView(dialoglayout)
                .setPositiveButton(getString(R.string.confirmar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.md5(edit.getText().toString()).equals(SecurePrefs.getPasswordXifrat())) {
                            pagar();
                        } else {
                            Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.errorContrasenaPago));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), null)
                .show();
    }

    /**
     * The id must belong to a TextView in confirmar_pago, or the cast fails.
     */
    private void setRow(View v, int id, String value, Typeface typeface) {
        TextView text = (TextView) v.findViewById(id);
        text.setTypeface(typeface);
        text.setText(value);
    }
}
