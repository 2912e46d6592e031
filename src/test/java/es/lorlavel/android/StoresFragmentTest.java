/*
 * Exercises the stores tab against LocalServer: the store list comes from /tiendas as XML markers,
 * becomes one map pin per store with usable coordinates, and each pin's info window opens a dialog
 * offering a call and directions. Further tests cover the toast for each kind of load failure, the
 * default camera, the location permission request and the first fix it follows, and the location
 * listener being removed when the activity is destroyed. openStoresTab builds a fresh activity and
 * leaves controller and activity set for the helpers.
 */
package es.lorlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StoresFragmentTest {

    /**
     * Four markers: Centro has every attribute, Norte an empty other and no phone, and the last
     * two lack a longitude or have a latitude that is not a number, so only the first two may
     * become pins.
     */
    private static final String STORES = "<markers>"
            + "<marker name=\"Centro\" address=\"Calle Mayor 1\" other=\", open Sundays\" phone=\"912345678\" lat=\"40.41\" lng=\"-3.7\"/>"
            + "<marker name=\"Norte\" address=\"Avenida 2\" other=\"\" lat=\"43.36\" lng=\"-8.41\"/>"
            + "<marker name=\"No longitude\" lat=\"40.0\"/>"
            + "<marker name=\"Bad number\" lat=\"north\" lng=\"1\"/>"
            + "</markers>";

    /**
     * Set by openStoresTab; the location test needs the controller to destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void showsOnePinPerStoreWhoseWindowOpensItsDialog() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/tiendas", 200, STORES.getBytes(StandardCharsets.UTF_8));
            View view = openStoresTab();
            // The loading panel hiding marks the end of the load, whether it worked or failed.
            LocalServer.waitFor(() -> view.findViewById(R.id.loading_panel).getVisibility() == View.GONE);
            // The query the fragment must add to the list request.
            assertEquals("/tiendas?ajax=1&all=1", server.lastRequest);

            MapView map = view.findViewById(R.id.map);
            // Pins are found through their content description, which must hold the store name.
            assertEquals(1, pins(map, "Centro").size());
            assertEquals(1, pins(map, "Norte").size());
            assertEquals(0, pins(map, "No longitude").size() + pins(map, "Bad number").size());

            pins(map, "Centro").get(0).performClick();
            TextView title = map.findViewById(R.id.infoWindowTitle);
            assertEquals("Centro", title.getText().toString());
            // The snippet is address followed by other, so "Calle Mayor 1" plus ", open Sundays"
            // gives this text; MapInfoWindowAdapter puts title and snippet into these two views.
            assertEquals("Calle Mayor 1, open Sundays", ((TextView) map.findViewById(R.id.infoWindowContent)).getText().toString());

            // Clicking the info window opens a dialog titled with the store name.
            AlertDialog dialog = openDialog(title);
            assertEquals("Centro", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Without CALL_PHONE granted, the positive button only opens the dialer with the
            // number.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertStarted(Intent.ACTION_DIAL, "tel:912345678");

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            openDialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Once CALL_PHONE is granted, the same button places the call directly.
            assertStarted(Intent.ACTION_CALL, "tel:912345678");

            openDialog(title).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Directions are requested as lat,lng(name) of the store, here 40.41, -3.7 and Centro,
            // and sent to the maps app's package.
            Intent directions = assertStarted(Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=40.41,-3.7(Centro)");
            assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
            // Now an intent that nothing resolves makes startActivity throw; asking for directions
            // again with no maps app present must not fail the test.
            shadowOf(activity.getApplication()).checkActivities(true);
            openDialog(title).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            pins(map, "Norte").get(0).performClick();
            dialog = openDialog(map.findViewById(R.id.infoWindowTitle));
            // Norte has no phone, so its call button is hidden and only directions remain.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            assertEquals(activity.getString(R.string.get_directions), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        }
    }

    /**
     * The last check runs after the server has closed: with the port property cleared, LocalServer
     * routes to port 1, the connection is refused and the connection error is expected again.
     */
    @Test
    public void failuresHideThePanelAndToast() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A 500 with an empty body counts as a connection failure.
            server.answer("/tiendas", 500, new byte[0]);
            assertFailureToast(R.string.connection_error);

            // A document cut off inside a marker cannot be parsed, which gives the read error
            // instead.
            server.answer("/tiendas", 200, "<markers><marker lat=\"1\"".getBytes(StandardCharsets.UTF_8));
            assertFailureToast(R.string.read_stores_error);
        }
        // no server
        assertFailureToast(R.string.connection_error);
    }

    @Test
    public void mapOpensOnTheDefaultCentreThenFollowsTheFirstFixOnceLocationIsGranted() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/tiendas", 200, "<markers/>".getBytes(StandardCharsets.UTF_8));
            View view = openStoresTab();
            MapView mapView = view.findViewById(R.id.map);
            AtomicReference<GoogleMap> map = new AtomicReference<>();
            mapView.getMapAsync(map::set);
            shadowOf(Looper.getMainLooper()).idle();
            // The camera starts on a fixed default centre at zoom 4, and my-location stays off
            // while no location permission is held.
            assertEquals(38.866972, map.get().getCameraPosition().target.latitude, 1e-9);
            assertEquals(4.0F, map.get().getCameraPosition().zoom, 0);
            assertFalse(map.get().isMyLocationEnabled());

            // Opening the tab requests fine and then coarse location in one request.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[1]);
            Application application = activity.getApplication();
            shadowOf(application).grantPermissions(request.requestedPermissions);
            // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the result is delivered to
            // the activity by hand, after which my-location must be on.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(map.get().isMyLocationEnabled());

            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            // The first fix moves the camera onto it at zoom 9.
            shadowOf(locationManager).simulateLocation(location(41.65, -0.88));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(41.65, map.get().getCameraPosition().target.latitude, 1e-9);
            assertEquals(9.0F, map.get().getCameraPosition().zoom, 0);

            // A later fix must leave the camera where the first one put it.
            shadowOf(locationManager).simulateLocation(location(28.1, -15.4));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(41.65, map.get().getCameraPosition().target.latitude, 1e-9);
        }
    }

    @Test
    public void locationIsLeftAloneWhileARationaleIsDueAndReleasedWhenTheScreenCloses() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/tiendas", 200, "<markers/>".getBytes(StandardCharsets.UTF_8));
            Application application = RuntimeEnvironment.getApplication();
            // With a rationale due for coarse location, opening the tab must request no
            // permission.
            shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
            openStoresTab();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getLastRequestedPermission());

            // Coarse alone is granted; a new activity must then register exactly one location
            // listener, and destroying it must remove that listener.
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            openStoresTab();
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
            controller.pause().stop().destroy();
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        }
    }

    /**
     * Clicks the stores tab on a fresh activity through its action view and returns the stores
     * fragment's root view, found by its menu id tag.
     */
    private View openStoresTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_stores).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment stores = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_stores));
        return stores.getView();
    }

    private void assertFailureToast(int messageId) throws Exception {
        // Reset so a toast left by an earlier call cannot satisfy this check.
        ShadowToast.reset();
        View view = openStoresTab();
        LocalServer.waitFor(() -> view.findViewById(R.id.loading_panel).getVisibility() == View.GONE);
        assertEquals(activity.getString(messageId), ShadowToast.getTextOfLatestToast());
    }

    private static ArrayList<View> pins(MapView map, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view in the map whose content description matches title.
        map.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    private static AlertDialog openDialog(View infoWindowTitle) {
        ((View) infoWindowTitle.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Intent assertStarted(String action, String uri) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // checked once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
        return intent;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
