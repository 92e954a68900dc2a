/*
 * Places station cards over a live camera preview, so each card sits at its compass bearing across
 * the screen and at a height set by its distance within the range chosen on the seek bar.
 * startSensing builds the views on first use and turns on the orientation sensor; once location
 * and camera permissions are granted, it also starts GPS updates and the preview. Location changes
 * recompute each card's bearing and distance in refreshStations, and orientation callbacks update
 * the true-north azimuth; both paths end in updateMarkers, which repositions the cards. Tapping a
 * card posts EventBus messages to open that station and then stops sensing.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.golshadi.orientationSensor.sensors.Orientation;
import com.golshadi.orientationSensor.utils.OrientationSensorInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RadarFragment extends Fragment implements LocationListener, OrientationSensorInterface {
	public MyApplication app;
	/**
	 * Holds RouteInfoCard views, built once by createStationMarkers and sorted nearest first by
	 * refreshStations.
	 */
	public ArrayList stationMarkers = null;
	protected LocationManager locationManager ;
	/**
	 * Heading in degrees, corrected to true north once a location is known, and read by
	 * updateMarkers.
	 */
	public Double azimuth =0.0;
	FrameLayout cameraContainer;
	CameraPreview cameraPreview;
	TextView rangeLabel;
	SeekBar rangeBar;
	int markerWidth ;
	int markerHeight ;
	/**
	 * Blocks repeated permission prompts for 30 seconds after one has been shown.
	 */
	boolean permissionRequested = false;
	Context context;
	Orientation orientationSensor;
	RadarView radarView;
	LinearLayout infoBar;
	FrameLayout markerLayer;
	FrameLayout overlayFrame;
	DisplayMetrics displayMetrics;
	TextView statusText;
	static String TAG = "app";

	/**
	 * Zero means not read yet; updateMarkers fills it from the camera parameters on the first
	 * draw.
	 */
	public float horizontalViewAngle = 0;
	private final boolean locationFixed = false;
	boolean debugLocation = false;
	/**
	 * True between setUpViews and onStop, so startSensing builds the views only while it is false.
	 */
	boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_radar, container, false);
	}

	private void requestPermissions(){

		boolean gpsPermission;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			gpsPermission = true;
		}else{
			gpsPermission = false;
		}
		boolean cameraPermission;

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
			cameraPermission = true;
		}else{
			cameraPermission = false;
		}
		if (!gpsPermission || !cameraPermission) {
			HashSet<String> neededPermissions = new HashSet<String>();
			// Request code is 1 when only location is missing, 2 when only the camera is missing,
			// and 3 when both are.
			int reqCode = 3;
			if (!gpsPermission) {
				neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				reqCode = 1;
			}
			if (!cameraPermission) {
				neededPermissions.add(Manifest.permission.CAMERA);
				reqCode = 2;
			}
			if (!gpsPermission && !cameraPermission){
				reqCode = 3;
			}
			Log.d(TAG, "enablePermissions: " + neededPermissions.toArray(new String[neededPermissions.size()]));
			if (!permissionRequested) {
				ActivityCompat.requestPermissions(getActivity(),

						neededPermissions.toArray(new String[neededPermissions.size()]),
						reqCode
						);
				permissionRequested = true;

				// allow a new request after 30 seconds
				new Handler().postDelayed(new Runnable() {
					public void run() {
						permissionRequested = false;
					}
				}, 30000);
			}
		}else {
			try {
				// Asks for GPS updates at most every 10 seconds and after 10 metres of movement,
				// with this fragment as the listener.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10*1000,10, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The passive provider's cached fix gives the cards a position before the first GPS
			// update. It may be null, and refreshStations handles that by showing the status text.
			app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			onLocationChanged(app.lastLocation);
			try {
				// stopSensing sets the preview to null, so the next grant re-creates it. The
				// overlay and marker layers are then raised above the preview so they stay
				// visible.
				if (cameraPreview == null) {
					cameraPreview = new CameraPreview(getActivity().getBaseContext());
					cameraContainer.addView(cameraPreview);
					cameraContainer.bringChildToFront(overlayFrame);
					cameraContainer.bringChildToFront(markerLayer);

				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	public void updateMarkers() {
		// Nothing is drawn until there is both a location and an open camera.
		if (app.lastLocation != null && cameraPreview != null && cameraPreview.camera != null) {
			if (!orientationSensor.isSupport()) {
				statusText.setText(R.string.cant_get_orintation);
				statusText.setVisibility(View.VISIBLE);
				// In debug location mode, drawing carries on even without an orientation sensor.
				if (!debugLocation) {
					return;
				}
			}
			if (stationMarkers==null)
				return;
			long curTime = System.currentTimeMillis();
			// at most one redraw every 16 ms
			if ((curTime - lastDrawTime) < 16)
				return;
			lastDrawTime = curTime;
			if (horizontalViewAngle == 0) {
				horizontalViewAngle = cameraPreview.camera.getParameters().getHorizontalViewAngle();
			}
			// Example: a 1080 px wide screen and a 60 degree view angle give 18 px per degree.
			float pxPerDegree = screenWidth / horizontalViewAngle;
			float rmargin = screenWidth;

			// Baseline for a card at zero distance; the farther a station is within the range, the
			// higher its card moves toward the top.
			float yCenter = infoBar.getHeight() - markerHeight;
			if (sectorCounts == null)
				sectorCounts = new int[(int) rmargin];
			if (sectorWeights == null)
				sectorWeights = new int[(int) rmargin];
			Arrays.fill(sectorCounts, 0);
			Arrays.fill(sectorWeights, 1);
			for (Object o : stationMarkers) {
				RouteInfoCard st = (RouteInfoCard) o;
				// Progress counts hundreds of metres, so a progress of 20 hides every card farther
				// than 2000 m.
				if ((st.distance) > rangeBar.getProgress() * 100) {
					st.setVisibility(View.GONE);
					continue;
				}else{
					st.setVisibility(View.VISIBLE);
				}
				// Half the card width, so the card's centre lands on the computed x.
				int leftMargin = st.root.getWidth() / 2;
				// The steps below wrap the difference into -180..180. Example: a bearing of 10 and
				// an azimuth of 350 give -340; adding 360 gives 20 degrees to the right.
				float angle = (float) (st.bearing - azimuth);
				if (angle < 0) {
					angle = angle + 360;
				}
				if (angle > 180) {
					angle = angle - 360f;
				}
				// With 18 px per degree on a 1080 px screen, 20 degrees puts the card's centre at
				// 540 + 360 = 900 px.
				int x = (int) (screenWidth / 2 + (angle) * pxPerDegree);
				// Example: at a 2000 m range, a station 1000 m away rises by half of yCenter, so
				// yCur is yCenter / 2.
				float kmArea = (st.distance) * yCenter / (rangeBar.getProgress() * 100);
				float yCur = yCenter - kmArea;
				st.layoutParams.setMargins(x - leftMargin, (int) (yCur), 0, 0);
				st.setLayoutParams(st.layoutParams);
			}
			radarView.invalidate();

		}
	}
	int[] sectorCounts = null;
	int[] sectorWeights = null;
	public void refreshStations(){
		if (!orientationSensor.isSupport()) {
			statusText.setText(R.string.cant_get_orintation);
			statusText.setVisibility(View.VISIBLE);
			if (!debugLocation) {
				return;
			}
		}

		Location loc1 = app.lastLocation;
		if (loc1==null){
			statusText.setVisibility(View.VISIBLE);
			return;
		}
		if (debugLocation){
			// Overwrites the coordinates of the shared app.lastLocation object with the default
			// station position.
			loc1.setLatitude(MyApplication.defaultLat);
			loc1.setLongitude(MyApplication.defaultLon);
		}
		if (stationMarkers==null)
			return;
		float nearestDistance = 999999;
		for (Object o : stationMarkers) {
			RouteInfoCard sm = (RouteInfoCard) o;
			// bearingTo returns -180..180; adding 360 to negative values maps the result to
			// 0..360, the same range as the azimuth.
			sm.bearing = loc1.bearingTo(sm.location);
			if ((sm.bearing) < 0) {
				sm.bearing = sm.bearing + 360;
			}
			sm.distance = loc1.distanceTo(sm.location);
			if (nearestDistance > sm.distance)
				nearestDistance = sm.distance;
			sm.setKm(app.formatDistance(sm.distance));
		}
		// The status text stays shown unless at least one station is within 11 km.
		if (nearestDistance < 11000)
			statusText.setVisibility(View.GONE);
		else
			statusText.setVisibility(View.VISIBLE);

		Collections.sort(stationMarkers, new Comparator<RouteInfoCard>() {
            @Override
            public int compare(RouteInfoCard a, RouteInfoCard b) {
                float d1 = a.distance;
                float d2 = b.distance;
                if (d1 > d2)
                    return 1;
                else if (d1 < d2)
                    return -1;
                else
                    return 0;
            }
        });
		// Bringing cards to the front from farthest to nearest leaves the nearest card on top.
		for (int i = stationMarkers.size() - 1; i >= 0; i--){
			markerLayer.bringChildToFront((RouteInfoCard)stationMarkers.get(i));
		}
		updateMarkers();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	float screenWidth;
	public void createStationMarkers(){
		// Runs once only; after onStop and a new setUpViews, the existing cards are kept.
		if (stationMarkers!=null)
			return;

		stationMarkers = new ArrayList();
		try {
			Iterator<String> keysItr = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
			View.OnClickListener openStation = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					EventBus.getDefault().post(new MessageEvent("showScheme"));
					EventBus.getDefault().post(new MessageEvent("open." + v.getTag()));
					// Sensing stops after the messages are posted, so the camera and GPS are
					// released as the scheme opens.
					stopSensing();
				}
			};
			HashSet<String> doneKeys = new HashSet<String>();
			while (keysItr.hasNext()) {
				String stationId = keysItr.next();
				final JSONObject jo = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
				if (jo.getString("station_name").length()<=0){
					continue;
				}
				double lat = jo.getDouble("lat");
				double lon = jo.getDouble("lon");
				// While both defaults are zero, the first station read fills them; debug location
				// mode uses these values.
				if (MyApplication.defaultLat == 0 && MyApplication.defaultLon == 0){
					MyApplication.defaultLat = lat;
					MyApplication.defaultLon = lon;
				}
				if (lat == 0 || lon == 0)
					continue;
				// one marker per coordinate pair
				String sCoords = jo.getString("lat")+","+jo.getString("lon");
				if (doneKeys.contains(sCoords))
					continue;
				doneKeys.add(sCoords);
				RouteInfoCard sm = new RouteInfoCard(getContext());
				sm.setBg(0x80FFFFFF);
				sm.root.setTag(jo.getString("station_id"));
				sm.location = new Location("");
				sm.location.setLatitude(lat);
				sm.location.setLongitude(lon);
				sm.setTitle(app.getLocalized(jo, "station_name"));
				if (!app.isEnglish() && jo.getString("station_name_en").length()>0){
					// Turns "/|" into "/" and any remaining "|" into a space for the subtitle.
					sm.setSubtitle(jo.getString("station_name_en").replace("/|","/").replace("|"," "));
				}else{
					sm.setSubtitle(null);
				}
				sm.setVisibility(View.GONE);
				sm.requestLayout();

				sm.buttonContainer.setVisibility(View.GONE);
				sm.layoutParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);
				sm.root.setClickable(true);
				sm.root.setOnClickListener(openStation);
				sm.setLayoutParams(sm.layoutParams);
				stationMarkers.add(sm);

				markerLayer.addView(sm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	public void setUpViews(){
		// Set first, so startSensing runs setup once until onStop clears it.
		started = true;
		View v = getView();
		app = (MyApplication) getContext().getApplicationContext();
		context = getContext();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		orientationSensor = new Orientation(getContext().getApplicationContext(), this);
		orientationSensor.init(0.5, 10.0, 10.0);
		// Converts 300 by 65 dp to pixels; at a density of 2.0 this gives 600 by 130.
		markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
		statusText = v.findViewById(R.id.statusText);
		cameraContainer = (FrameLayout) v.findViewById(R.id.cameraPreview);
		overlayFrame = (FrameLayout) v.findViewById(R.id.overlayFrame);
		radarView = (RadarView) v.findViewById(R.id.radar3d);
		radarView.radarFragment = this;
		radarView.setClickable(true);
		radarView.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last touch down, kept separately for each listener.
			long tapHoldTime = 0;
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tapHoldTime = System.currentTimeMillis();
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					// a press longer than 3 seconds toggles the debug location
					if(System.currentTimeMillis() - tapHoldTime > 3000) {
						Log.d(TAG, "onTouch: longpress");
						debugLocation = !debugLocation;
						refreshStations();
						Toast.makeText(getActivity(), "Debug location" , Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false lets the touch event continue on to other handlers.
				return false;
			}
		});

		infoBar = (LinearLayout)v.findViewById(R.id.infoBar);
		markerLayer = v.findViewById(R.id.markerLayer);
		rangeBar = v.findViewById(R.id.seekBar);
		rangeLabel = v.findViewById(R.id.locRange);

		rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Keeps the label in step with the progress and recomputes the stations for the
				// new range.
				rangeLabel.setText(app.formatDistance(rangeBar.getProgress() * 100));
				refreshStations();
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {

			}
		});
		rangeLabel.setText(app.formatDistance(rangeBar.getProgress() * 100));

		displayMetrics = new DisplayMetrics();
		// The screen size in pixels feeds the per-degree and sector sizing in updateMarkers.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		createStationMarkers();
		cameraContainer.bringChildToFront(overlayFrame);
	}


	float screenHeight;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
	}
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		// Cleared so that the next startSensing calls setUpViews again.
		started = false;
	}

	public void stopSensing(){
		orientationSensor.off();
		locationManager.removeUpdates(this);
		// Setting the field to null lets requestPermissions create a fresh preview on the next
		// start.
		cameraContainer.removeView(cameraPreview);
		cameraPreview = null;
	}

	public void startSensing(){
		if (!started){
			setUpViews();
		}
		orientationSensor.on(2);
		// Either shows the permission prompt or, when both permissions are granted, starts
		// location updates and the camera.
		requestPermissions();
	}

	long lastDrawTime = 0;
	@Override
	public void orientation(Double azimuth, Double altitudeAngle, Double axisZAngle) {
		this.azimuth = azimuth;

		if (app.lastLocation!=null) {
			// convert the magnetic heading to true north
			GeomagneticField geomagneticField = new GeomagneticField((float) app.lastLocation.getLatitude(), (float) app.lastLocation.getLongitude(), (float) app.lastLocation.getAltitude(), System.currentTimeMillis());
			// Declination is in degrees east of true north, so adding it turns the magnetic
			// heading into a true heading.
			this.azimuth = this.azimuth + geomagneticField.getDeclination();

			// Java's remainder keeps the sign, so a negative value stays negative; updateMarkers
			// wraps the difference afterwards.
			this.azimuth = this.azimuth % 360;
		}


		updateMarkers();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stores the fix where orientation and StationAdapter read it, then recomputes distances
		// and bearings.
		app.lastLocation = location;
		refreshStations();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

}
