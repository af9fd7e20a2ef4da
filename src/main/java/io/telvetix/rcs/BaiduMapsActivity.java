/*
 * Shows a Baidu map with labelled markers and, when asked, lets the user pick a point whose
 * coordinates go back to the caller. onCreate reads the extras, converts the GenericLatLng inputs
 * to Baidu coordinates, chooses the map type and centers the camera: on the markers' bounding box,
 * else on the given location, else on the device's current location. When collectLocation is set,
 * map clicks drop a single pick marker and store the point through setClickedLocation, which keeps
 * the activity result current at every step. The map view's resume, pause and destroy follow the
 * activity's lifecycle.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import io.telvetix.rcs.misc.GenericLatLng;
import io.telvetix.rcs.misc.VLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapsActivity extends CommonAppCompatActivity implements BaiduMap.OnMapClickListener {
	private static final String TAG = "BaiduMapsActivity";

	private MapView mMapView = null;
	private BaiduMap bMap;

	private int operation;

	private LatLng location;

	private List<LatLng> markers;
	private List<String> markerLabels;
	private List<String> markerColors;
	private String mapFlavor;
	private double minMapWidth;

	private boolean collectLocation;
	private GenericLatLng clickedLocation;
	private Marker clickedMarker;

	/**
	 * Asset names cycled by getMarkerIcon; iconCount is the index of the next one to hand out.
	 */
	private List<String> iconAssets;
	private int iconCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iconAssets = new ArrayList<String>(10);
		iconAssets.add("Icon_mark1.png");
		iconAssets.add("Icon_mark2.png");
		iconAssets.add("Icon_mark3.png");
		iconAssets.add("Icon_mark4.png");
		iconAssets.add("Icon_mark5.png");
		iconAssets.add("Icon_mark6.png");
		iconAssets.add("Icon_mark7.png");
		iconAssets.add("Icon_mark8.png");
		iconAssets.add("Icon_mark9.png");
		iconAssets.add("Icon_mark10.png");
		iconCount = 0;

		/*
		 * 使用地图sdk前需先初始化BDMapSDKExceptionHandler
		 */
		SDKInitializer.initialize(getApplicationContext());

		// The SDK is initialized above before this layout is inflated, because the layout holds
		// the MapView.
		setContentView(R.layout.activity_baidumap_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			this.operation = bundle.getInt("operation");

			GenericLatLng eLocation = bundle.getParcelable("location");
			if (eLocation != null) {
				this.location = new LatLng(eLocation.latitude, eLocation.longitude);
			} else {
				this.location = null;
			}

			// Each incoming marker is copied into a Baidu LatLng in the same order, so index i
			// here still matches markerLabels and markerColors, which are read by the same index
			// below.
			List<GenericLatLng> eMarkers = (List<GenericLatLng>) bundle.getSerializable("markers");
			this.markers = new ArrayList(10);
			for (int i = 0; i < eMarkers.size(); i++) {
				GenericLatLng eMarker = eMarkers.get(i);
				LatLng m = new LatLng(eMarker.latitude, eMarker.longitude);
				this.markers.add(m);
			}

			GenericLatLng loc = bundle.getParcelable("clickedLocation");
			markerLabels = (List<String>) bundle.getSerializable("markerLabels");
			markerColors = (List<String>) bundle.getSerializable("markerColors");
			mapFlavor = (String) bundle.getSerializable("mapFlavor");
			minMapWidth = (Double) bundle.getSerializable("minMapWidth");
			collectLocation = bundle.getBoolean("collectLocation");

			// The incoming clicked location is stored and set as the result straight away, so
			// leaving without a click returns it unchanged, null included.
			setClickedLocation(loc);
		}

		//获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		bMap = mMapView.getMap();

		// set the map type
		switch (mapFlavor) {
			// Both "satellite" and "hybrid" select the satellite type; any other flavor gives the
			// normal map.
			case "satellite":
				bMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				break;
			case "hybrid":
				bMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				break;
			default:
				// normal map
				bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				break;
		}

		bMap.setOnMapClickListener(this);

		// add any markers

		if (markers.size() > 0) {
			// calc the bounds of the markers
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// Each marker's title is its label, a colon and its reverse-geocoded address, and its
			// icon comes from the rotation. Its position also widens the bounds builder.
			for (int i = 0; i < this.markers.size(); i++) {
				LatLng markerLocation = this.markers.get(i);
				String markerLabel = this.markerLabels.get(i);
				String markerColor = this.markerColors.get(i);
				MarkerOptions markerOptions = new MarkerOptions()
						.position(markerLocation);
				markerOptions.title(markerLabel + ": " + getAddressFromLatLng(markerLocation));
				markerOptions.icon(getMarkerIcon(markerColor));

				bMap.addOverlay(markerOptions);
				builder.include(markerLocation);
			}

			// The given location is added to the same bounds, so the framed area covers it
			// together with the markers.
			if (location != null) {
				builder.include(location);
			}
			LatLngBounds bounds = builder.build();

			if (minMapWidth > 0) {
				float widthMeters[] = new float[1];
				// The width is measured in meters along the southwest latitude, from the west edge
				// to the east edge.
				Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude, widthMeters);

				// Example: markers 300 m apart with minMapWidth 1000 are too narrow. New bounds
				// are then built from points 500 m east (heading 90) and 500 m west (heading 270)
				// of the old center, computed with the Google spherical helper and converted back.
				if (widthMeters[0] < minMapWidth) {
					// bounds are too narrow... expand to meet the minimum width
					LatLng targetPoint = bounds.getCenter();
					com.google.android.gms.maps.model.LatLng googleTarget =
							new com.google.android.gms.maps.model.LatLng(targetPoint.latitude, targetPoint.longitude);

					com.google.android.gms.maps.model.LatLng googleEast = SphericalUtil.computeOffset(googleTarget, minMapWidth / 2.0d, 90.0d);
					com.google.android.gms.maps.model.LatLng googleWest = SphericalUtil.computeOffset(googleTarget, minMapWidth / 2.0d, 270.0d);
					LatLng farEast = new LatLng(googleEast.latitude, googleEast.longitude);
					LatLng farWest = new LatLng(googleWest.latitude, googleWest.longitude);

					LatLngBounds.Builder newbuilder = new LatLngBounds.Builder();
					newbuilder.include(farEast);
					newbuilder.include(farWest);
					bounds = newbuilder.build();
				}
			}

				VLog.e(TAG, "Position camera using boundary frame");
				// The camera targets the center of the bounds at a fixed zoom of 16.
				LatLng mapCenter = bounds.getCenter();
				MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(
						new MapStatus.Builder().target(mapCenter).zoom(16.0f).build()
				);
				bMap.setMapStatus(msu);

		} else if (location != null) {
				VLog.e(TAG, "Position camera at location " + location.toString());
				MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(
						new MapStatus.Builder().target(location).zoom(16.0f).build()
				);
				bMap.setMapStatus(msu);


		} else {
				// With neither markers nor a location, the camera falls back to the device
				// location held by the application.
				Location current = TelvetixApplication.INSTANCE.getCurrentLocation();
				double lng=current.getLongitude();
				double lat=current.getLatitude();
				LatLng currentLoc = new LatLng(lat,lng);

				VLog.e(TAG, "Position camera at current location " + currentLoc.toString());
				MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(
						new MapStatus.Builder().target(currentLoc).zoom(16.0f).build()
				);
				bMap.setMapStatus(msu);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Every call replaces the activity result with RESULT_OK and the latest point, so the caller
	 * gets whatever was set last when the screen closes.
	 */
	public void setClickedLocation(GenericLatLng clickedLocation) {
		this.clickedLocation = clickedLocation;
		Intent intent = new Intent();
		intent.putExtra("clickedLocation", this.clickedLocation);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		//在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		//在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}


	@Override
	public void onMapClick(LatLng latlng) {
		VLog.e(TAG, "onMapClick");
		if (collectLocation) {
			// Only one pick marker exists at a time: the previous one is removed before the new
			// point is stored and marked.
			if (clickedMarker != null) {
				clickedMarker.remove();
				clickedMarker = null;
			}

			clickedLocation = new GenericLatLng(latlng.latitude, latlng.longitude);
			setClickedLocation(clickedLocation);

			if (clickedLocation != null) {
				MarkerOptions markerOptions = new MarkerOptions()
						.position(latlng);
				// The marker_label format string receives the address, which is empty when
				// geocoding finds nothing.
				String markerLabel = String.format(getString(R.string.marker_label), getAddressFromLatLng(latlng));
				markerOptions.title(markerLabel);
				markerOptions.icon(getMarkerIcon(""));
				// The result of addOverlay is kept as a Marker so the next click can remove it.
				clickedMarker = (Marker) bMap.addOverlay(markerOptions);
			}
		}
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	/**
	 * Asks the platform Geocoder for at most one address and returns its first line; no result or
	 * an IOException leaves the empty string.
	 */
	private String getAddressFromLatLng(LatLng latLng) {
		Geocoder geocoder = new Geocoder(this);
		String address = "";
		try {
			List<Address> addressResults = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addressResults != null && addressResults.size() > 0) {
				address = addressResults.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
		}

		return address;
	}

	/**
	 * Hands out the asset icons in turn: the first call returns Icon_mark1.png and the tenth
	 * Icon_mark10.png. After that iconCount wraps to 0, so the eleventh marker reuses
	 * Icon_mark1.png.
	 */
	public BitmapDescriptor getMarkerIcon(String color) {
		// which icon?
		String assetFile = iconAssets.get(iconCount++);
		if (iconCount >= iconAssets.size()) iconCount = 0;

		return BitmapDescriptorFactory.fromAsset(assetFile);
	}
}
