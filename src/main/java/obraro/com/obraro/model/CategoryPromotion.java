/*
 * Holds one promotion category read from a JSON object. The static key names are the fields it
 * expects. Parsing uses opt getters, so a missing key gives an empty string or 0 rather than an
 * exception.
 */
package obraro.com.obraro.model;

import org.json.JSONObject;

public class CategoryPromotion {

    public static String krootCategoryJSON = "categorias";
    public static String kidCategoryJSON = "id_categoria";
    public static String ktituloCategoryJSON = "titulo";
    public static String kimageCategoriJSON = "imagen";
    public static String kurlCategoryJSON = "url";
    public static String ktipoCategoryJSON = "tipo";
    public static String ksizeCategoryJSON = "size";

    public String id_categoria;
    public String titulo_categoria;
    public String imagen_categoria;
    public String url_catagoria;
    public int tipo_categoria;
    public int size_categoria;

    public CategoryPromotion() {
    }

    /**
     * Overwrites every field on each call; with an empty object all strings become empty and both
     * ints 0.
     */
    public void setCategoryJSON(JSONObject jsonCategory) {
        id_categoria = jsonCategory.optString(kidCategoryJSON);
        titulo_categoria = jsonCategory.optString(ktituloCategoryJSON);
        imagen_categoria = jsonCategory.optString(kimageCategoriJSON);
        url_catagoria = jsonCategory.optString(kurlCategoryJSON);
        tipo_categoria = jsonCategory.optInt(ktipoCategoryJSON);
        size_categoria = jsonCategory.optInt(ksizeCategoryJSON);
    }
}
