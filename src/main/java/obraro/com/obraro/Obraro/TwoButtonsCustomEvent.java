package obraro.com.obraro.Obraro;

// Listener for the two buttons of TwoButtons
interface TwoButtonsCustomEvent {
    void onClickButtonLeft();
    void onClickButtonRight();
}
