/*
 * Lists the user's saved credit cards as tappable rows and hands the tapped card to ARepostar to
 * pay. Each card becomes a TextButtonField added into the ln2 layout. Its click looks the card up
 * again by idPayment, and Close then calls RealizarPago and pops the back stack. The action bar
 * title is set on resume and replaced with TextDestroy on destroy.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.CreditCard;

public class SeleccionaTarjeta extends MainFragment {

    /**
     * Title passed to the action bar in onDestroy, replacing this screen's title.
     */
    private String TextDestroy;
    private ARepostar repostar;

    public static SeleccionaTarjeta newInstance(ARepostar pRepostar, String TextDestroy) {
        SeleccionaTarjeta fragment = new SeleccionaTarjeta();

        fragment.repostar = pRepostar;

        fragment.TextDestroy = TextDestroy;

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mView = inflater.inflate(R.layout.dinamic_view2, container, false);

        // consume los clics para que no lleguen a la vista de debajo
        mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.ln2);

        int idLayout = layout.getId();

        // Adds one row per card, in the order of userData.creditCards. An empty list leaves the
        // layout blank.
        for (CreditCard creditCard : SingletonObraro.getInstance().userData.creditCards) {

            // Captured per iteration so each row's listener looks up its own card.
            final String idPayment = creditCard.idPayment;
            TextButtonField fragment = TextButtonField.newInstanceEsTarjeta(creditCard.refCard,creditCard.alias);

            AddFragment(idLayout, fragment);

            fragment.setCustomEventListener(new TextButtonFieldCustomEvent() {
                @Override
                public void onClick() {
                    // The card is fetched from the singleton by id at click time, not taken from
                    // the loop variable.
                    Close(SingletonObraro.getInstance().getCreditCardByID(idPayment));
                }
            });
        }

        return mView;
    }

    /**
     * Pays with the given card first, then pops the activity's back stack.
     */
    public void Close(CreditCard creditCard) {
        repostar.RealizarPago(creditCard);
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onResume() {

        super.onResume();

        mListener.Custom_ActionBar(PMenu.VOLVER_ICON,getString(R.string.seleccionarTarjeta), PMenu.SELECCIONAR_TARGETA);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Runs after super.onDestroy and sets the action bar back to the back button with
        // TextDestroy as its title.
        mListener.Custom_ActionBar(PMenu.BACK_BUTTON, TextDestroy, PMenu.MIS_DATOS_MENU);
    }

}
