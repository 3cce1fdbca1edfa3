/*
 * Registers a new payment card through a bank page shown in a WebView. On creation it remembers
 * the user's current card list, asks UserController for a payment token, and then loads the
 * registration page with that token. The WebViewClient inspects each URL as it starts loading. The
 * OK page triggers a card refresh and a success dialog that pops the back stack and opens
 * DatosTarjeta for the added card. The KO page shows an error chosen by its result code, and error
 * dialogs close the fragment. bReturnMisDatos decides whether onDestroy restores the Mis datos
 * action bar.
 */
package obraro.com.obraro.Obraro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.ServiceTools.ResponseServices;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.controller.UserController;
import obraro.com.obraro.model.CreditCard;
import obraro.com.obraro.model.Payment;

import java.util.ArrayList;

public class NuevaTarjeta extends MainFragment
{
    /**
     * The parent screen set by newInstance; its CardsRefresh is called after a successful
     * registration.
     */
    private MisDatos misDatos;
    private WebView webView;
    /**
     * The card list held by userData before registration, used afterwards to pick out the new
     * card.
     */
    private ArrayList<CreditCard> creditCardsBeforeAlta;
    /**
     * Only the success dialog clears this, as it hands navigation to DatosTarjeta. Any other exit
     * leaves it true, so onDestroy restores the Mis datos action bar.
     */
    private boolean bReturnMisDatos = true;



    public static NuevaTarjeta newInstance(MisDatos misDatos)
    {
        NuevaTarjeta fragment = new NuevaTarjeta();
        fragment.misDatos = misDatos;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.nueva_tarjeta, container, false);
        view.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){}});

        creditCardsBeforeAlta = SingletonObraro.getInstance().userData.creditCards;

        webView = (WebView)view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The WebView stays hidden until a page other than the registration entry page starts
        // loading.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mostrarButtonError(getString(R.string.vuelvaIntentar));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // The view stays hidden while the entry page loads. Any other page makes it
                // visible, and the result pages below hide it again.
                if (url.contains("altapagobanco.php"))
                    webView.setVisibility(View.GONE);
                else
                    webView.setVisibility(View.VISIBLE);

                // Both result pages hide the view. The OK page refreshes the cards, and the KO
                // page maps its result code to a message.
                if (url.contains("pagobancook.php") || url.contains("pagobancoko.php"))
                {
                    webView.setVisibility(View.GONE);

                    if (url.contains("pagobancook.php"))
                    {
                        new RefreshCreditCards().execute();
                    }
                    else
                    {
                        if(url.contains("resultado="))
                        {
                            // The code is whatever follows the last resultado=; for example,
                            // ...pagobancoko.php?resultado=101 gives 101 and the
                            // errorPagoTarjetaDenegada message. Because contains is used, 1011
                            // also matches 101, and any code with neither 101 nor 111 gets
                            // altaTarjetaIncorrecto.
                            String[] parts = url.split("resultado=");
                            String resultado = parts[parts.length - 1];
                            if(resultado.contains("101"))
                                mostrarButtonError(getString(R.string.errorPagoTarjetaDenegada));
                            else if(resultado.contains("111"))
                                mostrarButtonError(getString(R.string.errorAltaTarjeta3Dsecure));
                            else
                                mostrarButtonError(getString(R.string.altaTarjetaIncorrecto));
                        }
                        else
                            mostrarButtonError(getString(R.string.altaTarjetaIncorrecto));
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                return super.shouldInterceptRequest(view, request);
            }
        });

        new NewTokenForPayment().execute();


        ObraroAplication.trackScreen("NuevaTarjeta", getActivity());

        return view;
    }

    private void mostrarButtonOk(String message)
    {
        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


                bReturnMisDatos = false;

                getActivity().getSupportFragmentManager().popBackStack();

                // The newly added card is the one missing from the list taken before the registration
                CreditCard creditCard = null;
                // Every card whose idPayment is absent from the earlier list is a candidate, and
                // the last one found wins. If no card is new, creditCard stays null and is passed
                // as null to DatosTarjeta.
                for (CreditCard cc : SingletonObraro.getInstance().userData.creditCards)
                {
                    if (!ContainsCreditCard(creditCardsBeforeAlta, cc))
                    {
                        creditCard = cc;
                    }
                }

                DatosTarjeta datosTarjeta = DatosTarjeta.newInstance(creditCard, misDatos, false);
                mListener.TransaccioFragment(datosTarjeta);
            }
        });

        AlertDialog dialog = builder.show();
        // builder.show() already displays the dialog, and the message view exists only after that,
        // so the centring comes after it.
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * A linear scan comparing idPayment with equals. It returns true if any card matches, and
     * false for an empty list.
     */
    private static boolean ContainsCreditCard(ArrayList<CreditCard> CArray, CreditCard c)
    {
        boolean bContains = false;
        for (CreditCard cc : CArray)
        {
            if (cc.idPayment.equals(c.idPayment))
                bContains = true;
        }
        return bContains;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mListener.Custom_ActionBar(PMenu.VOLVER_ICON, getString(R.string.anadirTarjeta), PMenu.INVISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bReturnMisDatos)
            mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.misDatosMenu), PMenu.MIS_DATOS_MENU);
    }

    private void mostrarButtonError(String message)
    {
        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                bReturnMisDatos = true;

                // Closes this fragment after an error. bReturnMisDatos is set to true first, so
                // onDestroy restores the Mis datos bar.
                DesencuarFragment(false);
            }
        });
        AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    private class RefreshCreditCards extends AsyncTask<Void, Integer, Void>
    {
        ResponseServices rs;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            rs = UserController.getCreditCardsForUser();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // When the refresh fails no dialog is shown, and the WebView stays hidden.
            if(rs.responseOK())
            {
                misDatos.CardsRefresh();

                mostrarButtonOk(getString(R.string.altaTarjetaCorrecto));
            }
        }

    }

    private class NewTokenForPayment extends AsyncTask<Void, Integer, Void>
    {
        ResponseServices rs;
        Payment p;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A zero-amount NewCreditCard payment is built here to obtain a token for the
            // registration page.
            p = new Payment();
            p.paymentTypeValue = Payment.PaymentType.NewCreditCard;
            p.amountPayment = 0.0f;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            rs = UserController.getTokenForPayment(p);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (rs.responseOK())
            {
                // The response replaces p, and its tokenPayment becomes the pago query parameter
                // of the registration page URL. When the request fails no page is loaded, and the
                // WebView stays hidden.
                p = (Payment) rs.getObjectResponse();
                String sURL = "https://app.fuelapp.example/altapagobanco.php?pago=" + p.tokenPayment;
                webView.loadUrl(sURL);
            }
        }

    }
}
