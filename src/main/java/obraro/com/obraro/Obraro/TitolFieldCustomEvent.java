package obraro.com.obraro.Obraro;

// Listener for the add image of TitolField
interface TitolFieldCustomEvent {
    void onClickAddItem();
}
