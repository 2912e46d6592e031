/*
 * Runs HTTP requests on a shared pool of ten worker threads and reports each outcome back as a
 * Handler message. It also reads and writes string preferences. readStores builds a GET request
 * and hands it to asyncRequest, which posts either OK with the HttpResponse or ERROR with the
 * exception message. ReadStoresHandler turns those messages into StoresResult callbacks, building
 * the store list from XML marker elements. getInstance must run before requests so the
 * process-wide cookie handler is installed.
 */
package es.lorlavel.android.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import es.lorlavel.android.R;
import es.lorlavel.android.model.MGIStore;
import es.lorlavel.android.store.client.HttpRequest;
import es.lorlavel.android.store.client.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MGIAppStore {

  /**
   * Used as Message.what codes; ReadStoresHandler treats anything other than OK as a connection
   * error whose obj is a String.
   */
  public static final int OK = 0;
  public static final int ERROR = 1;

  /**
   * Created lazily by getInstance, which installs the default CookieHandler on that first call
   * only.
   */
  private static MGIAppStore instance;

  private static final String SHARED_PREFS_NAME = "user-prefs";

  /**
   * Ten fixed threads, so at most ten requests run at once and later ones wait in the pool's
   * queue.
   */
  private ExecutorService pool;

  private MGIAppStore() {
    pool = Executors.newFixedThreadPool(10);
  }

  public static MGIAppStore getInstance() {
    if (instance == null) {
      instance = new MGIAppStore();
      // A null store means an in-memory cookie store, and ACCEPT_ALL keeps cookies from any
      // server, so cookies set by one request go out with later HttpURLConnection requests in this
      // process.
      CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(cookieManager);
    }
    return instance;
  }

  /**
   * Returns null for a name that was never saved; both methods use the same private "user-prefs"
   * file.
   */
  public String readPreference(Context context, String name) {
    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(name, null);
  }

  public void savePreference(Context context, String name, String value) {
    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(name, value);
    // apply writes to disk in the background, but readPreference sees the new value at once.
    editor.apply();
  }

  /**
   * A reply with any HTTP status counts as OK; only an IOException becomes ERROR. With a null
   * handler a success is dropped and a failure is only logged.
   */
  private void asyncRequest(final HttpRequest req, final Handler handler) {
    pool.execute(new Runnable() {
      @Override
      public void run() {
        try {
          HttpResponse resp = req.process();
          if (handler != null) {
            // sendToTarget queues the message on the handler's looper thread, so callbacks never
            // run on the pool thread.
            Message.obtain(handler, OK, resp).sendToTarget();
          }
        } catch (IOException e) {
          if (handler != null) {
            Message.obtain(handler, ERROR, e.getMessage()).sendToTarget();
          } else {
            Log.e(getClass().getSimpleName(), "Error processing async request " + req.getUrl(), e);
          }
        }
      }
    });
  }

  /**
   * The handler is created on the calling thread, so that thread needs a Looper and receives the
   * callbacks. The final URL looks like base + "/tiendas?ajax=1&all=1".
   */
  public void readStores(Context ctx, StoresResult resultHandler) {
    Resources res = ctx.getResources();
    HttpRequest req = new HttpRequest(ctx, res.getString(R.string.base_pages_url) + "/tiendas");
    req.setRequestMethod("GET");
    req.addParam("ajax", "1");
    req.addParam("all", "1");
    asyncRequest(req, new ReadStoresHandler(ctx, resultHandler));
  }

  private static class ReadStoresHandler extends Handler {

    private Context ctx;

    private StoresResult resultHandler;


    public ReadStoresHandler (Context ctx, StoresResult resultHandler) {
      super();
      this.ctx = ctx;
      this.resultHandler = resultHandler;
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MGIAppStore.OK) {
        HttpResponse resp = (HttpResponse) msg.obj;
        // Only 200 is parsed; any other status, including other 2xx codes, goes to
        // handleHttpError.
        if (resp.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try {
            List<MGIStore> stores = new ArrayList<>();
            XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            ByteArrayInputStream stream = new ByteArrayInputStream(resp.getContent());
            // The body is decoded as UTF-8 whatever the server declares.
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
              // Every start tag named exactly "marker" yields one store wherever it sits in the
              // tree; other elements are skipped.
              if (eventType == XmlPullParser.START_TAG && parser.getName().equals("marker")) {
                // Parse parameters here
                String latVal = parser.getAttributeValue(null, "lat");
                String lngVal = parser.getAttributeValue(null, "lng");
                if (latVal == null || lngVal == null) {
                  // Invalid coordinates. Omitting
                  eventType = parser.next();
                  // The parser is advanced before continue; otherwise the loop would look at the
                  // same start tag forever.
                  continue;
                }
                try {
                  MGIStore store = new MGIStore();
                  // name, address, other and phone may be missing and stay null; only lat and lng
                  // are required.
                  store.setName(parser.getAttributeValue(null, "name"));
                  store.setAddress(parser.getAttributeValue(null, "address"));
                  store.setInfo(parser.getAttributeValue(null, "other"));
                  store.setPhone(parser.getAttributeValue(null, "phone"));
                  // lat="40.4" gives 40.4, while lat="abc" throws, so that marker is logged and
                  // left out and parsing goes on.
                  store.setLatitude(Double.parseDouble(latVal));
                  store.setLongitude(Double.parseDouble(lngVal));
                  stores.add(store);
                } catch (NumberFormatException e) {
                  Log.w(getClass().getSimpleName(), "Error parsing number", e);
                }
              }
              eventType = parser.next();
            }
            // Gets an empty list when no marker was usable.
            resultHandler.handleResult(stores);
          } catch (XmlPullParserException | IOException e) {
            // Any stores parsed before the failure are discarded.
            resultHandler.handleError(e.getMessage(), null);
          }
        } else {
          resultHandler.handleHttpError(resp.getResponseCode());
        }
      } else {
        resultHandler.handleConnectionError((String) msg.obj);
      }
    }
  }

  /**
   * Callback for readStores, adding the success case to the shared error callbacks.
   */
  public interface StoresResult extends MGIAppStoreBaseResult {

    void handleResult(List<MGIStore> stores);
  }
}
