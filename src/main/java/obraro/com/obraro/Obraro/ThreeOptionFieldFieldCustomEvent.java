package obraro.com.obraro.Obraro;

// Listener for the selection of ThreeOptionField
interface ThreeOptionFieldFieldCustomEvent {
    void onChangeSelectDone();
}
