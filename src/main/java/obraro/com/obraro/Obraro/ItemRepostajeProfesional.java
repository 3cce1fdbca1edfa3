/*
 * Fragment that shows one refuelling entry: a main text, a secondary text, the vehicle balance and
 * a recharge amount, each rounded to whole euros. It keeps the Refueling passed to newInstance.
 * Its getters read that object, and setRecarrega writes back into it. Every visible part of the
 * item forwards a tap to the single listener set with setCustomEventListener.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Refueling;
import obraro.com.obraro.model.Vehicle;

public class ItemRepostajeProfesional extends Fragment {
    private Refueling refueling;
    private String sTextPrincipal;
    private String sTextSecundari;

    private View vTextButtonField;
    private TextView recarrega;

    private ItemRepostajeProfesionalCustomEvent mListener;

    public void setCustomEventListener(ItemRepostajeProfesionalCustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * No arguments bundle is used, so the values exist only in this instance's fields and are not
     * restored if the fragment is recreated.
     */
    public static ItemRepostajeProfesional newInstance(String TextPrincipal, String TextSecundari, Refueling _refueling) {
        ItemRepostajeProfesional f = new ItemRepostajeProfesional();

        f.refueling = _refueling;
        f.sTextPrincipal = TextPrincipal;
        f.sTextSecundari = TextSecundari;

        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vTextButtonField = inflater.inflate(R.layout.item_repostaje_profesional, container, false);

        TextView displayPrinc = (TextView) vTextButtonField.findViewById(R.id.label);
        displayPrinc.setText(sTextPrincipal);

        TextView salias = (TextView) vTextButtonField.findViewById(R.id.label_alias);
        salias.setText(sTextSecundari);

        TextView saldo = (TextView) vTextButtonField.findViewById(R.id.saldo_actual);
        if ( refueling != null ) {
            // Math.round on a float gives an int. A balance of 12.6 shows as "13€", and a null
            // refueling shows "0€".
            saldo.setText(String.valueOf(Math.round(refueling.saldoVehiculo)) +"€");
        } else {
            saldo.setText(String.valueOf(Math.round(0.0f)) +"€");
        }

        LinearLayout ln = (LinearLayout) vTextButtonField.findViewById(R.id.ln_text);
        LinearLayout ln2 = (LinearLayout) vTextButtonField.findViewById(R.id.ln_text2);
        recarrega = (TextView) vTextButtonField.findViewById(R.id.recarrega);
        if (refueling != null) {
            // The total shown is the amount per ticket multiplied by the ticket count, then
            // rounded. For example, 12.5 with 2 tickets gives 25.0, shown as "25€".
            recarrega.setText(String.valueOf(Math.round(refueling.importe_total * refueling.cantidadTickets)) +"€");
        } else {
            recarrega.setText("--");
        }

        // The root and each child view get the same handler, so a tap anywhere on the item fires
        // the listener, including on children that might otherwise take the click.
        vTextButtonField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        displayPrinc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        salias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        ln.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        ln2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        saldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        recarrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendOnClick();
            }
        });

        return vTextButtonField;
    }

    /**
     * This getter and the ones below need a non-null refueling, which only newInstance provides.
     */
    public int getIdDriver() {
        return refueling.idDriver;
    }

    /**
     * importe_total is overwritten with value, and the label shows value itself, not value
     * multiplied by cantidadTickets as onCreateView does. recarrega exists only after
     * onCreateView.
     */
    public void setRecarrega(int value) {
        refueling.importe_total = value;
        recarrega.setText(String.valueOf(value)+"€");
    }

    public int getImportRecarrega() {
        return Math.round(refueling.importe_total);
    }

    public int getNumTicket() {
        return refueling.cantidadTickets;
    }

    public Vehicle.FuelType getFuel() {
        return refueling.combustible;
    }

    /**
     * estacion holds the station id as text. It returns null when estacion is null or empty, and
     * Integer.parseInt throws NumberFormatException if it is not numeric.
     */
    public GasStation getGasStation() {
        GasStation gs = null;
        if ( refueling.estacion != null && refueling.estacion.equals("") == false ) {
            gs = SingletonObraro.getInstance().getGasStationByID(Integer.parseInt(refueling.estacion));
        }

        return gs;
    }

    public void setVisibility(int Visibility) {
        if ( vTextButtonField != null ) {
            vTextButtonField.setVisibility(Visibility);
        }
    }

    private void SendOnClick() {
        if ( mListener != null ) {
            mListener.onClick();
        }
    }

}
