/*
 * Shows store locations on a Google map and, when location permission is held, moves the map to
 * the device's position. onCreateView starts several independent paths: map setup through
 * onMapReady, the store download through MGIAppStore with StoresResultImpl as its callback, and,
 * from onMapReady, either a permission request or location updates. Each path reaches the map only
 * through getMapAsync, so markers, camera moves and my-location settings apply once the map
 * exists, whichever path finishes first. The first location fix stops updates and animates the
 * camera to it, and tapping a marker's info window opens a dialog to call the store or get
 * directions. The mapView depends on the lifecycle calls forwarded in onCreateView, onPause,
 * onResume and onDestroy.
 */
package es.lorlavel.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.lorlavel.android.model.MGIStore;
import es.lorlavel.android.store.MGIAppStore;
import es.lorlavel.android.store.UIAwareMGIAppStoreBaseResult;
import es.lorlavel.android.widget.MapInfoWindowAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoresFragment extends Fragment implements OnMapReadyCallback, LocationListener {

    /**
     * Fallback camera target when no camera position is set; zoom 4 gives a wide view, while
     * LOCALIZED_ZOOM of 9 is used once a location fix arrives.
     */
    private static final double DEFAULT_LATITUDE = 38.866972;
    private static final double DEFAULT_LONGITUDE = -7.101117;
    private static final float DEFAULT_ZOOM = 4.0F;
    private static final float LOCALIZED_ZOOM = 9.0F;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
     * and rechecks the permissions directly instead.
     */
    private static final int REQUEST_PERMISSION_REQUEST_CODE = 2033;
    private View loadingPanel;
    private MapView mapView;
    private CameraPosition cameraPosition;
    private LocationManager locationManager;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stores, container, false);

        this.mapView = view.findViewById(R.id.map);
        // The MapView is given the saved state in onCreate before getMapAsync; the remaining
        // lifecycle calls are forwarded by the methods below.
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(this);
        this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        this.loadingPanel = view.findViewById(R.id.loading_panel);
        // The loading panel stays visible until StoresResultImpl hides it in handleResult or
        // onPostError.
        this.loadingPanel.setVisibility(View.VISIBLE);

        // The result or error comes back through StoresResultImpl, whose handleResult waits for
        // the map via getMapAsync before adding markers.
        MGIAppStore.getInstance().readStores(getActivity(), new StoresResultImpl(getActivity()));

        return view;
    }

    public void onMapReady(final GoogleMap googleMap) {

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);

        uiSettings.setMapToolbarEnabled(true);

        // Either the fine or the coarse permission is enough to enable the my-location layer and
        // its button; with neither, both stay off.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            uiSettings.setMyLocationButtonEnabled(true);
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // A set camera position takes priority; only the fallback branch asks for permission or
        // starts updates, so a location fix moves the camera only from the default view.
        if (this.cameraPosition != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), DEFAULT_ZOOM));

            // Permission is requested only when neither permission is held and no coarse rationale
            // is due. Updates start only when one of them is held.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Both fine and coarse are requested together; the user's answer arrives in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_REQUEST_CODE);
            } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Reached when a permission is already held, so updates start without prompting.
                startLocationUpdates();
            }

        }
    }

    private void startLocationUpdates() {

        // Medium horizontal accuracy lets LocationManager pick a matching provider; updates come
        // at most every 2000 ms with no minimum distance, and the null looper delivers callbacks
        // on the calling thread.
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);

        this.locationManager.requestLocationUpdates(2000, 0.f, criteria, this, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read; rechecking the permissions means a grant of either fine
        // or coarse is enough to continue.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // onMapReady skipped the my-location settings while permission was missing, so they are
        // switched on here once it is granted.
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(true);
                googleMap.setMyLocationEnabled(true);
            }
        });

        startLocationUpdates();

    }

    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
        this.mapView.onDestroy();
        // Updates still running when no fix arrived stop with the fragment.
        this.locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Updates are removed on the first fix, so the camera animates to the device position
            // only once; a SecurityException raised in this block is logged and the camera stays
            // where it is.
            this.locationManager.removeUpdates(this);

            Log.v(getClass().getSimpleName(), "Location [" + location.getLatitude() + ", " + location.getLongitude() + "]");

            // Coordinates are copied into finals so the map callback can use them after this
            // method returns.
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            this.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), LOCALIZED_ZOOM));
                }
            });
        } catch (SecurityException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * This callback and the two provider callbacks below are left empty; only position fixes
     * matter here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Callback for MGIAppStore.readStores, built on UIAwareMGIAppStoreBaseResult with the activity
     * as context. handleResult hides the loading panel and adds one marker per store once the map
     * is ready; handleError defers to the base class and shows a toast, and onPostError also hides
     * the panel.
     */
    private class StoresResultImpl extends UIAwareMGIAppStoreBaseResult implements MGIAppStore.StoresResult {

        public StoresResultImpl(Context context) {
            super(context);
        }

        @Override
        public void handleResult(final List<MGIStore> stores) {
            loadingPanel.setVisibility(View.GONE);

            mapView.getMapAsync(new OnMapReadyCallback() {
                public void onMapReady(final GoogleMap googleMap) {

                    // A null list leaves the map without markers, info-window adapter or click
                    // listener; an empty list adds no markers but still installs both.
                    if (stores != null) {
                        BitmapDescriptor pushpin = BitmapDescriptorFactory.fromResource(R.drawable.pushpin);
                        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity()));

                        // Links each marker id to its store so the info-window click can find the
                        // store behind the tapped marker.
                        final Map<String, MGIStore> storesByMarkerId = new HashMap<String, MGIStore>();
                        for (MGIStore store : stores) {
                            LatLng coordinates = new LatLng(store.getLatitude(), store.getLongitude());
                            // The anchor (0.5, 1) puts the pin's bottom centre on the store's
                            // coordinates; the snippet joins address and info with no separator,
                            // so "Main St 1" and "Open daily" give "Main St 1Open daily".
                            Marker storeMarker = googleMap.addMarker(new MarkerOptions()
                                    .title(store.getName())
                                    .snippet(store.getAddress() + store.getInfo())
                                    .position(coordinates)
                                    .icon(pushpin)
                                    .anchor(0.5F, 1));
                            storesByMarkerId.put(storeMarker.getId(), store);
                        }

                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                            @Override
                            public void onInfoWindowClick(final Marker marker) {
                                // Null for a marker with no entry in the map; the dialog then
                                // offers only directions.
                                final MGIStore selectedStore = storesByMarkerId.get(marker.getId());

                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setTitle(marker.getTitle());

                                if (selectedStore != null) {
                                    final String phone = selectedStore.getPhone();
                                    // The call button appears only when the store has a phone
                                    // number.
                                    if (phone != null) {
                                        alert.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // With CALL_PHONE granted, ACTION_CALL places the
                                                // call at once; otherwise ACTION_DIAL opens the
                                                // dialer with the number filled in, which needs no
                                                // permission.
                                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                                    getActivity().startActivity(callIntent);
                                                } else {
                                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                                    getActivity().startActivity(dialIntent);
                                                }
                                            }
                                        });
                                    }
                                }

                                alert.setNeutralButton(R.string.get_directions, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        LatLng pushpinLocation = marker.getPosition();
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://maps.google.com/maps?daddr=" + pushpinLocation.latitude + "," + pushpinLocation.longitude + "(" + Uri.encode(marker.getTitle()) + ")"));
                                        // Pins the intent to that Maps activity. If it is not
                                        // installed, the tap does nothing.
                                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                                        try {
                                            // Started from the fragment rather than the view
                                            // context, because the surrounding listener runs
                                            // inside the fragment.
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Log.e(getClass().getSimpleName(), e.getMessage(), e);
                                        }
                                    }
                                });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void handleError(String message, Object error) {
            // Base-class handling runs first, then a short toast shows the read-stores error text.
            super.handleError(message, error);

            Toast.makeText(getContext(), getContext().getResources().getString(R.string.read_stores_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostError() {
            // Hides the loading panel on the error path, as handleResult does on success.
            loadingPanel.setVisibility(View.GONE);
        }
    }

}
