/*
 * Tests HttpRequest's URL, body and redirect handling against a LocalServer started before each
 * test and closed after it, then one save-and-read of a preference through MGIAppStore. The server
 * answers four fixed paths, and the tests check what it last recorded: request path, headers and
 * body. They also check the HttpResponse code and content.
 */
package es.lorlavel.android.store.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import es.lorlavel.android.LocalServer;
import es.lorlavel.android.store.MGIAppStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = new LocalServer();
        // The port comes from the server's bound address, so the /old redirect's Location below
        // points back to this same server.
        base = "http://127.0.0.1:" + server.server.getAddress().getPort();
        server.answer("/ok", 200, bytes("done"));
        server.answer("/created", 201, bytes("made"));
        server.answer("/new", 200, bytes("moved here"));
        // The 302 has an empty body, so any content seen after a request to /old comes from
        // following the redirect to /new.
        server.answer("/old", 302, new byte[0], "Location", base + "/new");
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void getPutsEncodedParamsInTheUrlAndSendsHeaders() throws IOException {
        HttpRequest req = new HttpRequest(context, base + "/ok?page=2");
        req.addParam("q", "a b&c");
        // A list goes out as a repeated bracketed key, so 7 and 9 become id%5B%5D=7&id%5B%5D=9.
        req.addParam("id", Arrays.asList("7", "9"));
        // An empty list adds nothing, so no "none" appears in the expected query.
        req.addParam("none", Collections.<String>emptyList());
        req.addHeader("X-Shop", "app");

        HttpResponse resp = req.process();

        // New params join the URL's existing ?page=2 with "&"; a space encodes to "+" and "&" to
        // "%26".
        assertEquals("/ok?page=2&q=a+b%26c&id%5B%5D=7&id%5B%5D=9", server.lastRequest);
        assertEquals("app", server.lastHeaders.getFirst("X-Shop"));
        assertEquals(200, resp.getResponseCode());
        assertArrayEquals(bytes("done"), resp.getContent());

        // With no params, the path carries no trailing "?".
        new HttpRequest(context, base + "/ok").process();
        assertEquals("/ok", server.lastRequest);
    }

    @Test
    public void postPutsParamsInTheBody() throws IOException {
        HttpRequest req = new HttpRequest(context, base + "/ok");
        req.setRequestMethod("POST");
        req.addParam("name", "Ana María");
        req.addParam("all", "1");

        req.process();

        assertEquals("/ok", server.lastRequest);
        // For POST, params go in the body rather than the path, and "í" is sent as its two UTF-8
        // bytes, %C3%AD.
        assertEquals("name=Ana+Mar%C3%ADa&all=1", server.lastBody);
    }

    @Test
    public void contentIsReadOnlyFor200AndRedirectsAreFollowedOnlyWhenAsked() throws IOException {
        HttpResponse created = new HttpRequest(context, base + "/created").process();
        assertEquals(201, created.getResponseCode());
        // Content is read only for 200, so the 201's body "made" is not returned.
        assertNull(created.getContent());

        HttpResponse followed = new HttpRequest(context, base + "/old").process();
        assertArrayEquals(bytes("moved here"), followed.getContent());

        HttpRequest notFollowing = new HttpRequest(context, base + "/old");
        notFollowing.setFollowRedirects(false);
        assertEquals(302, notFollowing.process().getResponseCode());
    }

    @Test
    public void aSerializedRequestStillSendsItsParams() throws Exception {
        HttpRequest req = new HttpRequest(context, base + "/ok");
        req.addParam("q", "1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(req);
        }
        // Writing and reading back through Java serialization must keep the added params, which
        // the copy then sends.
        HttpRequest copy = (HttpRequest) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();

        copy.process();

        assertEquals("/ok?q=1", server.lastRequest);
    }

    @Test
    public void preferencesReadBackWhatWasSavedAndNullWhenNever() {
        MGIAppStore store = MGIAppStore.getInstance();
        assertNull(store.readPreference(context, "catalog-name"));
        store.savePreference(context, "catalog-name", "cat.pdf");
        assertEquals("cat.pdf", store.readPreference(context, "catalog-name"));
    }

    private static byte[] bytes(String text) {
        // UTF-8 bytes, matching how the server's answers are compared.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
