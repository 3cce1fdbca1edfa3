/*
 * Builds a change-password screen from three password InputField fragments and a save ButtonField,
 * all added into one container. The save handler checks, in order, that the hashed current
 * password matches the stored one, that both new fields validate, and that they are equal. It then
 * hashes the new password and runs ChangePasswordTask, which checks connectivity on the UI thread,
 * calls UserController in the background and handles the result. On success the screen pops itself
 * off the back stack. The IsVisible flag, kept by onResume and onPause, stops results from showing
 * dialogs while the screen is paused.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.User;

public class ModificarPassword extends MainFragment
{
    private InputField inCurrentPassword;
    private InputField inNewPassword;
    private InputField inRepetirPassword;
    private ProgressDialog pd=null;
    /**
     * onPostExecute checks this, so a result that arrives while paused shows no dialog and does
     * not pop the back stack.
     */
    private boolean IsVisible=false;

    public static ModificarPassword newInstance( )
    {
        return new ModificarPassword();
    }
    @Override
    public void onCreate	(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.dinamic_view2, container, false);
        layout.setOnClickListener(new View.OnClickListener()
        {
            //protegim per si es clicka damunt el fragment pare aquest no canssi
            @Override
            public void onClick(View v) {}
        });

        LinearLayout lnParaFrag1 = layout.findViewById(R.id.ln2);
        // The three inputs and the button are added into this same container in the order they
        // appear below.
        int iFrameLayoutID = lnParaFrag1.getId();

        inCurrentPassword = InputField.newInstance(getString(R.string.currentPassword),
                getString( R.string.passwordMisDatos),
                "",
                InputField.Tipus.EsPassword,
                2);
        AddFragment(iFrameLayoutID, inCurrentPassword);


        inNewPassword = InputField.newInstance(
                getString(R.string.newPassword),
                getString( R.string.passwordMisDatos),
                "",
                InputField.Tipus.EsPassword,
                2);
        AddFragment(iFrameLayoutID, inNewPassword );


        inRepetirPassword = InputField.newInstance(
                getString(R.string.repetirPasswordMisDatos) ,
                getString( R.string.passwordMisDatos),
                "",
                InputField.Tipus.EsPassword,
                2);
        AddFragment (iFrameLayoutID, inRepetirPassword );

        ButtonField btnGuardar = ButtonField.newInstance(getString(R.string.guardar));
        AddFragment (iFrameLayoutID, btnGuardar );

        btnGuardar.setCustomEventListener(new ButtonFieldCustomEvent()
        {
            @Override
            public void onClickButton()
            {
                // The typed value is md5-hashed before it is compared with
                // SecurePrefs.getPasswordXifrat(). This check runs before field validation, so a
                // wrong current password is reported first.
                String sCurrentPassword = Utils.md5( inCurrentPassword.getValue() );
                if( !sCurrentPassword.equals( SecurePrefs.getPasswordXifrat() ) )
                {
                    Utils.mostrarOneButton( getActivity(), getString( R.string.error ), getString( R.string.errorPassword ) );
                    return;
                }


                // If either field fails validation, the handler returns without showing its own
                // dialog.
                if( !inNewPassword.validateValue() || !inRepetirPassword.validateValue() )
                    return;

                String sPassword = inNewPassword.getValue();
                // When the fields differ, the dialog's single neutral button only dismisses it,
                // and nothing is sent.
                if( !sPassword.equals( inRepetirPassword.getValue() ) )
                {
                    AlertDialog oMissatge = new AlertDialog.Builder(getActivity()).create();
                    oMissatge.setTitle(getString(R.string.error));
                    oMissatge.setMessage(getString(R.string.errorContrasena));
                    oMissatge.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirmar),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    oMissatge.show();
                    return;
                }

                // The current password arrives here already hashed. The new one is still plain
                // text and is hashed inside changePassword.
                changePassword( sCurrentPassword, sPassword );
            }
        });

        //GESTION ANALYTICS
        ObraroAplication.trackScreen("ModificarPassword", getActivity());
        //FI GESTIO ANALYTICS

        return layout;
    }


    private void changePassword( String sCurrentPassword, String sPassword )
    {
        inCurrentPassword.HideKeyBoard();
        inNewPassword.HideKeyBoard();
        inRepetirPassword.HideKeyBoard();
        // Indeterminate and not cancelable, so the user cannot dismiss it. It stays until
        // onPostExecute dismisses it.
        pd = ProgressDialog.show	(getActivity(), "", getString(R.string.validando), true, false);

        User oUser = new User();
        // Both fields go out as md5 hashes: the new one is hashed here, and the old one was hashed
        // in onClickButton.
        oUser.password = Utils.md5( sPassword );
        oUser.oldPassword = sCurrentPassword;
        new ChangePasswordTask( oUser ).execute();
    }

    private void passwordCanviat()
    {
        // Removes this screen and returns to the previous one. onDestroy then restores that
        // screen's action bar.
        getActivity().getSupportFragmentManager().popBackStack();

    }


    private class ChangePasswordTask extends AsyncTask<Void, Integer, Void>
    {
        private ResponseServices rs;
        private User user;
        private boolean bTeInternet;

        private ChangePasswordTask( User oUser )
        {
            user = oUser;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Connectivity is read on the UI thread before the background step. The stored flag
            // tells onPostExecute whether rs was filled.
            bTeInternet = Connectivity.isConnected( getActivity() );
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // When offline, no request is made and rs stays null. onPostExecute reads rs only in
            // the connected branch.
            if( bTeInternet)
                rs = UserController.changePassword( user, getActivity() );

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The progress dialog is dismissed before the visibility check, so it is closed even
            // when the result is otherwise ignored.
            if( pd != null)
                pd.dismiss();

            if( !IsVisible )
                return;

            if( !bTeInternet)
                Utils.mostrarOneButton( getActivity(), getString(R.string.error), getString(R.string.errorConexion));
            else
            {
                // Only a response reporting OK pops the screen. Any other response shows the retry
                // message and keeps the entered values.
                if( rs.responseOK() )
                    passwordCanviat();
                else
                    Utils.mostrarOneButton( getActivity(), getString(R.string.error), getString(R.string.vuelvaIntentar));
            }
        }

    }


    @Override
    public void onPause()
    {
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IsVisible = true;
        // Sets this screen's action bar on every resume. onDestroy switches it back to the profile
        // screen's bar.
        mListener.Custom_ActionBar( PMenu.VOLVER_ICON, getString( R.string.passwordMisDatos) , PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Restores the action bar of the screen this one returns to.
        mListener.Custom_ActionBar( PMenu.BACK_BUTTON, getString(R.string.misDatosMenu) , PMenu.MIS_DATOS_MENU);
        inCurrentPassword.HideKeyBoard();
        inNewPassword.HideKeyBoard();
        inRepetirPassword.HideKeyBoard();
    }

}
