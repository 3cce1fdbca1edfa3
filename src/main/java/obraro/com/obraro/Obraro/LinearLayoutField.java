/*
 * Fragment that hosts other fragments in a vertical container. AddFragment commits each child into
 * that container, or queues it if the view does not exist yet, and onCreateView flushes the queue
 * once the container has its id. RemoveAll removes all added children in one pass, but only while
 * the fragment is resumed. The two lists and the mIsResumed flag are the state these calls share.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obraro.com.obraro.R;

import java.util.ArrayList;

public class LinearLayoutField extends Fragment {

    private View vLinearLayoutField;
    private LinearLayout lnDinamic;

    /**
     * The counter is static, so it is shared by every instance. The first view created gets 95001
     * and each later one a higher id, so several hosts on one screen get different container ids.
     */
    private static int IdVista = 95000;
    private int getNextIdVista() {
        return ++IdVista;
    }

    private int iDinamicID;

    private ArrayList<Fragment> lstFragmentsADDED;
    private ArrayList<Fragment> lstFragmentsWAIT;

    /**
     * This is true from view creation or resume until pause, and RemoveAll does nothing while it
     * is false.
     */
    private boolean mIsResumed;

    public static LinearLayoutField newInstance() {
        LinearLayoutField f = new LinearLayoutField();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mIsResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mIsResumed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsResumed = true;

        vLinearLayoutField = inflater.inflate(R.layout.linear_layout_field, container, false);

        lnDinamic = (LinearLayout) vLinearLayoutField.findViewById(R.id.lnDinamic);

        // The id is set on the container so it can be the target of transaction1.add. A new id is
        // taken every time the view is created.
        iDinamicID = getNextIdVista();

        lnDinamic.setId(iDinamicID);

        // ADD FRAAGMENTS PENDENTS
        if ( lstFragmentsWAIT != null ) {
            for ( Fragment fragment : lstFragmentsWAIT ) {
                AddFragment(fragment);
            }

            lstFragmentsWAIT.clear();
            lstFragmentsWAIT = null;
        }

        return vLinearLayoutField;
    }

    public void setVisibility(int Visibility) {
        if ( vLinearLayoutField != null ) {
            vLinearLayoutField.setVisibility(Visibility);
        }
    }

    public void AddFragment(Fragment newFragment) {
        FragmentActivity act = this.getActivity();
        // Adding goes ahead when there is no activity, when the activity is not a PMenu, or when
        // the PMenu is still alive. Otherwise the fragment is dropped and not queued.
        if(act == null || !(act instanceof PMenu) || ((PMenu) act).isActivityAlive) {
            if ( lnDinamic != null ) {
                FragmentManager manager1=getFragmentManager();
                FragmentTransaction transaction1=manager1.beginTransaction();
                // The child goes into this fragment's container through getFragmentManager, and is
                // tracked in lstFragmentsADDED so RemoveAll can find it later.
                transaction1.add(iDinamicID, newFragment);
                transaction1.commit();

                if ( lstFragmentsADDED == null ) {
                    lstFragmentsADDED = new ArrayList<Fragment>();
                }

                lstFragmentsADDED.add(newFragment);
            } else {
                if ( lstFragmentsWAIT == null ) {
                    lstFragmentsWAIT = new ArrayList<Fragment>();
                }

                // The fragment is held here until onCreateView creates the container.
                lstFragmentsWAIT.add(newFragment);
            }
        }
    }

    public void RemoveAll() {
        // When the fragment is not resumed nothing is removed and the list is kept, so a later
        // call can still remove those children. Each child is removed in its own transaction.
        if ( mIsResumed && lstFragmentsADDED != null ) {
            FragmentManager manager1=getFragmentManager();

            for ( Fragment fragment : lstFragmentsADDED ) {
                FragmentTransaction transaction1 = manager1.beginTransaction();
                transaction1.remove(fragment);
                transaction1.commit();
            }

            lstFragmentsADDED.clear();
            lstFragmentsADDED = null;
        }
    }
}
