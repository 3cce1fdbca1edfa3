package obraro.com.obraro.ServiceTools;

/**
 * One name=value pair of a request's URL, pasted as it is.
 */
public class UrlArgument {
    private String name;
    private String value;

    public UrlArgument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
