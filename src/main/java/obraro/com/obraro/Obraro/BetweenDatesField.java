/*
 * Shows a date range as two tappable text views and a consult button, and reports to a listener.
 * The start and end dates travel through the fragment arguments, are read in onCreate and are
 * shown in onCreateView, so onCreate must run first. Tapping either text opens a date picker
 * seeded with that date, and a PickDate callback writes the choice back. Changing a date calls the
 * listener with nulls; the consult button checks the order and passes both dates.
 */
package obraro.com.obraro.Obraro;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BetweenDatesField extends Fragment {

    private TextView tStartDate, tEndDate, btnConsultar;
    /**
     * The current range: set from the arguments, replaced by each pick, and passed on consult;
     * both stay null when the fragment has no arguments.
     */
    private Date StartDate, EndDate;
    /**
     * The picker that is open, kept so PickDate can hide it once a date is set; each
     * MostrarCalendario call replaces it.
     */
    private DatePickerDialog dialogData;

    private BetweenDatesFieldCustomEvent mListener;

    /**
     * May stay null; every call site checks for null before use.
     */
    public void setCustomEventListener(BetweenDatesFieldCustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * Keys "1" and "2" must match the ones onCreate reads; fragment arguments survive the
     * framework recreating the fragment, so the dates come back after recreation.
     */
    public static BetweenDatesField newInstance(Date InicialDate, Date EndDate) {
        BetweenDatesField mFragment = new BetweenDatesField();

        Bundle args = new Bundle();
        args.putSerializable("1", InicialDate);
        args.putSerializable("2", EndDate);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            StartDate = (Date)getArguments().getSerializable("1");
            EndDate = (Date)getArguments().getSerializable("2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.between_dates_field, container, false);

        tStartDate = (TextView)rootView.findViewById(R.id.start_date);
        tEndDate = (TextView)rootView.findViewById(R.id.end_date) ;
        btnConsultar = (TextView)rootView.findViewById(R.id.button);

        // These already hold the argument dates because onCreate has run before onCreateView.
        tStartDate.setText(Utils.dateToString(StartDate));
        tEndDate.setText(Utils.dateToString(EndDate));

        tStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarCalendario(v.getContext(), true);
            }
        });

        tEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarCalendario(v.getContext(), false);
            }
        });

        btnConsultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Days are compared, not times of day, so equal days pass. A reversed range shows
                // an error dialog and the listener is not called.
                if (Utils.dateToStringForServer(StartDate).compareTo(Utils.dateToStringForServer(EndDate)) > 0) {
                    Utils.mostrarOneButton(getActivity(), getString(R.string.error), getString(R.string.fechaInferiorSuperior));
                }else if (mListener != null) {
                    mListener.onConsult(StartDate, EndDate);
                }
            }
        });

        return rootView;
    }

    /**
     * Seeds the picker from the date bStartDate selects. Calendar.MONTH is zero-based, as
     * DatePickerDialog expects, so a date in March passes month 2; Calendar.DATE is the day of the
     * month.
     */
    private void MostrarCalendario(Context mContext, boolean bStartDate) {
        Calendar vCalendar= Calendar.getInstance();
        if (bStartDate)
            vCalendar.setTime(StartDate);
        else
            vCalendar.setTime(EndDate);
        dialogData = new DatePickerDialog(mContext, new PickDate(bStartDate), vCalendar.get(Calendar.YEAR), vCalendar.get(Calendar.MONTH), vCalendar.get(Calendar.DATE));
        dialogData.updateDate(vCalendar.get(Calendar.YEAR), vCalendar.get(Calendar.MONTH), vCalendar.get(Calendar.DATE));
        dialogData.show();
    }

    /**
     * Remembers which end of the range it edits, so one class serves both text views.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener {
        private boolean bStartDate;
        public PickDate(boolean bStartDate) {
            this.bStartDate = bStartDate;
        }

        @Override
        public void onDateSet(DatePicker View, int year, int monthOfYear, int dayOfMonth) {
            String sNewDate, sOldDate;

            View.updateDate(year,monthOfYear,dayOfMonth);

            // The picked day at midnight, so two picks of the same day are equal.
            Calendar vCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

            Date dData = vCalendar.getTime();
            // Old and new are compared as formatted text, so picking the day already shown changes
            // nothing further. Only a real change calls the listener, with nulls meaning "range
            // edited" rather than "consult".
            sNewDate = Utils.dateToString(dData);
            if (bStartDate) {
                sOldDate = Utils.dateToString(StartDate);
                StartDate = dData;
                tStartDate.setText(Utils.dateToString(StartDate));
            }
            else {
                sOldDate = Utils.dateToString(EndDate);
                EndDate = dData;
                tEndDate.setText(Utils.dateToString(EndDate));
            }
            dialogData.hide();

            if (!sNewDate.equals(sOldDate))
                if (mListener != null)
                    mListener.onConsult(null,null);
        }
    }
}
