/*
 * Callback that a TextButtonField fires when its row or either label is tapped.
 */
package obraro.com.obraro.Obraro;

interface TextButtonFieldCustomEvent {

    void onClick();

}
