/*
 * Shows a coordinate two ways: a fixed map preview that opens an external map viewer when tapped,
 * and a dialog where the user picks a point on an interactive osmdroid map. In the picker, the
 * remembered lat/lng state holds the chosen point. Map taps, marker drags and the
 * last-known-location button all write to it, and Confirm reads it. buildMapView creates the map
 * once in the AndroidView factory, and placeMarker swaps in a single new marker, so each path that
 * moves the point updates the state first and then calls placeMarker. mapRef lets the overlay
 * buttons reach the MapView that the factory built.
 */
package ir.ixtanex.android.ui.components

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Read-only card for a known coordinate: a 140dp map with a pin above a row with the coordinates
 * and a label, and the whole card is clickable.
 */
@Composable
fun LocationPreview(lat: Double, lng: Double, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                // A geo: URI such as "geo:35.7,51.4?q=35.7,51.4" needs an installed app that
                // handles it, or startActivity throws. The catch then opens the same point as an
                // OpenStreetMap web URL at zoom 15.
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
                } catch (e: Exception) {
                    val uri = Uri.parse("https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=15/$lat/$lng")
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
    ) {
        Column {
            Box(modifier = Modifier.fillMaxWidth().height(140.dp)) {
                AndroidView(
                    factory = { c -> MapView(c).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        // Multi-touch and view clicks are turned off so the small map stays a
                        // fixed preview rather than a pannable map.
                        setMultiTouchControls(false)
                        setClickable(false)
                        setTilesScaledToDpi(true)
                        controller.setZoom(15.0)
                        val p = GeoPoint(lat, lng)
                        controller.setCenter(p)
                        // The anchor (0.5, 1.0) puts the bottom-centre of the pin icon on the
                        // point. A click listener that returns true marks the tap as handled, so
                        // the marker takes no further action of its own.
                        overlays.add(Marker(this).apply { position = p; setAnchor(0.5f, 1.0f); setOnMarkerClickListener { _, _ -> true } })
                    } },
                    modifier = Modifier.fillMaxSize(),
                    update = { map -> map.controller.setCenter(GeoPoint(lat, lng)) }
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(imageVector = Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Text(text = "📍 $lat, $lng", style = MaterialTheme.typography.labelSmall)
                // The weighted spacer takes the free width and pushes the trailing label to the
                // far end of the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "نمایش در نقشه", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Interactive map for the picker: pinch zoom is on and the starting zoom is 14.5, wider than the
 * preview's 15.
 */
private fun buildMapView(c: Context): MapView = MapView(c).apply {
    setTileSource(TileSourceFactory.MAPNIK)
    setMultiTouchControls(true)
    setTilesScaledToDpi(true)
    controller.setZoom(14.5)
}

private fun placeMarker(map: MapView, p: GeoPoint, draggable: Boolean, onDragged: (GeoPoint) -> Unit) {
    // Only Marker overlays are removed, so the MapEventsOverlay added by the picker survives and
    // at most one marker is shown at a time.
    map.overlays.removeAll { it is Marker }
    // Tapping the marker re-centers the map on its current position; where a drag ends goes to onDragged.
    map.overlays.add(Marker(map).apply { position = p; setAnchor(0.5f, 1.0f); isDraggable = draggable; setOnMarkerClickListener { m, _ -> map.controller.animateTo(m.position); true }
        setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) = onDragged(marker.position)
            override fun onMarkerDragStart(marker: Marker) {}
        }) })
    // The camera animates to the new point, so every tap, drag-free move or location fix brings
    // the marker into view.
    map.controller.animateTo(p)
}

/**
 * Confirm passes the current lat/lng state to onConfirm, and dismiss calls onDismiss. Nothing is
 * returned until the user confirms.
 */
@Composable
fun LocationPickerDialog(onDismiss: () -> Unit, onConfirm: (Double, Double) -> Unit) {
    val ctx = LocalContext.current
    // The remembered state starts at a fixed default point. The initial marker and the coordinate
    // text both use it until the user moves it.
    var lat by remember { mutableStateOf(35.6892) }
    var lng by remember { mutableStateOf(51.389) }
    // This stays null until the AndroidView factory runs, so the ?. calls in the overlay buttons
    // do nothing before the map exists.
    var mapRef by remember { mutableStateOf<MapView?>(null) }
    // A dragged marker's point is what Confirm returns, as after a tap.
    val onDragged: (GeoPoint) -> Unit = { lat = it.latitude; lng = it.longitude }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(lat, lng) }) { }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { }
        },
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(14.dp))) {
                    AndroidView(
                        factory = { c ->
                            buildMapView(c).also { map ->
                                mapRef = map
                                map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                                    // On a single tap, the state is updated and then the marker is
                                    // rebuilt at the tapped point. Returning true consumes the
                                    // tap. A null point changes nothing.
                                    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean { if (p != null) { lat = p.latitude; lng = p.longitude; placeMarker(map, p, true, onDragged) }; return true }
                                    // Returning false leaves long presses unhandled, so they can
                                    // reach other overlays.
                                    override fun longPressHelper(p: GeoPoint?): Boolean = false
                                }))
                                // The first marker uses the current state, which is still the
                                // default point when the dialog opens.
                                placeMarker(map, GeoPoint(lat, lng), true, onDragged)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { }
                    )
                    // Overlay controls: zoom & my location
                    Column(modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        // Zoom steps go through the map's own controller and do not touch lat/lng.
                        SmallFloatingActionButton(onClick = { mapRef?.controller?.zoomIn() }, containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface) { }
                        SmallFloatingActionButton(onClick = { mapRef?.controller?.zoomOut() }, containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface) { }
                        SmallFloatingActionButton(onClick = {
                            try {
                                // getLastKnownLocation throws a SecurityException if location
                                // permission is missing. The catch below turns any such failure
                                // into a short toast.
                                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                // GPS is tried first and the network provider second. If both have
                                // no cached fix, loc is null and the else branch shows a toast
                                // instead.
                                val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                                if (loc != null) {
                                    lat = loc.latitude; lng = loc.longitude
                                    // The marker moves to the fix, and the zoom is raised to 16 so
                                    // the user's position is shown closer than the picker's
                                    // starting 14.5.
                                    mapRef?.let { placeMarker(it, GeoPoint(lat, lng), true, onDragged); it.controller.setZoom(16.0) }
                                } else {
                                    Toast.makeText(ctx, "موقعیت یافت نشد؛ GPS را روشن کنید", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(ctx, "دسترسی به موقعیت ممکن نیست", Toast.LENGTH_SHORT).show()
                            }
                        }, containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White) { }
                    }
                }
                Text(text = "روی نقشه ضربه بزنید تا نشانگر جابه‌جا شود، یا نشانگر را بکشید", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(imageVector = Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                    // Five decimal places are shown, so the default point reads "35.68920,
                    // 51.38900". This text recomposes whenever a tap, drag or location fix changes
                    // the state.
                    Text(text = "📍 ${"%.5f, %.5f".format(lat, lng)}", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    )
}
