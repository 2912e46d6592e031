/*
 * Shows a PDF catalog as a scrolling list of rendered pages and keeps a copy in the app's cache
 * directory up to date. When the view is created, a cached copy (found through the file name
 * stored in a preference) is shown at once while a DownloadTask checks the server in the
 * background. With no cached copy, the task downloads in forced mode with a progress bar. The task
 * writes the file off the main thread and hands it to onPostExecute, which records its name, and
 * loadPDF swaps in a new PdfRenderer behind a PageAdapter. A failed forced download sets
 * pdfDownloadError, and the download is retried the next time the hidden fragment is shown.
 */
package es.lorlavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.lorlavel.android.store.MGIAppStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CatalogFragment extends Fragment {
    private static final String CATALOG_URL = "https://www.store-site.example/index.php?controller=attachment&id_attachment=214";
    private static final String CATALOG_NAME_PREF = "catalog-name";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Singleton used to read and write the preference that holds the cached catalog's file name.
     */
    private MGIAppStore store;
    /**
     * Kept so that a download still running after the fragment leaves its activity can finish.
     */
    private Context applicationContext;

    private ProgressBar progressBar;
    private View loadingPanel;
    private ListView pdfView;
    /**
     * Renderer for the file currently shown; it is owned here and closed when replaced or when the
     * view is destroyed.
     */
    private PdfRenderer renderer;

    /**
     * Set only by a failed forced download and cleared by a successful one; onHiddenChanged reads
     * it to decide on a retry.
     */
    private boolean pdfDownloadError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        store = MGIAppStore.getInstance();
        applicationContext = getActivity().getApplicationContext();

        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        loadingPanel = view.findViewById(R.id.loading_panel);
        pdfView = view.findViewById(R.id.pdfView);

        // A cached copy is shown before any network work, and the background task replaces it only
        // if the server offers a file under another name.
        File catalog = getCachedCatalog();
        if (catalog != null) {
            loadPDF(catalog);
            //Download in background
            new DownloadTask(false).execute();
        } else {
            //Download forced
            new DownloadTask(true).execute();
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && pdfDownloadError) {
            //Retry download
            new DownloadTask(true).execute();
        }
    }

    private File getCatalogDir() {
        return new File(applicationContext.getCacheDir(), "catalog");
    }

    private File getCachedCatalog() {
        // Returns null both when no name was saved and when the saved name's file is gone from the
        // cache; either case sends onCreateView into a forced download.
        String name = store.readPreference(applicationContext, CATALOG_NAME_PREF);

        if (name != null) {
            File file = new File(getCatalogDir(), name);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * The new file is opened before the old renderer is closed, so a file that cannot be opened
     * leaves the shown catalog as it was.
     */
    private void loadPDF(File file) {
        // The panel is hidden again only after the adapter is set; if opening fails, the error is
        // only logged and the panel stays up.
        loadingPanel.setVisibility(View.VISIBLE);
        try {
            PdfRenderer opened = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            closeRenderer();
            renderer = opened;
            pdfView.setAdapter(new PageAdapter(opened));
            loadingPanel.setVisibility(View.GONE);
        } catch (IOException ioe) {
            Log.e(getClass().getSimpleName(), ioe.getMessage(), ioe);
        }
    }

    private void closeRenderer() {
        // Clearing the field makes a second call, such as onDestroyView after a swap, do nothing.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeRenderer();
    }

    /**
     * Renders a page only when the list shows it, so only the visible pages are held in memory.
     */
    private class PageAdapter extends BaseAdapter {

        private PdfRenderer pdfRenderer;

        public PageAdapter(PdfRenderer pdfRenderer) {
            this.pdfRenderer = pdfRenderer;
        }

        @Override
        public int getCount() {
            return pdfRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as ImageViews, but a new bitmap is rendered on every call.
            ImageView pageView = convertView != null ? (ImageView) convertView : new ImageView(getActivity());
            pageView.setAdjustViewBounds(true);
            PdfRenderer.Page page = pdfRenderer.openPage(position);
            // The page fills the list's width and keeps its proportions.
            int width = parent.getWidth() > 0 ? parent.getWidth() : page.getWidth();
            // For example, a 1080-pixel-wide list and a 612 by 792 page give a height of 1080 *
            // 792 / 612 = 1397 after integer division. Before layout the list width is 0, so the
            // page's own width is used instead.
            Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // The bitmap is filled white first so that areas the page leaves transparent do not
            // show through.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Only one page can be open at a time, so each must be closed before the next getView
            // opens another.
            page.close();
            pageView.setImageBitmap(bitmap);
            return pageView;
        }
    }

    /**
     * With forceDownload true, a catalog is fetched with visible progress and a failure is
     * reported. With false, it is a quiet check that writes a file only when the server's file
     * name differs from the cached one.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, File> {

        private boolean forceDownload;

        public DownloadTask(boolean forceDownload) {
            this.forceDownload = forceDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setProgress(0);
            // In background mode the bar stays hidden until doInBackground decides a download is
            // needed.
            if (this.forceDownload) {
                progressBar.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected File doInBackground(Void... args) {
            OutputStream output = null;
            InputStream inputStream = null;
            HttpURLConnection con = null;
            File file = null;
            File catalog = null;
            try {
                URL url = new URL(CATALOG_URL);

                con = (HttpURLConnection) url.openConnection();
                //Connection response
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The length is the divisor for the percentage sent to the progress bar.
                    int contentLength = con.getContentLength();

                    String filename = null;
                    String contentDisposition = con.getHeaderField("Content-Disposition");
                    if (contentDisposition != null) {
                        String fileTag = "filename=";
                        // For a header such as attachment; filename="catalogo.pdf", the substring
                        // starts one character past filename= and ends one before the last
                        // character, leaving catalogo.pdf.
                        int index = contentDisposition.indexOf(fileTag);
                        if (index > 0) {
                            //Skips the quotes around the file name
                            filename = contentDisposition.substring(index + fileTag.length() + 1, contentDisposition.length() - 1);
                        }
                    }
                    if (filename == null) {
                        filename = "catalogo.pdf";
                    }

                    // Read again here because the cached name decides whether a background check
                    // downloads at all.
                    catalog = getCachedCatalog();

                    // Forced mode always downloads. In background mode, cached a.pdf with server
                    // b.pdf downloads, while the same name, or no cached file, writes nothing and
                    // returns null.
                    if (forceDownload || (catalog != null && !catalog.getName().equals(filename))) {
                        if (!forceDownload) {
                            // doInBackground runs off the main thread, so showing the bar is
                            // posted to the UI thread through the view.
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        File dir = getCatalogDir();
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File target = new File(dir, filename);
                        // A name whose canonical path falls outside the catalog directory, for
                        // example one containing ../, is refused before anything is written.
                        if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid catalog file name: " + filename);
                        }
                        file = target;
                        output = new BufferedOutputStream(new FileOutputStream(file));

                        inputStream = new BufferedInputStream(con.getInputStream());
                        byte data[] = new byte[BUFFER_SIZE];
                        int count;
                        long total = 0;
                        while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                            output.write(data, 0, count);
                            total += count;
                            // For example, 2048 of 8192 bytes gives 25 percent; total is a long,
                            // so total * 100 does not overflow an int on large files.
                            publishProgress((int) (total * 100 / contentLength));
                        }

                        Log.d(getClass().getSimpleName(), "File saved on " + file.getAbsolutePath());
                        // The old copy is removed only after the new one is fully written. It is
                        // kept when both name the same file, since a forced download of the same
                        // name overwrites it in place.
                        if (catalog != null && !catalog.equals(file)) {
                            //Deletes the old catalog
                            catalog.delete();
                        }
                    }
                }
            } catch (IOException ioe) {
                Log.e(getClass().getSimpleName(), ioe.getMessage(), ioe);
                // A file cut off partway is not a catalog.
                file = null;
            } finally {
                // The output is closed before the file is returned, so onPostExecute opens a
                // complete file; the connection is released whether or not the download succeeded.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioe) {
                    Log.e(getClass().getSimpleName(), ioe.getMessage(), ioe);
                }
                if (con != null) {
                    con.disconnect();
                }
            }

            // Null when nothing was written: a non-200 response, the same name in background mode,
            // a rejected name or a failed download.
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // progress[0] is the percentage computed in doInBackground.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            // The fragment may have left its activity while the download ran.
            if (getActivity() == null) {
                return;
            }

            // Both indicators are hidden whatever the outcome.
            progressBar.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.GONE);

            if (result != null) {
                // The name is saved before loading so the next onCreateView finds this file in the
                // cache.
                store.savePreference(getActivity(), CATALOG_NAME_PREF, result.getName());
                pdfDownloadError = false;
                loadPDF(result);
            } else if (forceDownload) {
                // Only a forced download reports failure; a failed background check leaves the
                // cached catalog on screen.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.download_catalog_error), Toast.LENGTH_SHORT).show();
                pdfDownloadError = true;
            }
        }
    }
}
