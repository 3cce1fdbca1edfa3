package obraro.com.obraro.Obraro;

import android.content.Context;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.model.Refueling;

/**
 * Base of the app's screens. The host activity (PMenu or LoginActivity) is the listener that stacks
 * the screens and owns the action bar.
 */
public class MainFragment extends Fragment {

    protected OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void TransaccioFragment(Fragment f);
        void DesencuarFragment(Boolean checkRatePrompShow);
        int ActionBarHeight();
        int screenWidth();
        int screenHeight();
        void SetVisibility_MenuRepostajeProfesional(boolean isVisible);
        void Custom_ActionBar(int modeBack, String sTitle, int modeRight);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    /**
     * Adds a field or cell inside this screen; it goes with the screen when the screen is closed.
     */
    public void AddFragment(int iContainerID, Fragment fragment) {
        getChildFragmentManager().beginTransaction().add(iContainerID, fragment).commit();
    }

    public void DesencuarFragment(boolean checkRatePrompShow) {
        mListener.DesencuarFragment(checkRatePrompShow);
    }

    public void mostrarOneButton(String title, String message) {
        Utils.mostrarOneButton(getActivity(), title, message);
    }

    /**
     * Shows the ticket's code; closing it closes this screen too.
     */
    public void mostrarCodigoBarras(Refueling refueling, boolean newTicket) {
        MostrarBarCode.newInstance(this, refueling, newTicket).show(getActivity().getSupportFragmentManager(), "barcode");
    }
}
