package obraro.com.obraro.Obraro;

// Listener for the boolean field's events
interface BooleanFieldCustomEvent {

    /**
     * Fired after every setValue call, including the initial one during view creation.
     */
    void onChangeSelectDone();

    void onTextClick();
    void onText2Click();
}
