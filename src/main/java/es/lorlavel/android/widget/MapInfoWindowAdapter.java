package es.lorlavel.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.lorlavel.android.R;

/**
 * Fills the map's default info window frame with the store's title and snippet.
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public MapInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the default frame, filled by getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.map_info_window, null);
        ((TextView) view.findViewById(R.id.infoWindowTitle)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.infoWindowContent)).setText(marker.getSnippet());
        return view;
    }
}
