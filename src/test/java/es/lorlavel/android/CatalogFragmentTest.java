/*
 * Drives the catalog tab of MainActivity against LocalServer and checks what it does with the PDF
 * it downloads: the progress views, the file written under the cache's catalog directory, the
 * "catalog-name" preference and the page list in pdfView. Each test opens a server, sets its
 * answer for CATALOG_PATH, then opens a fresh activity and clicks the catalog tab through
 * clickTab, which refreshes the shared view field. Downloads run off the main looper, so waitFor
 * and idle() calls come before assertions. PDFs are built in memory by pdf and counted back by
 * pageCount.
 */
package es.lorlavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import es.lorlavel.android.store.MGIAppStore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    /**
     * The context registered on the server; it also catches the expected request with its
     * attachment query string, since a context is matched by path alone.
     */
    private static final String CATALOG_PATH = "/index.php";

    /**
     * Set by openCatalogTab or by a test; view is the catalog fragment's root view as of the last
     * clickTab, or null while no such fragment exists.
     */
    private MainActivity activity;
    private View view;

    @Test
    public void forcedDownloadSavesTheNamedFileAndShowsItsPages() throws Exception {
        try (LocalServer server = new LocalServer()) {
            byte[] pdf = pdf(3);
            server.answer(CATALOG_PATH, 200, pdf, "Content-Disposition", "attachment; filename=\"cat-2027.pdf\"");
            // Holding the answer keeps the download in flight, so the progress bar can be seen
            // before any bytes arrive; countDown then lets the response go.
            server.hold = new CountDownLatch(1);
            openCatalogTab();
            assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
            server.hold.countDown();

            ListView pdfView = view.findViewById(R.id.pdfView);
            LocalServer.waitFor(() -> pdfView.getAdapter() != null);
            // LocalServer records the path together with its query, so this checks the exact
            // attachment request.
            assertEquals("/index.php?controller=attachment&id_attachment=214", server.lastRequest);
            // The file is named after the Content-Disposition filename, and its bytes must match
            // those served.
            assertArrayEquals(pdf, Files.readAllBytes(new File(catalogDir(), "cat-2027.pdf").toPath()));
            assertEquals("cat-2027.pdf", MGIAppStore.getInstance().readPreference(activity, "catalog-name"));
            assertEquals(3, pdfView.getAdapter().getCount());
            assertEquals(View.GONE, view.findViewById(R.id.loading_panel).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
            Bitmap page = ((BitmapDrawable) ((ImageView) pdfView.getAdapter().getView(0, null, pdfView)).getDrawable()).getBitmap();
            // Pages are 200 x 300 points, so the rendered bitmap must keep that ratio: a page
            // drawn 400 pixels wide must be 300 * 400 / 200 = 600 high.
            assertEquals(300 * page.getWidth() / 200, page.getHeight());
        }
    }

    @Test
    public void failedForcedDownloadToastsAndRetriesWhenShownAgain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // An empty body makes LocalServer send length -1, so the 404 carries no body at all.
            server.answer(CATALOG_PATH, 404, new byte[0]);
            openCatalogTab();
            LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.download_catalog_error), ShadowToast.getTextOfLatestToast());

            // Replacing the answer and switching to shop and back is expected to start the
            // download again, because the first attempt failed.
            server.answer(CATALOG_PATH, 200, pdf(1));
            clickTab(R.id.action_shop);
            clickTab(R.id.action_catalog);
            LocalServer.waitFor(() -> ((ListView) view.findViewById(R.id.pdfView)).getAdapter() != null);

            // A second round trip after a success; the sleep and idle give any further request and
            // its callbacks time to finish. With no Content-Disposition header the file is
            // expected as catalogo.pdf.
            clickTab(R.id.action_shop);
            clickTab(R.id.action_catalog);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new File(catalogDir(), "catalogo.pdf").exists());
        }
    }

    @Test
    public void aDownloadCutOffPartwayIsAFailure() throws Exception {
        try (LocalServer server = new LocalServer()) {
            byte[] pdf = pdf(2);
            // Registered straight on the HttpServer rather than through answer, so hold and
            // lastRequest stay unused. Length 0 selects chunked output, and the exception ends the
            // exchange after half the PDF, leaving the body unfinished.
            server.server.createContext(CATALOG_PATH, exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(pdf, 0, pdf.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            });
            openCatalogTab();
            LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // A partial body must not be recorded as the catalog.
            assertNull(MGIAppStore.getInstance().readPreference(activity, "catalog-name"));
        }
    }

    @Test
    public void leavingWhileTheDownloadRunsKeepsTheAppAlive() throws Exception {
        try (LocalServer server = new LocalServer()) {
            byte[] pdf = pdf(1);
            server.answer(CATALOG_PATH, 200, pdf);
            // The latch keeps the response back until the activity has been paused, stopped and
            // destroyed.
            server.hold = new CountDownLatch(1);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            clickTab(R.id.action_catalog);
            controller.pause().stop().destroy();
            server.hold.countDown();

            File file = new File(catalogDir(), "catalogo.pdf");
            // The download must still write the whole PDF after its activity is gone; the sleep
            // and idle then run whatever callbacks it posts, which must not fail the test.
            LocalServer.waitFor(() -> file.length() == pdf.length);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cachedCopyIsShownAtOnceAndReplacedOnlyByAnotherName() throws Exception {
        try (LocalServer server = new LocalServer()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A 2-page cached copy and its saved name are put in place before the tab opens;
            // mkdirs is needed because the catalog directory may not exist yet.
            File old = new File(catalogDir(), "old.pdf");
            old.getParentFile().mkdirs();
            Files.write(old.toPath(), pdf(2));
            MGIAppStore.getInstance().savePreference(activity, "catalog-name", "old.pdf");

            // A 1-page PDF offered under the same name must not replace the 2-page copy.
            server.answer(CATALOG_PATH, 200, pdf(1), "Content-Disposition", "attachment; filename=\"old.pdf\"");
            clickTab(R.id.action_catalog);
            ListView pdfView = view.findViewById(R.id.pdfView);
            // Checked with no wait: the cached copy must be listed at once, before the request
            // completes.
            assertEquals(2, pdfView.getAdapter().getCount());
            LocalServer.waitFor(() -> server.lastRequest != null);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // Still 2 pages after the request finished, so a same-name answer leaves the file
            // untouched.
            assertEquals(2, pageCount(old));

            server.answer(CATALOG_PATH, 200, pdf(1), "Content-Disposition", "attachment; filename=\"new.pdf\"");
            // A fresh activity lists the cached old.pdf first, so the wait is for the list to drop
            // to the single page of new.pdf.
            openCatalogTab();
            ListView reopened = view.findViewById(R.id.pdfView);
            LocalServer.waitFor(() -> reopened.getAdapter() != null && reopened.getAdapter().getCount() == 1);
            assertTrue(new File(catalogDir(), "new.pdf").exists());
            // The previous file must be deleted once a differently named catalog is saved.
            assertFalse(old.exists());
            assertEquals("new.pdf", MGIAppStore.getInstance().readPreference(activity, "catalog-name"));
        }
    }

    @Test
    public void aHeaderNameLeavingTheCatalogDirectoryWritesNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // This filename would resolve to the cache directory itself, one level above catalog;
            // the test expects a toast, no file there and no saved name.
            server.answer(CATALOG_PATH, 200, pdf(1), "Content-Disposition", "attachment; filename=\"../x.pdf\"");
            openCatalogTab();
            LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertFalse(new File(activity.getCacheDir(), "x.pdf").exists());
            assertNull(MGIAppStore.getInstance().readPreference(activity, "catalog-name"));
        }
    }

    /**
     * Builds and sets up a new MainActivity each time; the cache directory and preferences carry
     * over between activities within one test, which the cached-copy test relies on.
     */
    private void openCatalogTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickTab(R.id.action_catalog);
    }

    private void clickTab(int id) {
        // Idles first so setup work posted to the main looper has run before the toolbar is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Tabs are clicked through their menu item's action view, the view the toolbar shows for
        // each tab.
        toolbar.getMenu().findItem(id).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab fragments are tagged with their menu item id as a string.
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_catalog));
        view = catalog == null ? null : catalog.getView();
    }

    private File catalogDir() {
        return new File(activity.getCacheDir(), "catalog");
    }

    /**
     * Reads the page count back with PDFBox to tell the cached 2-page file from a 1-page download.
     */
    private static int pageCount(File file) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            return document.getNumberOfPages();
        }
    }

    /** A PDF of blank 200 x 300 point pages. */
    private static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(new PDRectangle(200, 300)));
            }
            // Saved to memory so the same bytes can be served and compared with what lands on
            // disk.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
