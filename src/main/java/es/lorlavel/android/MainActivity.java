/*
 * Hosts the app's four tabs as fragments in one container and drives them from the toolbar menu.
 * Each tab's tag is the string form of its menu item id, which lets onCreateOptionsMenu match
 * items against activeTag. Selecting an item calls changeFragment, which hides every existing tab
 * fragment and then shows or adds the chosen one. It then invalidates the menu, so the menu is
 * rebuilt with the active item highlighted and the title updated. Fragments are hidden rather than
 * replaced, so each keeps its views and state, and CatalogFragment sees the switch through
 * onHiddenChanged.
 */
package es.lorlavel.android;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.lorlavel.android.text.style.CustomTextAppearanceSpan;

public class MainActivity extends AppCompatActivity {

    /**
     * Tags double as menu item ids in string form; changing one without the other breaks the
     * highlight match in onCreateOptionsMenu.
     */
    private static final String TAB_TAG_SHOP = String.valueOf(R.id.action_shop);
    private static final String TAB_TAG_EVENTS = String.valueOf(R.id.action_events);
    private static final String TAB_TAG_CATALOG = String.valueOf(R.id.action_catalog);
    private static final String TAB_TAG_STORES = String.valueOf(R.id.action_stores);

    /**
     * Tag of the tab last passed to changeFragment; it is read each time the menu is rebuilt.
     */
    private String activeTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                setActionBarTitle(getString(R.string.app_name));
            }
        }

        // Runs on every creation. After recreation, the fragments the fragment manager restored
        // are found by tag, so the shop tab is shown rather than added twice.
        changeFragment(TAB_TAG_SHOP);
    }

    /**
     * Sets both the activity title and a styled action bar title, with the span covering the whole
     * text.
     */
    protected void setActionBarTitle(String title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new CustomTextAppearanceSpan(this, R.style.TitleBarText), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Log.v(getClass().getSimpleName(), "Action bar set up");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        for (int i=0 ; i<menu.size() ; i++) {
            final MenuItem m = menu.getItem(i);
            String itemId = String.valueOf(m.getItemId());
            // The events item is hidden from the menu, though onOptionsItemSelected still handles
            // its id.
            m.setVisible(!itemId.equals(TAB_TAG_EVENTS));
            View v = m.getActionView();
            //Set custom view to the menu item
            if (v != null && v.getId() == R.id.top_menu_item_layout) {
                ((TextView) v.findViewById(R.id.menu_item_text)).setText(m.getTitle());
                ((ImageView) v.findViewById(R.id.menu_item_image)).setImageDrawable(m.getIcon());
                // A custom action view takes its own clicks, so they are forwarded to
                // onOptionsItemSelected to reach changeFragment.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOptionsItemSelected(m);
                    }
                });
                // Only the active tab's item gets the highlight background and sets the title;
                // shop and stores use their own title strings, and the others use the menu title.
                if (itemId.equals(activeTag)) {
                    if (m.getItemId() == R.id.action_shop) {
                        setActionBarTitle(getString(R.string.tab_shop_title));
                    } else if (m.getItemId() == R.id.action_stores) {
                        setActionBarTitle(getString(R.string.tab_stores_title));
                    } else {
                        setActionBarTitle((String) m.getTitle());
                    }
                    v.setBackgroundResource(R.drawable.backgroung_top_item);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_shop) {
            changeFragment(TAB_TAG_SHOP);

            return true;
        }
        else if (id == R.id.action_events) {
            changeFragment(TAB_TAG_EVENTS);

            return true;
        }
        else if (id == R.id.action_catalog) {
            changeFragment(TAB_TAG_CATALOG);

            return true;
        }
        else if (id == R.id.action_stores) {
            changeFragment(TAB_TAG_STORES);

            return true;
        }

        // Returning false leaves any other id to default handling.
        return false;
    }

    private void changeFragment(String tabTag) {
        Log.d(getClass().getSimpleName(), "Fragment change");
        FragmentManager fm = getSupportFragmentManager();
        // All four fragments are looked up so each existing one can be hidden; a null result means
        // that tab was never opened.
        ShopFragment shopFragment = (ShopFragment) fm.findFragmentByTag(TAB_TAG_SHOP);
        EventsFragment eventsFragment = (EventsFragment) fm.findFragmentByTag(TAB_TAG_EVENTS);
        CatalogFragment catalogFragment = (CatalogFragment) fm.findFragmentByTag(TAB_TAG_CATALOG);
        StoresFragment storesFragment = (StoresFragment) fm.findFragmentByTag(TAB_TAG_STORES);
        FragmentTransaction transaction = fm.beginTransaction();
        if (shopFragment != null) {
            transaction.hide(shopFragment);
        }
        if (eventsFragment != null) {
            transaction.hide(eventsFragment);
        }
        if (catalogFragment != null) {
            transaction.hide(catalogFragment);
        }
        if (storesFragment != null) {
            transaction.hide(storesFragment);
        }
        // Only the chosen tab is then shown, or created and added on first use; an unknown tag
        // leaves every tab hidden.
        if (tabTag.equalsIgnoreCase(TAB_TAG_SHOP)) {
            if (shopFragment == null) {
                shopFragment = new ShopFragment();
                transaction.add(R.id.realtabcontent, shopFragment, TAB_TAG_SHOP);
            } else {
                transaction.show(shopFragment);
            }
        } else if (tabTag.equalsIgnoreCase(TAB_TAG_EVENTS)) {
            if (eventsFragment == null) {
                eventsFragment = new EventsFragment();
                transaction.add(R.id.realtabcontent, eventsFragment, TAB_TAG_EVENTS);
            } else {
                transaction.show(eventsFragment);
            }
        } else if (tabTag.equalsIgnoreCase(TAB_TAG_CATALOG)) {
            if (catalogFragment == null) {
                catalogFragment = new CatalogFragment();
                transaction.add(R.id.realtabcontent, catalogFragment, TAB_TAG_CATALOG);
            } else {
                transaction.show(catalogFragment);
            }
        } else if (tabTag.equalsIgnoreCase(TAB_TAG_STORES)) {
            if (storesFragment == null) {
                storesFragment = new StoresFragment();
                transaction.add(R.id.realtabcontent, storesFragment, TAB_TAG_STORES);
            } else {
                transaction.show(storesFragment);
            }
        }
        // activeTag is set and the menu invalidated after the commit, so the rebuilt menu
        // highlights the new tab.
        transaction.commit();
        activeTag = tabTag;
        supportInvalidateOptionsMenu();
    }
}
