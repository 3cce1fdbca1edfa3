package obraro.com.obraro.Obraro;

/**
 * Behavioral interface to intercept spinner events
 */
public interface ICustomSpinner_EventsListener {
	/**
	 * Called when the spinner's dropdown opens.
	 */
	void onSpinnerOpened();

	/**
	 * Called when the spinner's dropdown closes.
	 */
	void onSpinnerClosed();
}
