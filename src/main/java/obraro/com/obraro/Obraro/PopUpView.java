/*
 * Shows a notification in a full-screen dialog, choosing the layout by its tipoPopUp value: 1
 * shows its text, 2 loads its URL in a WebView, and 3 loads its image through ImageLoader. In each
 * of those three cases a close button reports the notification to the PMenu delegate through
 * PopUpClosed and then dismisses the dialog. With no notification the web-view layout is inflated
 * but nothing is loaded and no button is wired. newInstance stores the notification and delegate,
 * which are read later in onCreateView and when closing.
 */
package obraro.com.obraro.Obraro;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import obraro.com.obraro.R;
import obraro.com.obraro.model.Notification;

import java.net.URISyntaxException;

public class PopUpView extends DialogFragment {

	private Notification notification;
	/**
	 * Created only for image notifications (type 3); it stays null for the other types.
	 */
	public ImageLoader imageLoader;
	/**
	 * Found and hidden only for type 3, then handed to DisplayImage together with the image view.
	 */
	RelativeLayout bottonLayout;
    private PMenu delegate;

	public static PopUpView newInstance(Notification data, PMenu delegate) {
		PopUpView frag = new PopUpView();
		frag.notification = data;
        frag.delegate = delegate;
		return frag;
	}

	@Override
	public void onStart(){
	    super.onStart();
	    // The size is set in onStart because the dialog window exists by then; getDialog is null
	    // when the fragment is not shown as a dialog, hence the check.
	    Dialog dialog = getDialog();
	    if (dialog != null) {
	        int width = ViewGroup.LayoutParams.MATCH_PARENT;
	        int height = ViewGroup.LayoutParams.MATCH_PARENT;
	        dialog.getWindow().setLayout(width, height);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// The panel theme is applied here, before the dialog is created, so the style takes effect
		// on it.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	     return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		View rootView = null;
		
		// No notification: the web-view layout is shown without loading any page.
		if (notification == null) {
			rootView = inflater.inflate(R.layout.pop_up_webview, container, false);
		} else {
			if (notification.tipoPopUp == 1) {
				//notificacion de texto
				rootView = inflater.inflate(R.layout.pop_up_text, container, false);

				TextView instrucciones = (TextView) rootView.findViewById(R.id.popupInstucciones);
				Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
				instrucciones.setTypeface(customFont);
				instrucciones.setText(notification.textoPopUp);

				TextView boton = (TextView) rootView.findViewById(R.id.cerrarButton);
				Typeface customFont2 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
				boton.setTypeface(customFont2);
				boton.setText(getString(R.string.cerrar));
				boton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						marcarComoLeido();
					}
				});
				
			} else if (notification.tipoPopUp == 2) {
				//notificacion de web page
				rootView = inflater.inflate(R.layout.pop_up_webview, container, false);

				WebView webView = (WebView) rootView.findViewById(R.id.webView);
			    // JavaScript is enabled because the notification's page is loaded as given and may
			    // rely on scripts.
			    webView.getSettings().setJavaScriptEnabled(true); // enable javascript

			    // The anonymous override replaces MyCustomWebViewClient's method, so ordinary URLs
			    // return false and the WebView loads them itself; only intent: URIs get special
			    // handling.
			    webView.setWebViewClient(new MyCustomWebViewClient() {
			        @Override
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// intent: links open a matching app, otherwise their browser fallback
						if (url.startsWith("intent:")) {
							try {
								Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								if (intent != null) {
									// Adding BROWSABLE and clearing the component and selector
									// leave an implicit intent, so it can only reach activities
									// that accept browsable links, not a component named in the
									// URI.
									intent.addCategory(Intent.CATEGORY_BROWSABLE);
									intent.setComponent(null);
									intent.setSelector(null);
									// The intent starts only if some activity resolves it and it
									// does not begin with the excluded store host prefix;
									// otherwise the URI's browser_fallback_url extra, if present,
									// is loaded in this same WebView.
									if (view.getContext().getPackageManager().resolveActivity(intent, 0) != null && !url.startsWith("intent://play.google.com")) {
										startActivity(intent);
									} else {
										String fallbackUrl = intent.getStringExtra("browser_fallback_url");
										if (fallbackUrl != null) {
											view.loadUrl(fallbackUrl);
										}
									}
									// True is returned whether or not anything launched, so the
									// WebView never tries to load the intent: URI itself.
									return true;
								}
							} catch (URISyntaxException e) {
								// A malformed intent URI returns false and is left to the
								// WebView's default handling.
								return false;
							}
						}

			            return false;
			        }
			    });
			    
			    webView.getSettings().setBuiltInZoomControls(true);
			    webView.loadUrl(notification.urlPopUp);
				
			    TextView boton = (TextView) rootView.findViewById(R.id.cerrarButton);
				Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
				boton.setTypeface(customFont);
				boton.setText(getString(R.string.cerrar));
				boton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						marcarComoLeido();
					}
				});
			} else if (notification.tipoPopUp == 3) {
				//notificacion de imagen
				imageLoader=new ImageLoader(ObraroAplication.getAppContext().getApplicationContext());
				rootView = inflater.inflate(R.layout.pop_up_image, container, false);

				bottonLayout = (RelativeLayout) rootView.findViewById(R.id.bottonLayout);
				bottonLayout.setVisibility(View.INVISIBLE);
				
				ImageView instrucciones = (ImageView) rootView.findViewById(R.id.imageInstructions);
				// A null or empty image string skips loading, leaving the image view as the layout
				// defines it.
				if (notification.imagenPopUp != null && notification.imagenPopUp.length() > 0) {
					imageLoader.DisplayImage(notification.imagenPopUp, instrucciones, bottonLayout);

				}

				TextView boton = (TextView) rootView.findViewById(R.id.cerrarButton);
				Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_700.otf");
				boton.setTypeface(customFont);
				boton.setText(getString(R.string.cerrar));
				boton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						marcarComoLeido();
					}
				});
				
			} 
		}

		// For a notification whose tipoPopUp is not 1, 2 or 3, rootView is still null here and
		// null is returned.
		return rootView;
	}

	/**
	 * The delegate is told first and is optional; with no delegate the dialog just closes.
	 */
	private void marcarComoLeido() {
		if (delegate != null) {
			delegate.PopUpClosed(notification);
		}

		PopUpView.this.dismiss();
	}

	/**
	 * Base client that loads every clicked link inside the same WebView and reports it as handled.
	 */
	private class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
