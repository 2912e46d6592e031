/*
 * Describes one HTTP call (URL, method, parameters, headers, timeouts, redirect flag) and runs it
 * synchronously through process. process adds the parameters as a query string for GET or writes
 * them as a form body for POST. It then opens the connection with createConnection and connects
 * through connect, which may chase redirects. processResponse reads the reply while the connection
 * is still open. Parameters keep their order and may repeat, but headers keep one value per name.
 * The Context is transient and is null after deserialization.
 */
package es.lorlavel.android.store.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest implements Serializable {

  private static final long serialVersionUID = -3511954216331775944L;

  public HttpRequest(Context ctx, String url) {
    context = ctx;
    this.url = url;
  }

  /**
   * Kept in a list so order and repeated names survive into the query.
   */
  protected static class NamedValue implements Serializable {
    private String name;

    private String value;

    public NamedValue(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  public static final String DEFAULT_ENCODING = "UTF-8";

  public static final String DEFAULT_REQUEST_METHOD = "GET";

  /**
   * Milliseconds: 60 seconds to read and 15 seconds to connect.
   */
  public static final int DEFAULT_READ_TIMEOUT = 60000;

  public static final int DEFAULT_CONNECT_TIMEOUT = 15000;

  public static final boolean DEFAULT_FOLLOW_REDIRECTS = true;

  private int readTimeout = DEFAULT_READ_TIMEOUT;

  private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

  /**
   * Null until the first addParam; process treats null and empty alike and sends no parameters.
   */
  private List<NamedValue> params;

  private String requestMethod = DEFAULT_REQUEST_METHOD;

  private Map<String, String> headers;

  private boolean followRedirects = DEFAULT_FOLLOW_REDIRECTS;

  private String url;

  private transient Context context;

  /**
   * Array-style names: ("ids", ["1","2"]) adds ids[]=1 and ids[]=2, encoded as
   * ids%5B%5D=1&ids%5B%5D=2. An empty list adds nothing.
   */
  public void addParam(String name, List<String> values) {
    String actualName = name + "[]";
    for (String value : values) {
      addParam(actualName, value);
    }
  }

  public void addParam(String name, String value) {
    if (params == null) {
      params = new ArrayList<>();
    }
    params.add(new NamedValue(name, value));
  }

  public void addHeader(String name, String value) {
    if (headers == null) {
      headers = new HashMap<>();
    }
    // A second header with the same name replaces the first.
    headers.put(name, value);
  }

  protected Map<String, String> getHeaders() {
    return headers;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public String getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(String requestMethod) {
    this.requestMethod = requestMethod;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public String getUrl() {
    return url;
  }

  protected Context getContext() {
    return context;
  }

  /**
   * Returns a response for any status code; only network IOExceptions propagate. The finally block
   * disconnects whichever connection connect returned, which is the last redirect target.
   */
  public HttpResponse process() throws IOException {
    HttpURLConnection conn = null;
    try {
      String url = getUrl();
      // The method check is exact and case-sensitive, so any method other than "GET" or "POST"
      // sends no parameters.
      if (params != null && !params.isEmpty() && requestMethod.equals("GET")) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (url.contains("?")) {
          urlBuilder.append("&");
        } else {
          urlBuilder.append("?");
        }
        urlBuilder.append(getQuery());
        url = urlBuilder.toString();
      }
      conn = createConnection(url);

      if (headers != null && !headers.isEmpty()) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          conn.addRequestProperty(header.getKey(), header.getValue());
        }
      }

      // This must come before getOutputStream and connect, because the method cannot be changed
      // once the connection is open.
      conn.setRequestMethod(getRequestMethod());
      if (params != null && !params.isEmpty() && requestMethod.equals("POST")) {
        // Allows a request body; it must be set before getOutputStream.
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, DEFAULT_ENCODING));
        writer.write(getQuery());
        writer.close();
        os.close();
      }
      conn = connect(conn);
  
      return processResponse(conn);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Connect the given connection, following 301, 302 and 303 redirects when {@link #followRedirects} is enabled.
   * 
   * @return An instance of {@link HttpURLConnection}
   * @throws IOException
   */
  protected HttpURLConnection connect(HttpURLConnection conn) throws IOException {
    // Each followed redirect opens a new connection through createConnection, with the same
    // timeouts but without this request's headers, method or body. HttpURLConnection with instance
    // redirects on already follows many redirects itself, so this branch sees only the ones it
    // returns, such as cross-protocol moves.
    conn.connect();
    int responseCode = conn.getResponseCode();
    if (followRedirects && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
      String redirectUrl = conn.getHeaderField("Location");
      if (redirectUrl != null) {
        conn.disconnect();
        conn = createConnection(redirectUrl);
        conn = connect(conn);
      }
    }

    return conn;
  }

  /**
   * Create the actual request connection. Subclasses could override this method in order to introduce customizations or use a mechanism not based in {@link HttpURLConnection}. Default implementation uses {@link URL#openConnection()}.
   * 
   * @return An instance of {@link HttpURLConnection} prepared to be used in a {@link HttpRequest}
   * @throws IOException
   */
  protected HttpURLConnection createConnection(String url) throws IOException {
    // The cast needs an http or https URL.
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setReadTimeout(getReadTimeout());
    conn.setConnectTimeout(getConnectTimeout());
    conn.setInstanceFollowRedirects(isFollowRedirects());
    conn.setDoInput(true);
    return conn;
  }

  /**
   * @return Current app version or "unknown" if the application does not receive version from the Android OS.
   */
  private String getAppVersion() {
    // Stays "unknown" only when the package lookup fails.
    String appVer = "unknown";
    try {
      PackageManager man = context.getPackageManager();
      PackageInfo info = man.getPackageInfo(context.getPackageName(), 0);
      appVer = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(getClass().getSimpleName(), "Error obtaining app version name", e);
    }
    return appVer;
  }

  /**
   * Builds name=value pairs joined by &, URL-encoded as UTF-8: ("a b", "x&y") gives "a+b=x%26y".
   * The same string serves as GET query or POST body.
   */
  private String getQuery() {
    StringBuilder result = new StringBuilder();
    try {
      boolean first = true;
      for (NamedValue param : params) {
        if (first) {
          first = false;
        } else {
          result.append("&");
        }
        result.append(URLEncoder.encode(param.getName(), DEFAULT_ENCODING));
        result.append("=");
        result.append(URLEncoder.encode(param.getValue(), DEFAULT_ENCODING));
      }
    } catch (UnsupportedEncodingException e) {
      Log.e(getClass().getSimpleName(), "Error generating query for params " + params.toString(), e);
    }
    return result.toString();
  }

  protected HttpResponse processResponse(HttpURLConnection conn) throws IOException {
    // The body is stored only for 200; for any other code getContent stays null.
    HttpResponse httpResponse = new HttpResponse(conn.getResponseCode());
    if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      InputStream is = conn.getInputStream();
      if (is != null) {
        // Reads in 2048-byte chunks until -1, so a 5000-byte body arrives as 2048 + 2048 + 904 and
        // is held fully in memory.
        byte[] buffer = new byte[2048];
        int size;
        while ((size = is.read(buffer, 0, buffer.length)) != -1) {
          baos.write(buffer, 0, size);
        }

        httpResponse.setContent(baos.toByteArray());
      }
    }

    return httpResponse;
  }

  /**
   * Returns the live list, or null if no parameter was added.
   */
  protected List<NamedValue> getParams() {
    return params;
  }
}
