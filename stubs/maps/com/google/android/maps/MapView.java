/*
 * Stand-in for Google's Maps add-on (Maps API v1), which no registry serves: a blank map area (no tiles) with a
 * Web Mercator projection for its size, center and zoom; it hands touches to its overlays and draws them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() { return overlays; }

	public MapController getController() { return controller; }

	public GeoPoint getMapCenter() { return center; }

	public int getZoomLevel() { return zoom; }

	/** The blank map has no zoom buttons to show. */
	public void setBuiltInZoomControls(boolean on) {}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
	}

	public int getLatitudeSpan() {
		return getProjection().fromPixels(0, 0).getLatitudeE6() - getProjection().fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(360E6 * getWidth() / worldSize());
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				out.x = (int) Math.round(x(in) - x(center) + getWidth() / 2.0);
				out.y = (int) Math.round(y(in) - y(center) + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int px, int py) {
				double x = x(center) + px - getWidth() / 2.0;
				double y = y(center) + py - getHeight() / 2.0;
				double lon = x / worldSize() * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	private double worldSize() { return 256.0 * (1 << zoom); }

	private double x(GeoPoint p) { return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize(); }

	private double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	/** The last added overlay is asked first; the first one that takes the event ends the round. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(e, this)) break;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
