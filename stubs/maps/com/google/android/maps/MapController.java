/* Stand-in for Google's Maps add-on (Maps API v1), which no registry serves: moves and zooms its MapView, without animation. */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Zooms in one level, keeping the point under pixel (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		mapView.setZoom(mapView.getZoomLevel() + 1);
		GeoPoint moved = mapView.getProjection().fromPixels(x, y);
		GeoPoint center = mapView.getMapCenter();
		mapView.setCenter(new GeoPoint(center.getLatitudeE6() + fixed.getLatitudeE6() - moved.getLatitudeE6(),
				center.getLongitudeE6() + fixed.getLongitudeE6() - moved.getLongitudeE6()));
		return true;
	}
}
