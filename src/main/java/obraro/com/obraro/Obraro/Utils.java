/*
 * Static helpers with no shared state beyond two constants. They cover an MD5 hex digest used both
 * to sign requests and, in ConfirmarPago, to compare passwords; date formatting with fixed
 * patterns; email checks and ticket code grouping; fuel labels from resources; and small view,
 * dialog, colour and font tools. The date helpers build a new SimpleDateFormat on each call, so no
 * formatter is shared between threads.
 */
package obraro.com.obraro.Obraro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import obraro.com.obraro.BuildConfig;
import obraro.com.obraro.R;
import obraro.com.obraro.model.GasStation;
import obraro.com.obraro.model.Vehicle;

/**
 * Funciones de ayuda comunes: hashes y fechas para el servidor, dialogos, fuentes e imagenes.
 */
public class Utils {

    private static final String TAG = "Obraro";
    /**
     * A local part of letters, digits and ._%+-, then @, then a domain of letters, digits, dots
     * and hyphens, then a dot and two or more letters; a one-letter ending fails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    // ****************** servidor ************

    /**
     * MD5 en hexadecimal (minusculas) del texto en UTF-8.
     */
    public static String md5(String s) {
        try {
            // String.valueOf turns null into the text "null", so md5(null) hashes those four
            // characters instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned so that %02x always gives two digits: byte -1
                // becomes ff and 10 becomes 0a. The 16-byte digest therefore gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Fecha y hora actuales en UTC, "yyyyMMddHHmmss", para la URL y los hashes.
     */
    public static String getUTCFormattedDate() {
        // Locale.US keeps the digits ASCII whatever the device language, and UTC makes the result
        // independent of the device time zone; the result is 14 digits, year first.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Final de la URL de cada peticion: una marca de tiempo y su firma con el identificador de la app.
     */
    public static String getSecurityHash() {
        // Milliseconds since the epoch as decimal text. The same string is sent as ts and hashed,
        // so sh equals md5 of ts, a semicolon and the application id.
        String time = String.valueOf(System.currentTimeMillis());
        return "&ts=" + time + "&sh=" + md5(time + ";" + BuildConfig.APPLICATION_ID);
    }

    public static String getVersionApp() {
        return BuildConfig.VERSION_NAME;
    }

    // ****************** fechas ************

    public static String dateToString(Date date) {
        // Day first for display; dateToStringForServer gives year first with hyphens.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
    }

    public static String dateToStringForServer(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Fecha de un texto "dd/MM/yyyy", o null si no lo es.
     */
    public static Date getDate(String date) {
        // Parsing is lenient by default, so a day such as 32 rolls into the next month instead of
        // failing. A null input raises NullPointerException, which is caught, and null is
        // returned.
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    // ****************** textos ************

    public static boolean validateEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Codigo del ticket en grupos de cuatro caracteres.
     */
    public static String formatTicketCode(String code) {
        StringBuilder formatted = new StringBuilder();
        // Splits the code into blocks of four separated by spaces, e.g. ABCDEFGHIJ becomes ABCD
        // EFGH IJ; an empty code gives "", and a null code throws.
        for (int i = 0; i < code.length(); i += 4) {
            if (i > 0) formatted.append(' ');
            formatted.append(code, i, Math.min(i + 4, code.length()));
        }
        return formatted.toString();
    }

    /**
     * Nombre del combustible, o "" si no hay. El diesel Excellent lleva Plus en las estaciones que no venden
     * el Excellent Plus por separado.
     */
    public static String FuelToString(Vehicle.FuelType fuel, Resources resources, GasStation station) {
        if (fuel == null) return "";
        if (fuel.equals(Vehicle.FuelType.SinPlomo)) return resources.getString(R.string.tipoCombustibleSinPlomo);
        if (fuel.equals(Vehicle.FuelType.Gasolina98)) return resources.getString(R.string.tipoCombustibleSinPlomo98);
        if (fuel.equals(Vehicle.FuelType.DieselExcelencePlus)) return resources.getString(R.string.tipoCombustibleExellentPlus);
        if (fuel.equals(Vehicle.FuelType.Excellence)) {
            // A productoReal3 above 0 picks the plain label; otherwise, including when there is no
            // station, the label with Plus is used.
            return resources.getString(station != null && station.productoReal3 > 0
                    ? R.string.tipoCombustibleExellent : R.string.tipoCombustibleExellentConPlus);
        }
        if (fuel.equals(Vehicle.FuelType.GasolinaPlus)) return resources.getString(R.string.tipoCombustibleGasolinaPlus);
        if (fuel.equals(Vehicle.FuelType.Lavado)) return resources.getString(R.string.servicioLavado);
        if (fuel.equals(Vehicle.FuelType.Aspirado)) return resources.getString(R.string.servicioAspirado);
        // Any other type, Ninguno included, gives an empty label.
        return "";
    }

    /**
     * Reduce el tamano del texto hasta que cabe en el ancho dado.
     */
    public static void RecalcularTamanyText(String text, TextView textView, double maxWidth) {
        // Lowers the size by one pixel per step, measuring the given text with the view's paint
        // each time, and stops at 1 px. The text itself is not set here. E.g. text 120 px wide at
        // size 20 in a 100 px space ends at about 16.
        if (text == null || maxWidth <= 0) return;
        float size = textView.getTextSize();
        while (size > 1 && textView.getPaint().measureText(text) > maxWidth) {
            size--;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public static void Escriure(String text) {
        Log.d(TAG, text);
    }

    // ****************** vistas ************

    public static void mostrarOneButton(Activity activity, String title, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void HideKeyBoard(EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static Drawable getDrawable(Resources resources, int id) {
        return resources.getDrawable(id, null);
    }

    public static void mySetBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static Drawable changeColor(Drawable drawable, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    public static int myGetColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static float convertDpToPixel(float dp, Resources resources) {
        // dp times the screen density, e.g. 16 dp at density 2 gives 32 px.
        return dp * resources.getDisplayMetrics().density;
    }

    public static void AplicarTransparenciaImageView(ImageView imageView, int alpha) {
        // Alpha runs from 0, fully transparent, to 255, opaque.
        imageView.setImageAlpha(alpha);
    }

    public static int GetTransparenciaImageView(ImageView imageView) {
        return imageView.getImageAlpha();
    }

    /**
     * Sustituye la fuente del sistema del campo de Typeface indicado (p.ej. "SERIF") por una fuente de assets.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName)
            throws NoSuchFieldException, IllegalAccessException {
        // Replaces a static Typeface field through reflection, so every later use of that default
        // family, in any view, gets the asset font. A field name that does not exist raises
        // NoSuchFieldException for the caller.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
        field.setAccessible(true);
        field.set(null, typeface);
    }
}
