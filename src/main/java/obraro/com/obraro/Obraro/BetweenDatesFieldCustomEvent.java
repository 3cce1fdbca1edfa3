package obraro.com.obraro.Obraro;

import java.util.Date;

// Listener for the date range field's events
interface BetweenDatesFieldCustomEvent {
    // Called with the chosen range on consult, or with nulls when a date has changed
    void onConsult(Date StartDate, Date EndDate);
}
