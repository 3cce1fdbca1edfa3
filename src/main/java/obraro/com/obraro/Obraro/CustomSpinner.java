/*
 * Adds open and close notifications to a Spinner. performClick, which runs when the spinner is
 * tapped, marks it open and tells the listener. Closing is reported only when the owner calls
 * performClosedEvent, which clears the flag that hasBeenOpened returns.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its listener when its drop-down opens and, through performClosedEvent, when
 * it closes.
 */
public class CustomSpinner extends Spinner {
    private ICustomSpinner_EventsListener mListener;
    /**
     * True from performClick until performClosedEvent.
     */
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(ICustomSpinner_EventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The flag is set and the listener told before the drop-down opens; a null listener only
        // skips the notification.
        mOpenInitiated = true;
        if (mListener != null)
            mListener.onSpinnerOpened();
        return super.performClick();
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null)
            mListener.onSpinnerClosed();
    }
}
