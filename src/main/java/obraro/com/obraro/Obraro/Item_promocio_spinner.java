/*
 * Immutable holder for one spinner entry: an integer key, display text, an optional Promotion that
 * may be null, and an EsDesplegable flag. All four are set in the constructor and only read back
 * through getters.
 */
package obraro.com.obraro.Obraro;

import obraro.com.obraro.model.Promotion;

public class Item_promocio_spinner {
    private int clau;
    private String text;
    private Promotion pr = null;
    private boolean EsDesplegable;

    public Item_promocio_spinner(int clau, String text, Promotion pr, boolean EsDesplegable){
        this.clau = clau;
        this.text = text;
        this.pr = pr;
        this.EsDesplegable = EsDesplegable;
    }

    public int getClau(){
        return this.clau;
    }

    public Promotion getPromotion() { return this.pr; }

    public String getText(){
        return this.text;
    }

    public boolean getEsDesplegable() { return this.EsDesplegable; }
}
