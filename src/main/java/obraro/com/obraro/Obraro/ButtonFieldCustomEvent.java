/*
 * Callback through which ButtonField reports a tap to its host.
 */
package obraro.com.obraro.Obraro;

interface ButtonFieldCustomEvent {
    void onClickButton();
}
