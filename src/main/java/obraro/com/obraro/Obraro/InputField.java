/*
 * Fragment that wraps a labelled EditText whose behaviour depends on its Tipus. EsPassword masks
 * the input and sets a custom font, and EsMail changes what validateValue checks. newInstance sets
 * the fields directly, and onCreateView applies them to the inflated view. After that, getValue,
 * setValue, validateValue and HideKeyBoard all work on that view, so they must be called only
 * after it exists.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class InputField extends Fragment {

    public enum Tipus {
        Short,
        EsPassword,
        EsMail
    }

    private String sLabelText;
    private String sHintText;
    private String sText;
    private Tipus oTipus;
    private int iTeclat;

    private boolean EsEditable;

    private View vInputField;
    private TextView label;
    private EditText input;

    /**
     * The bundle is filled, but onCreate never reads it back, so the view is built from the fields
     * assigned just below. "6" always holds true here.
     */
    public static InputField newInstance(String LabelText, String HintText, String Text, Tipus oTipus, int iTeclat) {
        InputField f = new InputField();

        Bundle args = new Bundle();
        args.putString("1", LabelText);
        args.putString("2", HintText);
        args.putString("3", Text);
        args.putSerializable("4", oTipus);
        args.putInt("5", iTeclat);
        args.putBoolean("6", true);
        f.setArguments(args);

        f.sLabelText = LabelText;
        f.sHintText = HintText;
        f.sText = Text;
        f.oTipus = oTipus;
        f.iTeclat = iTeclat;
        f.EsEditable = true;

        return f;
    }

    /**
     * This only takes effect when the view is next created, because onCreateView is where it is
     * applied to the input.
     */
    public void setEsEditable(boolean esEditable){
        this.EsEditable = esEditable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vInputField = inflater.inflate(R.layout.input_field, container, false);

        label = (TextView) vInputField.findViewById(R.id.label);
        input = (EditText) vInputField.findViewById(R.id.input);

        label.setText(sLabelText);
        input.setHint(sHintText);
        input.setText(sText);
        input.setEnabled(EsEditable);

        if ( oTipus != null && oTipus.equals(Tipus.EsPassword) ) {
            input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // The font is loaded from the app's assets on every view creation. It only succeeds if
            // the named file is present there.
            Typeface oTypeFace2 = Typeface.createFromAsset(getActivity().getAssets(),"MuseoSans_300.otf");
            input.setTypeface(oTypeFace2);
        }

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // On the Next action the keyboard is hidden and true is returned, which marks the
                // action as handled and stops the default move to the next field. Any other action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    HideKeyBoard();

                    return true;
                }

                return false;
            }
        });

        return vInputField;
    }

    /**
     * Any exception is swallowed, for example when getActivity is null because the fragment is
     * detached, so the call never throws.
     */
    public void HideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Exception ex){
        }
    }

    public String getValue() {
        return input.getText().toString();
    }

    public void setValue(String Text) {
        input.setText(Text);
    }

    /**
     * oTipus must be non-null here. EsMail values are checked with Utils.validateEmail, and every
     * other type only has to be non-empty. A failure shows an alert and returns false.
     */
    public boolean validateValue() {
        boolean bReturn = true;

        if ( oTipus.equals(Tipus.EsMail) ) {

            // Spaces are removed from the field itself before validation, so a value like "x y" is
            // checked and kept as "xy".
            input.setText(input.getText().toString().replace(" ", ""));

            if ( Utils.validateEmail(getValue()) == false ) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(getString(R.string.errorEmail));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
                bReturn = false;
            }

        } else {

            if ( getValue().equals("") ) {
                bReturn = false;

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(String.format(getString(R.string.errorField), sLabelText));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        }

        return bReturn;
    }

}
