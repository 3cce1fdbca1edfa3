package obraro.com.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.Obraro.CategoriasPromociones;
import obraro.com.obraro.Obraro.LavarAspirar;
import obraro.com.obraro.Obraro.MainFragment;
import obraro.com.obraro.Obraro.PMenu;
import obraro.com.obraro.Obraro.Promociones;
import obraro.com.obraro.Obraro.RecargarSaldoProfesional;
import obraro.com.obraro.Obraro.Repostar;
import obraro.com.obraro.Obraro.VisorWebView;
import obraro.com.obraro.Singleton.SingletonObraro;
import obraro.com.obraro.model.Promotion;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Promotion categories, the promotion list and the screen each kind of promotion opens. */
@RunWith(RobolectricTestRunner.class)
public class PromocionesTest {

    private static final String WEB = "https://app.fuelservice.example/web/";

    @ClassRule
    public static final ExternalResource server = StubServer.running();

    @Test
    public void promotionsFromTheMenu() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", true), "clave1234");
        CategoriasPromociones categories = categories(menu);
        // full tiles first, then the half tiles two a row; ImageLoader puts each picture in
        List<Fragment> tiles = categories.getChildFragmentManager().getFragments();
        assertEquals("Todas las promociones\nNovedades\nOfertas de la tienda\nClub\n", AppDriver.visibleTexts(categories.getView()));
        AppDriver.waitUntil(() -> picture(tiles.get(0), R.id.imageCategory) && picture(tiles.get(1), R.id.imageCategory)
                && picture(tiles.get(2), R.id.imageCategory1) && picture(tiles.get(2), R.id.imageCategory2));
        int width = menu.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (width * 0.348), tiles.get(0).getView().getLayoutParams().height);
        assertEquals((int) ((width / 2) * 0.696), tiles.get(2).getView().getLayoutParams().height);

        tiles.get(2).getView().findViewById(R.id.imageCategory2).performClick();
        assertEquals(WEB + "pagina.php?p=club", pageOf(menu));
        AppDriver.back(menu);
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) == categories);

        tiles.get(0).getView().findViewById(R.id.label).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Promociones);
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstPromociones);
        AppDriver.waitUntil(() -> list.getCount() == 10);
        tap(list, "Ofertas de la tienda");
        assertEquals(WEB + "pagina.php?p=ofertas", pageOf(menu));
        AppDriver.back(menu);
        tap(list, "Café gratis del club");
        assertEquals(WEB + "club.php?promocion=9&id=" + SingletonObraro.getInstance().userData.tokenUser, pageOf(menu));

        assertTrue(opens(menu, "5 € menos al repostar") instanceof Repostar);
        assertTrue(opens(menu, "2 € menos en el lavado") instanceof LavarAspirar);
        assertEquals("Lavar", ((TextView) menu.findViewById(R.id.ActionBarText)).getText().toString());
        // the professional screen opens with its top-up on top
        assertTrue(opens(menu, "20 € extra al recargar") instanceof RecargarSaldoProfesional);
    }

    @Test
    public void rowsShowTheStateAndAnInactivePromotionOnlyItsConditions() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        ListView list = promotionList(menu);
        MainFragment promotions = AppDriver.topScreen(menu);
        View expired = row(list, "Verano 2023", null);
        assertEquals(Color.GRAY, ((TextView) expired.findViewById(R.id.text)).getCurrentTextColor());
        assertEquals(View.GONE, expired.findViewById(R.id.imatgeEstado).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Café gratis del club", null).findViewById(R.id.imatgeEstado).getVisibility());
        // a reused row takes the look of its new promotion: an active one is not grey, an image is shown again
        View reused = row(list, "5 € menos al repostar", expired);
        assertEquals(menu.getColor(R.color.grisFosc), ((TextView) reused.findViewById(R.id.text)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.imatge).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Verano 2023", reused).findViewById(R.id.imatge).getVisibility());
        // and keeps its icon when the picture of the promotion it showed before comes late
        ImageView icon = reused.findViewById(R.id.imatge);
        Drawable repostar = icon.getDrawable();
        View picture = row(list, "5 € menos al repostar", null).findViewById(R.id.imatge);
        AppDriver.waitUntil(() -> picture.getVisibility() == View.VISIBLE);
        assertSame(repostar, icon.getDrawable());

        tap(list, "Verano 2023");
        assertEquals("Promoción caducada el 30/09/2023.", AppDriver.lastAlertMessage());
        assertEquals(promotions, AppDriver.topScreen(menu));
    }

    /** A list whose load ends while the app is paused is loaded again when it comes back. */
    @Test
    public void aListLoadedWhilePausedLoadsOnResume() {
        PMenu menu = AppDriver.startLoggedIn(AppDriver.registerUser("clave1234", false), "clave1234");
        CategoriasPromociones categories = categories(menu);
        List<Runnable> held = AppDriver.holdBackgroundWork();
        categories.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.label).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Promociones);
        AppDriver.inBackgroundWhile(held);
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstPromociones);
        AppDriver.waitUntil(() -> list.getCount() == 10);
    }

    /** From the menu: the promotions tile, the full-list category, and its list once loaded. */
    static ListView promotionList(PMenu menu) {
        CategoriasPromociones categories = categories(menu);
        categories.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.label).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof Promociones);
        ListView list = AppDriver.topScreen(menu).getView().findViewById(R.id.lstPromociones);
        AppDriver.waitUntil(() -> list.getCount() > 0);
        return list;
    }

    static void tap(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++)
            if (((Promotion) list.getItemAtPosition(i)).promotionTitle.equals(title))
                list.performItemClick(null, i, i);
        AppDriver.idle();
    }

    private static CategoriasPromociones categories(PMenu menu) {
        menu.findViewById(R.id.menu_promociones).performClick();
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof CategoriasPromociones);
        CategoriasPromociones categories = (CategoriasPromociones) AppDriver.topScreen(menu);
        AppDriver.waitUntil(() -> ((ViewGroup) categories.getView().findViewById(R.id.ln_categories)).getChildCount() == 3);
        return categories;
    }

    /** The screen a promotion opens from a list reached afresh from the menu. */
    private static MainFragment opens(PMenu menu, String title) {
        while (AppDriver.topScreen(menu) != null)
            AppDriver.back(menu);
        tap(promotionList(menu), title);
        AppDriver.waitUntil(() -> !(AppDriver.topScreen(menu) instanceof Promociones));
        return AppDriver.topScreen(menu);
    }

    private static String pageOf(PMenu menu) {
        AppDriver.waitUntil(() -> AppDriver.topScreen(menu) instanceof VisorWebView);
        return shadowOf((WebView) AppDriver.topScreen(menu).getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The list's row of a promotion, drawn in a new row (reused null) or in a reused one. */
    private static View row(ListView list, String title, View reused) {
        for (int i = 0; i < list.getCount(); i++)
            if (((Promotion) list.getItemAtPosition(i)).promotionTitle.equals(title))
                return list.getAdapter().getView(i, reused, list);
        throw new AssertionError(title);
    }

    private static boolean picture(Fragment tile, int id) {
        return ((ImageView) tile.getView().findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }
}
