/*
 * Shows a URL inside a WebView fragment with JavaScript and zoom enabled, and sets the host's
 * action bar in onResume and onDestroy according to title, isOpenFromMenu and goToMain. Three
 * factory methods set the url and, optionally, a title or an AltaUsuario, which onDestroy calls
 * back when the viewer closes. Link navigations go through a client that leaves ordinary URLs to
 * the WebView and sends "intent:" URLs to another activity or to their fallback URL.
 */
package obraro.com.obraro.Obraro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import obraro.com.obraro.R;

import java.net.URISyntaxException;

public class VisorWebView extends MainFragment {

    private String title;
    /**
     * action en el que se guarda la url
     */
    private String url;
    /**
     * web view que se carga con la url
     */
    private WebView webView;

    public boolean goToMain;

    /**
     * AltaUsuario
     */
    private AltaUsuario altaUsuario;
    public boolean isOpenFromMenu;
    /**
     * Bare viewer with no title, so the title-based action bar changes are skipped unless
     * isOpenFromMenu is set.
     */
    public static VisorWebView newInstance(String url) {
        VisorWebView fragment = new VisorWebView();
        fragment.url = url;
        fragment.altaUsuario = null;
        return fragment;
    }
    /**
     * A non-empty title sets the action bar in onResume and restores it in onDestroy.
     */
    public static VisorWebView newInstance(String url, String title) {
        VisorWebView fragment = new VisorWebView();
        fragment.url = url;
        fragment.altaUsuario = null;
        fragment.title= title;
        return fragment;
    }

    /**
     * Keeps the AltaUsuario so onDestroy can call RetornarAltaUsuario on it.
     */
    public static VisorWebView newInstance(String url, AltaUsuario altaUsuario) {
        VisorWebView fragment = new VisorWebView();
        fragment.url = url;
        fragment.altaUsuario = altaUsuario;
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        // isOpenFromMenu is checked before the title, which may be null in this branch.
        if(isOpenFromMenu){
            mListener.Custom_ActionBar(PMenu.BACK_BUTTON, title, PMenu.INVISIBLE);
        }
        else {
            if (title != null && !title.equalsIgnoreCase("")) {
                mListener.Custom_ActionBar(PMenu.VOLVER_ICON, title, PMenu.PROMOCIO);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped for viewers built by the first two factories, which set altaUsuario to null.
        if(altaUsuario != null){
            altaUsuario.RetornarAltaUsuario();
        }
        if (title != null && !title.equalsIgnoreCase("")) {
            // goToMain chooses between the main menu title and the promotions title for the action
            // bar left behind.
            if(goToMain){
                mListener.Custom_ActionBar(0, getString(R.string.menuTitle), PMenu.INVISIBLE);
            }
            else{
                mListener.Custom_ActionBar(PMenu.BACK_BUTTON, getString(R.string.promocionesMenu), PMenu.PROMOCIO);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_view, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach views underneath
            }
        });

        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // This anonymous subclass overrides MyCustomWebViewClient's handler, so only the override
        // below runs for navigations.
        webView.setWebViewClient(new MyCustomWebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL not starting with "intent:" reaches return false, so the WebView loads
                // it itself; for example an https link.
                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing component and selector leaves
                            // resolution to the intent's action, data and categories.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Play store intent links skip this branch even when resolvable and go
                            // on to the fallback lookup.
                            if (view.getContext().getPackageManager().resolveActivity(intent, 0) != null && !url.startsWith("intent://play.google.com")) {
                                startActivity(intent);
                                return true;
                            }
                            // try to find fallback
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            // The fallback is an extra carried inside the intent URI and is loaded
                            // in this WebView.
                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl);
                                return true;
                            }
                            // With no fallback the navigation is still reported handled, so the
                            // WebView does not try to load the intent: URL.
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        //not an intent uri
                    }
                }
                return false;
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(url);

        return rootView;
    }

    /**
     * Controlador de visor web
     */
    private class MyCustomWebViewClient extends WebViewClient {
        /**
         * Loads every URL in this same view and reports it handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
