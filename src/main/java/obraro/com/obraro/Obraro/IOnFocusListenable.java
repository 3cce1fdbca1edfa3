/*
 * Callback contract that reports a window focus change as a boolean.
 */
package obraro.com.obraro.Obraro;

public interface IOnFocusListenable {
    void onWindowFocusChanged(boolean hasFocus);
}
