/*
 * Hosts the shop website in a WebView, showing a splash view until the first page finishes loading
 * and a progress bar while any page loads. onCreateView builds the view and either loads the home
 * page with the app query parameter or restores the WebView state that onPause saved into
 * webViewBundle. Links whose URL does not begin with the shop's scheme and host are handed to
 * another app through an ACTION_VIEW intent. The loadedFirstTime field is shared between the
 * page-finished callback and the fragment, so the splash is swapped out only once per fragment
 * instance.
 */
package es.lorlavel.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ShopFragment extends Fragment {

    private static final String DOMAIN = "www.retail.example";
    private static final String PROTOCOL = "https://";
    private static final String MAIN_PAGE = "/index.php";
    private static final String APP_PARAMS = "?app=1";
    /**
     * Holds the WebView state captured in onPause; it stays null until the first pause, and that
     * null is what makes onCreateView load the home page instead of restoring.
     */
    private Bundle webViewBundle;
    private WebView webview;
    private String homePageUrl;
    private ProgressBar progressBar;
    private View splash;
    private boolean loadedFirstTime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_shop, container, false);

        this.homePageUrl = PROTOCOL + DOMAIN + MAIN_PAGE;

        this.progressBar = view.findViewById(R.id.progress_bar);
        this.splash = view.findViewById(R.id.splash);

        this.webview = view.findViewById(R.id.webView);

        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100; the bar is hidden on reaching 100 and shown again
                // whenever a new load reports less.
                if (newProgress >= 100)
                    progressBar.setVisibility(View.GONE);
                else
                    progressBar.setVisibility(View.VISIBLE);
            }
        });

        this.webview.setWebViewClient(new WebViewClient()
        {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), "Error: " + description, Toast.LENGTH_SHORT).show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Links outside the shop site are opened in an external app
                if (url != null && !url.startsWith(PROTOCOL + DOMAIN))
                {
                    Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles the link, so the tap does nothing.
                        Log.e(getClass().getSimpleName(), e.getMessage(), e);
                    }
                    // Returning true stops the WebView from loading the URL itself, even when no
                    // app could open it; returning false lets the WebView navigate within the shop
                    // site.
                    return true;
                }
                return false;
            }

            /**
             * Fires when the page is loaded.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page swaps the splash for the WebView; later navigations
                // leave visibility as it is.
                if (!loadedFirstTime)
                {
                    loadedFirstTime = true;
                    webview.setVisibility(View.VISIBLE);
                    splash.setVisibility(View.GONE);
                }
            }
        });

        if (this.webViewBundle == null)
        {
            // The WebView stays hidden behind the splash until onPageFinished reveals it.
            this.webview.loadUrl(this.homePageUrl + APP_PARAMS);
            this.webview.setVisibility(View.GONE);
            this.splash.setVisibility(View.VISIBLE);
        }
        else
        {
             // Restoring brings back the saved page and history and skips the splash handling.
             this.webview.restoreState(this.webViewBundle);
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A new Bundle on every pause replaces the previous state, so a recreated view in this
        // same fragment instance restores the latest page.
        this.webViewBundle = new Bundle();
        this.webview.saveState(this.webViewBundle);
    }

}
