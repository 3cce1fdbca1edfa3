/*
 * Full-screen dialog fragment showing a message, a text field and two buttons, whose labels and
 * message come from the bundle built by newInstance. The left button calls cancelPromocio and the
 * right one passes the typed text to acceptPromocio, and each then hides the keyboard and
 * dismisses. The listener is optional and is held only in a field set through setICustomDialog, so
 * it must be set after creation and is absent on an instance the system recreates; with no
 * listener the buttons just dismiss.
 */
package obraro.com.obraro.Obraro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import obraro.com.obraro.R;

@SuppressLint("ValidFragment")
public class CustomDialog extends DialogFragment{

    TextView positive;
    TextView negative;
    TextView txtMissatge;
    private int Imissatge;
    private String btnPos;
    private String btnNeg;
    private String Missatge;

    private IGestioPagament mListenerPagament;
    public  interface IGestioPagament {
        void cancelPromocio();
        void acceptPromocio(String promocio);
    }

    public  void setICustomDialog(IGestioPagament listener){
        mListenerPagament = listener;
    }

    public CustomDialog() {

    }

    /**
     * Stores the message and both button labels under fixed keys that onCreate reads back.
     */
    public static CustomDialog newInstance(String Missatge,String btnPos,String btn_neg) {
        CustomDialog Fragment = new CustomDialog();
        Bundle args = new Bundle();
        args.putString("Missatge", Missatge);
        args.putString("btnPos", btnPos);
        args.putString("btnNeg", btn_neg);
        Fragment.setArguments(args);
        return Fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme_Light_Panel with STYLE_NORMAL; onStart then stretches the window to fill the
        // screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);
        if (getArguments() != null) {
            Imissatge = getArguments().getInt("Imissatge");
            Missatge = getArguments().getString("Missatge");
            btnPos = getArguments().getString("btnPos");
            btnNeg = getArguments().getString("btnNeg");
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, and in
        // that case the resize is skipped.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Inflated with no parent, so the layout root's own layout params are not applied; the
        // window size comes from onStart instead.
        View view = inflater.inflate(R.layout.obraro_missatge, null);

        negative = (TextView)view.findViewById(R.id.button_left);
        positive = (TextView)view.findViewById(R.id.button_right);

        txtMissatge = (TextView)view.findViewById(R.id.txtMissatge);
        negative.setText(btnNeg);
        positive.setText(btnPos);
        txtMissatge.setText(Missatge);

        // Must come after negative and positive are assigned, because Promocio attaches their
        // click listeners.
        Promocio(view);

        Typeface TfMuseoSans_500 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
        txtMissatge.setTypeface(TfMuseoSans_500);
        negative.setTypeface(TfMuseoSans_500);
        positive.setTypeface(TfMuseoSans_500);

        return view;
    }

    /********** Promoción ***********/
    FrameLayout frmTextUsuari;
    TextView txtUsuari;

    private void Promocio(View view){

        // The view is cast to EditText and stored in a TextView field; only getText and setHint
        // are used on it.
        txtUsuari = (EditText)view.findViewById(R.id.txtUsuari);

        frmTextUsuari = (FrameLayout)view.findViewById(R.id.frmTextUsuari);
        // The input frame is made visible on every creation, and its window token is what
        // HideKeyBoard uses.
        frmTextUsuari.setVisibility(View.VISIBLE);
        txtUsuari.setHint(getResources().getString(R.string.promocionesTitle));

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListenerPagament != null) {
                    mListenerPagament.cancelPromocio();
                }
                HideKeyBoard();
                dismiss();
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time and passed on as typed, possibly empty and untrimmed.
                String Promocion = txtUsuari.getText().toString();

                if (mListenerPagament != null) {
                   mListenerPagament.acceptPromocio(Promocion);
                }

                HideKeyBoard();
                dismiss();
            }
        });
    }

    private void HideKeyBoard(){
        try {
            // Once the fragment detaches, getActivity() returns null; that failure and any other
            // here is swallowed, so dismiss still runs.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(frmTextUsuari.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

}
