/*
 * Contract for two boolean queries an implementer answers: IsVisible and IsSplash.
 */
package obraro.com.obraro.Obraro;

public interface IValidate {
    boolean IsVisible();
    boolean IsSplash();
}
