/*
 * Covers the shop tab's WebView: it loads HOME with JavaScript on behind a splash, shows itself
 * when the first page finishes, mirrors load progress in a progress bar, keeps same-site links
 * inside and hands other links to an ACTION_VIEW intent, and toasts load errors. A second test
 * rebuilds the fragment's view and expects the page reached before to come back. No LocalServer is
 * used; the Robolectric WebView records the URLs it is asked to load, and the client callbacks are
 * fired by hand.
 */
package es.lorlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {

    /**
     * The start page the shop fragment must load first.
     */
    private static final String HOME = "https://www.retail.example/index.php?app=1";

    @Test
    public void showsTheShopSiteBehindTheSplashFollowingProgressLinksAndErrors() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View view = shopFragment(controller).getView();
        WebView webView = view.findViewById(R.id.webView);
        View splash = view.findViewById(R.id.splash);
        ShadowWebView shadowWebView = shadowOf(webView);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Page finished is fired through the registered client; only then does the splash give way
        // to the WebView.
        shadowWebView.getWebViewClient().onPageFinished(webView, HOME);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the shop's own host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.retail.example/cart"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/page"), intent.getData());
        // From here an intent that resolves to no activity makes startActivity throw; a URL with
        // an unknown scheme must still be reported as handled without that error reaching the
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchapp://open"));

        // The toast text is the error description after "Error: ".
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", HOME);
        assertEquals("Error: host not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aViewMadeAgainAfterAPauseRestoresTheSavedPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shop = shopFragment(controller);
        WebView first = shop.getView().findViewById(R.id.webView);
        shadowOf(first).getWebViewClient().onPageFinished(first, HOME);
        // A history entry past HOME, standing for a page the user moved on to.
        shadowOf(first).pushEntryToHistory("https://www.retail.example/cart");

        // The page is captured on pause; detaching and attaching then discard the view and build a
        // new one, and commitNow runs each step at once.
        controller.pause();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        fm.beginTransaction().detach(shop).commitNow();
        fm.beginTransaction().attach(shop).commitNow();
        controller.resume();

        WebView second = shop.getView().findViewById(R.id.webView);
        assertNotSame(first, second);
        // The new WebView must show the page reached before, not HOME, and the splash must stay
        // hidden.
        assertEquals("https://www.retail.example/cart", second.getUrl());
        assertEquals(View.GONE, shop.getView().findViewById(R.id.splash).getVisibility());
    }

    private static Fragment shopFragment(ActivityController<MainActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_shop));
    }
}
