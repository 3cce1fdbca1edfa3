/*
 * Fragment that shows a labelled, read-only text field whose tap behaviour depends on its Tipus.
 * newInstance stores the label, hint, text and type in the arguments bundle, onCreate reads them
 * back, and onCreateView inflates the layout and fills it. For EsDate a tap opens a date picker
 * seeded from sText, and the chosen date is written back to sText and the field as dd/MM/yyyy. For
 * any other type a tap only forwards to the listener set with setCustomEventListener.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class InputClickField extends Fragment {
    interface InputClickFieldCustomEvent {
        void onClick();
    }

    public enum Tipus {
        Short,
        EsDate,
    }

    DatePickerDialog dialogData;

    private String sLabelText;
    private String sHintText;
    private String sText;
    private Tipus oTipus;

    private View vInputField;
    private TextView label;
    private TextView input;

    private InputClickFieldCustomEvent mListener;

    public void setCustomEventListener(InputClickFieldCustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * Keys "1" to "4" must match the ones onCreate reads, so values survive fragment recreation
     * through the arguments bundle.
     */
    public static InputClickField newInstance(String LabelText, String HintText, String Text, Tipus oTipus) {
        InputClickField f = new InputClickField();

        Bundle args = new Bundle();
        args.putString("1", LabelText);
        args.putString("2", HintText);
        args.putString("3", Text);
        args.putSerializable("4", oTipus);
        f.setArguments(args);

        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ) {
            sLabelText = getArguments().getString("1");
            sHintText = getArguments().getString("2");
            sText = getArguments().getString("3");
            oTipus = (Tipus) getArguments().getSerializable("4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vInputField = inflater.inflate(R.layout.input_click_field, container, false);

        label = (TextView) vInputField.findViewById(R.id.label);
        input = (TextView) vInputField.findViewById(R.id.input);

        label.setText(sLabelText);
        input.setHint(sHintText);
        input.setText(sText);

        // oTipus must be set here, which means the fragment needs arguments from newInstance.
        if ( oTipus.equals(Tipus.EsDate) ) {
            input.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    MostrarCalendario(v);
                }
            });
        } else {
            // For non-date types a tap on the field calls the listener.
            input.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if ( mListener != null ) {
                        mListener.onClick();
                    }
                }
            });
        }

        return vInputField;
    }

    /**
     * Seeds the picker from sText when it holds a real date, otherwise from today. sText changes
     * only through PickDate and setValue, since the field is a TextView that cannot be typed into.
     */
    private void MostrarCalendario(View v) {
        Calendar oCalendar = Calendar.getInstance();
        // An empty value or the all-zero placeholder is skipped so it never reaches Utils.getDate,
        // and the picker then opens on today.
        if ( sText != null && sText.equals("") == false && sText.equals("00/00/0000") == false ) {
            oCalendar.setTime(Utils.getDate(sText));
        }

        // The dialog is built once and then reused on later taps.
        if ( dialogData == null ) {
            dialogData = new DatePickerDialog(v.getContext(), new PickDate(), oCalendar.get(Calendar.YEAR), oCalendar.get(Calendar.MONTH), oCalendar.get(Calendar.DAY_OF_MONTH));
        }

        // The dialog is reused, so its date has to be reset on every show to reflect the current
        // sText rather than the date it was first built with.
        dialogData.updateDate(oCalendar.get(Calendar.YEAR), oCalendar.get(Calendar.MONTH), oCalendar.get(Calendar.DAY_OF_MONTH));
        dialogData.show();
    }

    public void setVisibility(int Visibility) {
        if ( vInputField != null ) {
            vInputField.setVisibility(Visibility);
        }
    }

    public String getValue() {
        return input.getText().toString();
    }

    /**
     * Call only after onCreateView, because input is assigned there. sText is updated too, so the
     * next calendar opens on this value.
     */
    public void setValue(String Text) {
        sText = Text;
        input.setText(Text);
    }

    /**
     * Returns false and shows an alert naming the field's label when the field is empty. Any
     * non-empty text passes.
     */
    public boolean validateValue() {
        boolean bReturn = true;

        if (  getValue().equals("") ) {
            bReturn = false;

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setTitle("Alert");
            alertDialog.setMessage(String.format(getString(R.string.errorField), sLabelText));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }

        return bReturn;
    }

    /**
     * Turns the picked date into text and stores it in both sText and the field, which keeps
     * MostrarCalendario and getValue in agreement.
     */
    private class PickDate implements android.app.DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            view.updateDate(year, month, day);

            Calendar cal = new GregorianCalendar();
            // month arrives zero-based, as Calendar expects, so it is set unchanged. For example,
            // day 5 with month index 2 formats as 05/03 followed by the four-digit year.
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);

            Date oNewDate = cal.getTime();

            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy");
            sText = out.format(oNewDate);

            input.setText(sText);

            // The dialog is hidden rather than dismissed because the same instance is shown again
            // on the next tap.
            dialogData.hide();
        }
    }
}
