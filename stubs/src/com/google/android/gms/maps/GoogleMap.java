// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps); Play services' maps AAR stays out
// of the build. A plain renderer: it keeps the markers added (with their options) and the camera moved,
// and shows each marker's icon where a Web Mercator map around the camera puts it. It says the map is
// loaded once laid out, and that the camera is idle after that and after each move.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final Renderer renderer;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
	private boolean loaded;
	private OnCameraIdleListener cameraIdleListener;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(Context context) {
		renderer = new Renderer(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	View getView() {
		return renderer;
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		Marker marker = new Marker(options);
		ImageView view = new ImageView(renderer.getContext());
		if (options.getIcon() != null) {
			view.setImageResource(options.getIcon().getResourceId());
		} else {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(0xFFE53935);
			dot.setIntrinsicWidth((int) (20 * density));
			dot.setIntrinsicHeight((int) (20 * density));
			view.setImageDrawable(dot);
		}
		view.setContentDescription(options.getTitle());
		markers.add(marker);
		renderer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
		renderer.removeAllViews();
	}

	/** Moves the camera (at once: the stand-in does not animate), then reports it idle. */
	public void animateCamera(CameraUpdate update) {
		camera = update.resolve(renderer.getWidth(), renderer.getHeight(), density);
		renderer.requestLayout();
		postCameraIdle();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Needs a location permission, as in the library; the stand-in draws no location layer. */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = renderer.getContext();
		if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (loaded) {
			postMapLoaded();
		}
	}

	private void postMapLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedCallback != null) {
					OnMapLoadedCallback callback = mapLoadedCallback;
					mapLoadedCallback = null;
					callback.onMapLoaded();
				}
			}
		});
	}

	private void postCameraIdle() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	/** Web Mercator: longitude to x in [0, 1]. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Web Mercator: latitude to y in [0, 1], north at 0. */
	static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitudeAt(double x) {
		return x * 360 - 180;
	}

	static double latitudeAt(double y) {
		return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}

	private final class Renderer extends FrameLayout {

		Renderer(Context context) {
			super(context);
			setBackgroundColor(0xFFE8E4DA);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int width = right - left;
			int height = bottom - top;
			double scale = 256 * density * Math.pow(2, camera.zoom);
			double centerX = worldX(camera.target.longitude);
			double centerY = worldY(camera.target.latitude);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				LatLng position = markers.get(i).getPosition();
				int x = (int) Math.round(width / 2.0 + (worldX(position.longitude) - centerX) * scale);
				int y = (int) Math.round(height / 2.0 + (worldY(position.latitude) - centerY) * scale);
				int childWidth = child.getMeasuredWidth();
				child.layout(x - childWidth / 2, y - child.getMeasuredHeight(), x - childWidth / 2 + childWidth, y);
			}
			if (!loaded && width > 0 && height > 0) {
				loaded = true;
				postMapLoaded();
				postCameraIdle();
			}
		}
	}
}
