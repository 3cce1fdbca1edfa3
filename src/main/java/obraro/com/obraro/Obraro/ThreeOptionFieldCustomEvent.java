package obraro.com.obraro.Obraro;

// Listener for the selection of ThreeOptionField
interface ThreeOptionFieldCustomEvent {
    void onChangeSelectDone();
}
