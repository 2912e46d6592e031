package es.lorlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import es.lorlavel.android.text.style.CustomTextAppearanceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnShopAndSwitchesTabsKeepingTheirFragments() throws Exception {
        try (LocalServer server = new LocalServer()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);

            assertTitle(activity, toolbar, R.string.tab_shop_title);
            Menu menu = toolbar.getMenu();
            // The events item stays out of the toolbar, though it can still be selected through
            // onOptionsItemSelected below.
            assertFalse(menu.findItem(R.id.action_events).isVisible());
            for (int id : new int[] {R.id.action_shop, R.id.action_catalog, R.id.action_stores}) {
                MenuItem item = menu.findItem(id);
                View view = item.getActionView();
                assertTrue(item.isVisible());
                // Each visible tab uses the top_menu_item_layout action view, whose text repeats
                // the item title and whose image is set.
                assertEquals(R.id.top_menu_item_layout, view.getId());
                assertEquals(item.getTitle(), ((TextView) view.findViewById(R.id.menu_item_text)).getText().toString());
                assertNotNull(((ImageView) view.findViewById(R.id.menu_item_image)).getDrawable());
                // Only the selected tab, shop at start, has a background.
                assertEquals(id == R.id.action_shop, view.getBackground() != null);
            }
            Fragment shop = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_shop));
            assertTrue(shop instanceof ShopFragment && shop.isVisible());

            clickTab(toolbar, R.id.action_stores);
            assertTitle(activity, toolbar, R.string.tab_stores_title);
            assertTrue(shop.isHidden());
            Fragment stores = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_stores));
            assertTrue(stores instanceof StoresFragment && stores.isVisible());
            assertNull(toolbar.getMenu().findItem(R.id.action_shop).getActionView().getBackground());
            assertNotNull(toolbar.getMenu().findItem(R.id.action_stores).getActionView().getBackground());

            clickTab(toolbar, R.id.action_catalog);
            // Only the plain text of the catalog title is compared here.
            assertEquals(activity.getString(R.string.tab_catalog), toolbar.getTitle().toString());
            assertTrue(stores.isHidden());

            clickTab(toolbar, R.id.action_shop);
            // Returning to shop must give back the same fragment instance, not a new one.
            assertSame(shop, activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_shop)));
            assertTrue(shop.isVisible());
            // Exactly one fragment may be visible at a time.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).count());

            // Called directly because the events item is not shown in the toolbar; the events
            // fragment must then be added, visible and have a view.
            activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_events));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment events = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_events));
            assertTrue(events instanceof EventsFragment && events.isVisible());
            assertNotNull(events.getView());
        }
    }

    @Test
    public void dummyTabContentGivesANewViewEachCall() {
        // The activity is built without setup; two calls with the same tag must still return
        // distinct views.
        DummyTabContent content = new DummyTabContent(Robolectric.buildActivity(MainActivity.class).get());
        assertNotSame(content.createTabContent("a"), content.createTabContent("a"));
    }

    private static void clickTab(Toolbar toolbar, int id) {
        // Idles after the click so the fragment transaction and the title change have run before
        // the caller asserts.
        toolbar.getMenu().findItem(id).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title must be a Spanned with the expected text and exactly one CustomTextAppearanceSpan
     * anywhere in it.
     */
    private static void assertTitle(MainActivity activity, Toolbar toolbar, int titleId) {
        Spanned title = (Spanned) toolbar.getTitle();
        assertEquals(activity.getString(titleId), title.toString());
        assertEquals(1, title.getSpans(0, title.length(), CustomTextAppearanceSpan.class).length);
    }
}
