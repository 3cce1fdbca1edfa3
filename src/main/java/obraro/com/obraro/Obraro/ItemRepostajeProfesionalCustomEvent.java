/*
 * Package-private callback with no arguments, fired when a refuelling item is tapped.
 */
package obraro.com.obraro.Obraro;

interface ItemRepostajeProfesionalCustomEvent {
    void onClick();
}
