/*
 * Runs the map screen in one of two modes, chosen in onCreate by whether the intent carries a
 * center coordinate: showing a single point, or car or pedestrian navigation. For navigation,
 * decideNavigation hands the engines to EngineRunner, inflates the matching layout, places the
 * vehicle and destination markers on the renderer and starts the RouteArrayManager thread.
 * Position callbacks arrive in notifyPositionChanged, which posts GPS status and rerouting updates
 * to the UI thread and keeps a rolling one-minute log of route data for bug reports. Menu, key and
 * click handlers switch overlays, day or night style, mute and rerouting, or quit. Most state is
 * shared through the NavigationModel singleton and the static mapView.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.EngineRunner;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.OsmBug;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.RouteErrorListener;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.advisor.Advice;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.mapmatcher.MapMatcher;
import com.zentatec.main.core.mapmatcher.PositionSmoother;
import com.zentatec.main.core.positioning.AGPSPositioner;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.routearray.RoutePacketListener;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.AndroidPhoneStateListener;
import com.zentatec.main.device.audio.AdvicePlayer;
import com.zentatec.main.ui.DisplayUtils;
import com.zentatec.main.ui.MapUpdaterImpl;
import com.zentatec.main.ui.NavigationListener;
import com.zentatec.main.ui.advicedrawer.AdviceView;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.util.ZentatecUtils;
import com.zentatec.main.util.SphereGeo;

import java.io.File;
import java.util.Calendar;

/**
 * Registered as a listener with the positioner, the route manager and the server, so these call
 * back into this activity; callbacks that touch views post their work through runOnUiThread.
 */
public class ShowMapWorkflow extends ActivityWorkflow implements
		NavigationListener, PositionListener, RoutePacketListener,
		ServerRequestListener, RouteErrorListener {
	/**
	 * Static and reassigned by onCreate, decideNavigation and drawNorthIndicator, so it always
	 * refers to the surface of the most recently set layout; it stays null until a layout is set,
	 * which notifyPositionChanged and onPause check.
	 */
	public static MapSurfaceView mapView;
	/**
	 * Cleared in onCreate and set in quitNavigation; static so it can be read without a reference
	 * to the activity.
	 */
	public static boolean wantToQuitNavigation = false;
	/**
	 * Created when the class is loaded, so it is bound to the looper of the thread that loads the
	 * class.
	 */
	public static Handler handler = new Handler();
	/**
	 * Dialog id that onCreateDialog turns into the quit-navigation confirmation.
	 */
	private static final int DIALOG_EXIT_CONFIRMATION = 2;
	public static File fileToSave;
	/** loads the native library */
	static {
		// System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, which
		// makes the class fail to initialize before any instance exists.
		System.loadLibrary("skobblergl");
	}
	/**
	 * An extra stored under this key switches onCreate into show-a-point mode instead of
	 * navigation.
	 */
	public static String BUNDLE_KEY_CENTER_POSITION = "center";
	public static final String logManagerUrl = "http://logmanager.example/Logmanager/index.php?p=upload&keycode=KEYCODE_PLACEHOLDER";
	private static final int DIALOG_SHOW_REQUESTING_MAP_PPROGRESS = 2;
	/**
	 * The Integer extra under this key becomes navigationModeType in the navigation branch of
	 * onCreate.
	 */
	public static final String BUNDLE_KEY_NAVIGATION_MODE = "navMode";
	/**
	 * The extra under this key is kept in urlAdd and opened in a browser when the ad view is
	 * tapped.
	 */
	public static final String BUNDLE_KEY_ADD_URL = "addUrl";
	/**
	 * The extra under this key becomes the first entry of serverRequests.
	 */
	public static final String BUNDLE_KEY_OSM_SERVER_REQUEST = "osmUrl";
	/**
	 * Semicolon-terminated records of longitude, latitude, GPS timestamp, dilution, rerouting
	 * flag, routing count and current advice, one per car-mode position update; trimmed to the
	 * last 60 seconds and attached to the bug report. Created only in the navigation branch of
	 * onCreate.
	 */
	private StringBuffer bugToBereportedinfo;
	private AudioManager audioManager;
	/**
	 * Replaced by the navigation-mode extra in onCreate; decideNavigation picks the car or
	 * pedestrian setup from it.
	 */
	private int navigationModeType = NavigationModel.MODE_NORMAL;
	/**
	 * Set only in show-a-point mode; notifyPositionChanged processes positions only while it is
	 * null, and btnToActivePoi moves the marker back to it.
	 */
	private Coordinate center;
	/**
	 * Music-stream volume read once in onCreate.
	 */
	private int initialVolume;
	private ShowMapWorkflow workflow;
	private LocationManager locationManager;
	/**
	 * A new listener is created on every resume and removed on pause.
	 */
	private GpsStatus.Listener gpsStatusListener;
	private ServerRequest logUploadRequest;
	// timestamps of the route info entries collected for bug reports
	private StringBuffer timeStamps;
	/**
	 * Flat list of triples "index;request;millis;" that the bug-report menu item reads back three
	 * fields at a time.
	 */
	private StringBuffer serverRequests;
	/**
	 * Counts recorded server requests; notifyPositionChanged compares it with
	 * RouteArrayManager.routingCount to append one new request per step until they match.
	 */
	private int index;
	/**
	 * Last position seen by notifyPositionChanged, used as the location of a reported bug.
	 */
	private Coordinate currentLocation;
	private String urlAdd;
	private Object serverRequestLock;

	@Override
	public void cannotLoadRoute() {
	}

	/**
	 * Turns the map against the current course as 360 minus course, so a course of 90 gives a
	 * rotation of 270, then shows the north arrow rotated by that angle in the pedestrian or car
	 * image view. Does nothing without a raw position. It touches views, so callers from
	 * background callbacks run it inside a runOnUiThread block.
	 */
	public void drawNorthIndicator(NavigationModel navModel) {
		if (navModel.getRawPosition() != null) {
			navModel.setMapRotationAngle(360 - navModel.getRawPosition().course);
			mapView = (MapSurfaceView) (findViewById(R.id.glsurfaceview));
			if (mapView != null) {
				ImageView northIndicator = null;
				if (navModel.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN) {
					northIndicator = (ImageView) findViewById(R.id.northindicatorPedestrian);
				}
				else {
					northIndicator = (ImageView) findViewById(R.id.northindicator);
				}
				// The north arrow bitmap is decoded from resources again on each call before being
				// rotated.
				northIndicator.setImageDrawable(ZentatecUtils
						.getRotatedBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.north_indicator),
								navModel.getMapRotationAngle()));
				northIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs one engine update as soon as the first route data is in, then flags a driver request so
	 * the following cycle produces advice for the new route.
	 */
	@Override
	public void firstRoutePacketReceived() {
		EngineRunner.getInstance().update();
		// do a driver request on the next engine cycle
		EngineRunner.getInstance().doDriverRequestOnNextCycle = true;
	}

	@Override
	public void routeServerError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ShowMapWorkflow.this,
						R.string.messageServiceUnavailable, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Detaches this listener from the positioner and resets the advice player and the navigation
	 * model; called when leaving point mode with back, when the wait for a valid position is
	 * cancelled, and at the end of quitNavigation.
	 */
	private void cleanUp() {
		Positioner.removePositionListener(this);
		AdvicePlayer.getInstance().reset();

		NavigationModel.getInstance().reset();
	}

	/**
	 * Requires a raw position and at least two destinations, since index 1 of the destination
	 * array is the target. Engines are set first, then the layout and markers, and the route
	 * thread is started last so the listeners and views it reaches already exist.
	 */
	private void decideNavigation() {
		SysLogFile.getInstance().saveLogs("DECIDE NAVIGATION ");
		NavigationModel model = NavigationModel.getInstance();
		model.setNavigation(true);
		model.setShowRoute(model.isNavigation());

		// Car mode runs the map updater, map matcher, advisor and advice player; pedestrian mode
		// runs only the map updater and the position smoother.
		if (navigationModeType == NavigationModel.MODE_NORMAL) {
			SysLogFile.getInstance().saveLogs("CAR NAVIGATION ");
			EngineRunner.getInstance().setEngines(
					MapUpdaterImpl.getInstance(),
					MapMatcher.getInstance(),
					Advisor.getInstance(),
					AdvicePlayer.getInstance(), null);

			this.setContentView(R.layout.navigation_map);

			mapView = ((MapSurfaceView) findViewById(R.id.glsurfaceview));
			mapView.setContext(this);

			// Car navigation always starts in the 2.5D view.
			mapView.mRenderer.setRender2D(false);
			mapView.mRenderer.setMapStyle(model.isDayView(),
					mapView.mRenderer.isRender2D(), true,
					mapView.mRenderer.isDrawTrail());

			// addPOI returns the marker index, which is stored so later updatePOIPosition and
			// deletePOI calls address the same marker.
			mapView.mRenderer.setCurrentCarPOIIndex(mapView.mRenderer.addPOI(
					NavigationModel.getInstance().getRawPosition().longitude,
					NavigationModel.getInstance().getRawPosition().latitude,
					NavigationModel.getInstance().getRawPosition().course,
					mapView.mRenderer.mCarTextureID_25D,
					128.0F, 128.0F,
					true));
			// The destination marker is placed at destinations[1] with course 0.
			Coordinate end = model.getDestinations()[1].coordinates;
			mapView.mRenderer.setPoiIndex(mapView.mRenderer
					.addPOI(end.longitude, end.latitude, 0,
							mapView.mRenderer.poiTextureID,
							128.0F,
							128.0F, false));

			mapView.updateMap();
			showCarNavigationMapView();

		}
		// pedestrian navigation
		else {
			EngineRunner.getInstance().setEngines(
					MapUpdaterImpl.getInstance(),
					null, null, null,
					PositionSmoother.getInstance());

			this.setContentView(R.layout.navigation_map_ped);

			mapView = ((MapSurfaceView) findViewById(R.id.glsurfaceview));
			mapView.setContext(this);

			mapView.mRenderer.setMapStyle(model.isDayView(),
					mapView.mRenderer.isRender2D(), true,
					mapView.mRenderer.isDrawTrail());

			mapView.mRenderer.setCurrentCarPOIIndex(mapView.mRenderer.addPOI(
					NavigationModel.getInstance().getRawPosition().longitude,
					NavigationModel.getInstance().getRawPosition().latitude,
					NavigationModel.getInstance().getRawPosition().course,
					mapView.mRenderer.pedestrianTextureID,
					128.0F, 128.0F,
					true));

			// An arrow marker is added at the current position and then the destination marker;
			// the second setPoiIndex call replaces the first, so poiIndex ends up on the
			// destination. btnToPosition addresses the arrow as getPoiIndex()-1, which relies on
			// the arrow being added immediately before the destination marker.
			mapView.mRenderer.setPoiIndex(mapView.mRenderer
					.addPOI(NavigationModel.getInstance().getRawPosition().longitude,
							NavigationModel.getInstance().getRawPosition().latitude,
							NavigationModel.getInstance().getRawPosition().course,
							mapView.mRenderer.pedestrianDestinationArrowTextureID,
							128.0F,
							128.0F, true));

			Coordinate end = model.getDestinations()[1].coordinates;
			mapView.mRenderer.setPoiIndex(mapView.mRenderer
					.addPOI(end.longitude,
							end.latitude,
							0,
							mapView.mRenderer.poiTextureID,
							128.0F,
							128.0F, false));

			// Only pedestrian mode shows the north arrow at start.
			drawNorthIndicator(model);
		}

		// The advice view gets this activity as context before the route thread starts producing
		// advice.
		loadAdviceView();
		RouteArrayManager routeArrayManager = RouteArrayManager.getInstance();
		routeArrayManager.setRouteErrorListener(this);
		// start the threaded logic
		routeArrayManager.startThread(this);
	}

	/**
	 * allow only GPS
	 */
	private void enforceOnlyGPS() {
		// Only an AGPSPositioner is changed: its "network" provider is dropped so positions come
		// from GPS alone; any other positioner type is left as it is.
		if (Positioner.getPositioner() instanceof AGPSPositioner) {
			AGPSPositioner positioner = (AGPSPositioner) Positioner
					.getPositioner();
			positioner.removeProviderFromList("network");
		}

	}

	private void loadAdviceView() {

		// The speed limit shown by the shared advice view is cleared so a value from an earlier
		// route does not remain.
		AdviceView adviceView = AdviceView.getInstance();
		adviceView.resetCurrentSpeedLimit();
		adviceView.setContext(this);
	}

	/**
	 * Called from the GPS status listener when fewer than three satellites are seen.
	 */
	private void notifyNoGpsFix() {

		showGpsNAicon();
	}

	/**
	 * Switches from the panning controls back to the navigation view, in both car and pedestrian
	 * mode. The map course follows the GPS course when a raw position exists, car mode returns
	 * from 2D to 2.5D, and the destination marker is moved to destinations[1].
	 */
	private void showCarNavigationMapView() {
		((RelativeLayout) findViewById(R.id.mapControls))
				.setVisibility(View.GONE);
		findViewById(R.id.navigationView).setVisibility(View.VISIBLE);
		mapView.setMapIsPanning(false);

		if (NavigationModel.getInstance().getRawPosition() != null) {
			mapView.mRenderer
					.setCourse(NavigationModel.getInstance().getRawPosition().course);
		}

		// switch back to the 2.5D view for car navigation
		if (navigationModeType == NavigationModel.MODE_NORMAL
				&& mapView.mRenderer.isRender2D()) {
			
				mapView.mRenderer.setRender2D(false);
				mapView.mRenderer.setMapStyle(NavigationModel.getInstance()
						.isDayView(), mapView.mRenderer.isRender2D(), true,
						mapView.mRenderer.isDrawTrail());
				// The car marker is deleted and added again with the 2.5D texture, and the new
				// index is stored for later updates.
				mapView.mRenderer.deletePOI(mapView.mRenderer
						.getCurrentCarPOIIndex());
				mapView.mRenderer.setCurrentCarPOIIndex(mapView.mRenderer.addPOI(
						NavigationModel.getInstance().getRawPosition().longitude,
						NavigationModel.getInstance().getRawPosition().latitude,
						NavigationModel.getInstance().getRawPosition().course,
						mapView.mRenderer.mCarTextureID_25D, 128.0F,
						128.0F, true));
		}
		// The destination marker is repositioned on every call, so it follows any change of
		// destinations[1].
		mapView.mRenderer.updatePOIPosition(mapView.mRenderer.getPoiIndex(),
				NavigationModel.getInstance().getDestinations()[1].coordinates.longitude,
				NavigationModel.getInstance().getDestinations()[1].coordinates.latitude,
				NavigationModel.getInstance().getRawPosition().course,
				false);

		mapView.updateMap();
	}

	/**
	 * Picks the status icon from the horizontal dilution: no valid position gives red, below 20
	 * hides the icon, below 30 light yellow, below 50 yellow, above 50 orange. A dilution of 25,
	 * for example, shows the light yellow icon; exactly 50 matches no branch and leaves the icon
	 * as it was. Must run on the UI thread.
	 */
	private void showGpsIcon(Position pos) {

		ImageView GPSstatus = null;
		if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL) {
			GPSstatus = ((ImageView) findViewById(R.id.GPSstatusNav));

		} else {
			GPSstatus = ((ImageView) findViewById(R.id.GPSstatusPed));
		}
		if (GPSstatus != null) {
			if (pos == null || !pos.isValid(true)) {
				GPSstatus.setVisibility(View.VISIBLE);
				GPSstatus.setImageResource(R.drawable.nav_icon_gps_red);
			} else {
				if (pos.gpsinfo.dilution < 20) {
					GPSstatus.setVisibility(View.GONE);
					GPSstatus.setImageResource(R.drawable.nav_icon_gps_white);
				}
				else if (pos.gpsinfo.dilution < 30) {
					GPSstatus.setVisibility(View.VISIBLE);
					GPSstatus
							.setImageResource(R.drawable.nav_icon_gps_lightyellow);
				}

				else if (pos.gpsinfo.dilution < 50) {
					GPSstatus.setVisibility(View.VISIBLE);
					GPSstatus.setImageResource(R.drawable.nav_icon_gps_yellow);
				} else if (pos.gpsinfo.dilution > 50) {
					GPSstatus.setVisibility(View.VISIBLE);
					GPSstatus.setImageResource(R.drawable.nav_icon_gps_orange);
				}

			}
		}
	}

	private void showGpsNAicon() {
		// Posted to the UI thread because the GPS status listener calls it; it only marks the icon
		// red while navigating.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (NavigationModel.getInstance().isNavigation()) {
					ImageView GPSstatus = null;
					if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL) {
						GPSstatus = ((ImageView) findViewById(R.id.GPSstatusNav));
					} else {
						GPSstatus = ((ImageView) findViewById(R.id.GPSstatusPed));
					}
					if (GPSstatus != null) {
						GPSstatus.setVisibility(View.VISIBLE);
						GPSstatus.setImageResource(R.drawable.nav_icon_gps_red);
					}
				}
			}
		});
	}

	/**
	 * Shows the panning controls with a north-up map. While navigating the return-to-navigation
	 * button appears and panning is enabled; in point mode the button that jumps back to the point
	 * appears instead.
	 */
	private void showMapControlsView() {
		((RelativeLayout) findViewById(R.id.mapControls))
				.setVisibility(View.VISIBLE);
		mapView.mRenderer.setCourse(0);
		if (NavigationModel.getInstance().isNavigation()) {
			((Button) findViewById(R.id.btnToNavigation))
					.setVisibility(View.VISIBLE);
			mapView.setMapIsPanning(true);
		} else {
			((Button) findViewById(R.id.btnToActivePoi))
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyPositionerClosed(int closeCode, String reason) {
	}

	/**
	 * Handles a position only while a map exists, navigation is on and no center point was given.
	 * View work is posted through runOnUiThread; the bug-report buffers and the server-request
	 * list are updated on the calling thread.
	 */
	@Override
	public void notifyPositionChanged(final Position pos) {
		
		if (mapView != null && NavigationModel.getInstance().isNavigation()) {
			
			View gpsStatus = findViewById(R.id.overlay_gps_status);
			SysLogFile.getInstance().saveLogs("SHOW MAP WORKFLOW NOTIFY POSITION CHANGED " + pos + "");
			if (center == null) {

				// Only a valid position triggers an engine update.
				if (pos != null && pos.isValid(true)) {
					EngineRunner.getInstance().update();
				}

				// Once the advisor reports the last advice, the route thread is suspended.
				if (Advisor.getInstance().isLastAdvice())
					RouteArrayManager.getInstance().suspendThread();
				currentLocation = new Coordinate(pos.longitude, pos.latitude);
				// The GPS status overlay is refreshed only while it is not GONE.
				if (gpsStatus != null
						&& gpsStatus.getVisibility() != View.GONE) {
					runOnUiThread(new Runnable() {
						public void run() {
							TextView gmtTV = (TextView) findViewById(R.id.gmtTV);
							if (gmtTV != null) {
								if (pos != null && pos.isValid(true)) {
									String currentTime = pos.gpsinfo.getTime();
									if (currentTime == null) {
										gmtTV.setText(getResources().getString(
												R.string.errorMsgNotInitialized));
									} else {
										gmtTV.setText(currentTime);
									}
								}
							}

							TextView satsTV = (TextView) findViewById(R.id.satellitesTV);
							if (satsTV != null) {
								if (pos != null && pos.isValid(true))
									satsTV.setText(String
											.valueOf(pos.gpsinfo.satellites));
								else
									satsTV
											.setText(getResources()
													.getString(
															R.string.errorMsgNotInitialized));
							}

							TextView HDOP = (TextView) findViewById(R.id.hdopTV);
							if (HDOP != null) {
								if (pos != null && pos.isValid(true)) {
									// Cuts the dilution to one decimal: for "12.345" the point is
									// at 2 and the length is 6, so numDecimals is 4 and the text
									// becomes "12.3"; "1.0" gives numDecimals 2 and substring(0,
									// 3), which leaves it unchanged.
									String dilValue = Double
											.toString(pos.gpsinfo.dilution);
									int numDecimals = dilValue.length()
											- dilValue.indexOf('.');
									if (1 < numDecimals) {
										dilValue = dilValue.substring(0, dilValue.indexOf('.') + 2);
									}
									HDOP.setText(dilValue);
								}
								else
									HDOP
											.setText(getResources()
													.getString(
															R.string.errorMsgNotInitialized));
							}

							TextView altitude = (TextView) findViewById(R.id.altitudeTV);
							if (altitude != null) {
								if (pos != null && pos.isValid(true))
									altitude
											.setText(DisplayUtils
													.getMeterFeet(
															pos.gpsinfo.altitude,
															true,
															getResources()));
								else
									altitude
											.setText(getResources()
													.getString(
															R.string.errorMsgNotInitialized));
							}

							// Speed in km/h is multiplied by 1000 to meters before formatting, and
							// the unit label follows the distanceFormat preference.
							TextView speed = (TextView) findViewById(R.id.speedTV);
							if (speed != null) {
								if (pos != null && pos.isValid(true))
									speed
											.setText(new StringBuilder()
													.append(
															DisplayUtils
																	.getKmMiles(
																			(pos.gpsinfo.speedInKmh * 1000),
																			false,
																			getResources()))
													.append(
															' ')
													.append(
															UserPreferences.DISTANCEFORMAT_MILEYARD == UserPreferences
																	.getInstance()
																	.getIntPreference(
																			"distanceFormat") ? getResources()
																	.getString(
																			R.string.labelMilesPerHour)
																	: getResources()
																			.getString(
																					R.string.labelKilometresPerHour)).toString());
								else
									speed.setText(getResources().getString(
											R.string.errorMsgNotInitialized));
							}

							TextView longitude = (TextView) findViewById(R.id.longitudeTV);
							if (longitude != null) {
								// toNauticString is passed 1 for the longitude field and 2 for the
								// latitude field.
								if (pos != null && pos.isValid(true))
									longitude
											.setText(pos
													.toNauticString(1));
								else
									longitude
											.setText(getResources()
													.getString(
															R.string.errorMsgNotInitialized));
							}
							TextView latitude = (TextView) findViewById(R.id.latitudeTV);
							if (latitude != null) {
								if (pos != null && pos.isValid(true))
									latitude
											.setText(pos
													.toNauticString(2));
								else
									latitude
											.setText(getResources()
													.getString(
															R.string.errorMsgNotInitialized));
							}

						}
					});
				}
				// The status icon is updated on each handled position; in pedestrian mode, unless
				// the user is panning, the north arrow turns with the course and the trail is
				// switched on once.
				runOnUiThread(new Runnable() {
					public void run() {
						showGpsIcon(pos);
						if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_PEDESTRIAN
								&& !mapView.mRenderer.isPanningMode()) {
							drawNorthIndicator(NavigationModel.getInstance());
							// enable the trail once positions arrive
							if (!mapView.mRenderer.isDrawTrail()) {
								mapView.mRenderer.setDrawTrail(true);
								mapView.mRenderer.setMapStyle(
										NavigationModel.getInstance()
												.isDayView(),
										mapView.mRenderer.isRender2D(), true,
										mapView.mRenderer.isDrawTrail());
							}
						}

					}
				});
				// keep the route info of the last minute for OSM bug reports
				if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL) {
					// Wall-clock milliseconds, compared below with the GPS timestamps of the
					// stored entries.
					long current = Calendar.getInstance().getTimeInMillis();
					int reroutingNow = RouteArrayManager.isRerouting() ? 1 : 0;
					// Each record ends in ';', so deleting up to and including the first ';'
					// removes exactly the oldest record.
					bugToBereportedinfo
							.append(pos.longitude)
							.append(",")
							.append(pos.latitude)
							.append(",")
							.append(pos.gpsinfo.timestamp)
							.append(",")
							.append(
									DisplayUtils.getMeterYard(
											(float) pos.gpsinfo.dilution,
											2,
											false, getResources()).trim())
							.append(",").append(reroutingNow).append(",")
							.append(RouteArrayManager.routingCount).append(",")
							.append(
									Advisor.getInstance().getCurrentAdvice() != null ? Advisor
											.getInstance().getCurrentAdvice()
											.toString()
											: "").append(';');
					// we keep the time stamps
					timeStamps.append(pos.gpsinfo.timestamp).append(";");
					// timeStamps and bugToBereportedinfo each get one entry per update in the same
					// order, so removing the front of both keeps them aligned. Entries are scanned
					// oldest first and dropped while more than 60 whole seconds old: at current
					// 100000 with stamps 30000, 50000 and 70000 the ages are 70, 50 and 30, so
					// only the first is removed and the loop stops at the second. Integer division
					// keeps a 60999 ms old entry.
					String[] timestamps = timeStamps.toString().split(";");
					long timeStampRaw = 0;
					int messageSize = 0;
					for (int i = 0; i < timestamps.length; i++) {
						// we verify to delete logs that are older than a minute
						timeStampRaw = Long.valueOf(timestamps[i]);
						long diff = ((current - timeStampRaw) / 1000);
						if (diff > 60) {
							messageSize = timestamps[i].length();

							timeStamps.delete(0, messageSize + 1);
							// remove the matching entry up to the first ";"
							// from the bug report
							bugToBereportedinfo.delete(0, bugToBereportedinfo
									.indexOf(";") + 1);
						} else // all following entries are newer
							break;
					}
					// index moves up by one per position update until it equals routingCount, so
					// with index 0 and routingCount 2 two updates append two requests.
					if (RouteArrayManager.osmServerReuest != null &&
							index != RouteArrayManager.routingCount) {
						index++;
						serverRequests.append(index).append(";").append(
								RouteArrayManager.osmServerReuest).append(";")
								.append(
										Calendar.getInstance()
												.getTimeInMillis()).append(";");
					}
				}

				// we add the rerouting information
				final View reroutingView = findViewById(R.id.reroutingView);
				SysLogFile.getInstance().saveLogs("SHOW MAP WORKFLOW NOTIFY POSITION CHANGED  "+ RouteArrayManager.isRerouting());
				// While rerouting, and unless the user is panning, each handled position hides the
				// advice images and far distance, shows a toast, and replaces the remaining route
				// distance with the straight-line distance to the destination.
				if (RouteArrayManager.isRerouting()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mapView.mRenderer.isPanningMode()) {
								if (reroutingView != null) {
									if (NavigationModel.getInstance()
											.getNavigationMode() == NavigationModel.MODE_NORMAL) {
										reroutingView.setVisibility(View.VISIBLE);
									}
									ImageView imageView = (ImageView) findViewById(R.id.adviceView);
									if (imageView != null) {
										imageView.setVisibility(View.INVISIBLE);
									}
									imageView = (ImageView) findViewById(R.id.distanceProgress);
									if (imageView != null) {
										imageView.setVisibility(View.INVISIBLE);
									}
									imageView = (ImageView) findViewById(R.id.followingAdviceView);
									if (imageView != null) {
										imageView.setVisibility(View.INVISIBLE);
									}
									TextView textView = (TextView) findViewById(R.id.distanceFarTV);
									if (textView != null) {
										textView.setVisibility(View.INVISIBLE);
									}
									Toast.makeText(ShowMapWorkflow.this,
											R.string.reroutingMessage,
											Toast.LENGTH_LONG).show();
									drawNorthIndicator(NavigationModel
											.getInstance());

									// The air distance is the SphereGeo distance from the GPS
									// coordinates to destinations[1], cut to an int before
									// Advice.formatLength formats it.
									TextView airDistance = (TextView) findViewById(R.id.air_distance);
									if (airDistance != null) {
										Position currentPosition = NavigationModel
												.getInstance()
												.getRawPosition();
										if (currentPosition != null) {
											Location secondWaypoint = NavigationModel
													.getInstance()
													.getDestinations()[1];
											if (currentPosition.gpsinfo != null
													&& secondWaypoint != null) {
												// show air distance to
												// destination
												int destinationAirDistance = (int) SphereGeo
														.DistanceBetween(
																new Coordinate(
																		currentPosition.gpsinfo.longitude,
																		currentPosition.gpsinfo.latitude),
																secondWaypoint.coordinates);
												String airDistanceText = Advice
														.formatLength(
																destinationAirDistance,
																getResources());
												airDistance
														.setText(airDistanceText);
												airDistance
														.setVisibility(View.VISIBLE);
											}
										}
									}
									TextView dist2DestTV = (TextView) findViewById(R.id.dist2Dest);
									if (dist2DestTV != null) {
										dist2DestTV.setVisibility(View.GONE);
									}
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// WAIT_VALID_GPS_REQCODE is the WaitForValidGPSWorkflow started in onCreate. Any result
		// other than RESULT_OK closes this screen.
		case ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE: {
			// With RESULT_OK the current position marker is added with the pedestrian texture and
			// course 0; the map itself was already set up in onCreate.
			if (resultCode == RESULT_OK) {

				// show the current position on the map
				mapView.mRenderer.setCurrentCarPOIIndex(mapView.mRenderer.
						 addPOI(NavigationModel.getInstance().getRawPosition().longitude,
						NavigationModel.getInstance().getRawPosition().latitude,
						 0,
						mapView.mRenderer.pedestrianTextureID,
						 128.0F,
						 128.0F, false));
			} else
			{
				SysLogFile.getInstance().saveLogs(
						"WAIT_VALID_GPS_REQCODE result code CANCELED >>Finish");
				cleanUp();
				finish();
			}
			break;
		}
		// the bug report screen is closed: the map draws again
		case ActivitiesReqCodes.REPORT_BUG_LOCATION_REQCODE:
			mapView.setActiveOnTheScreen(true);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// mapView is used without a null check, so this relies on onCreate having set it.
		mapView.repaint();
	}

	/**
	 * Registers a call-state listener, keeps the screen on, then branches: a center extra selects
	 * show-a-point mode, otherwise the extras describe a navigation session.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceS) {
		
		super.onCreate(savedInstanceS);
		
        // Each new screen starts with the quit flag cleared.
        wantToQuitNavigation = false;
        
		/** we initialize the state listener for the phone **/
		TelephonyManager telephonyManager = (TelephonyManager)
		getSystemService(TELEPHONY_SERVICE);
		AndroidPhoneStateListener androidPhoneStatelistener = new AndroidPhoneStateListener();
		telephonyManager.listen(androidPhoneStatelistener,
		PhoneStateListener.LISTEN_CALL_STATE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 1);

		applicationContext = getApplicationContext();

		workflow = this;
		serverRequestLock = new Object();

		Bundle extras = getIntent().getExtras();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		initialVolume = audioManager
		.getStreamVolume(AudioManager.STREAM_MUSIC);

		if ((extras != null)
				&& (((Coordinate) extras.get(BUNDLE_KEY_CENTER_POSITION)) != null)) {
			
			Coordinate gp = (Coordinate) extras
					.get(BUNDLE_KEY_CENTER_POSITION);
			/*
			 * the map is not used for navigation, only for showing a poi
			 */

			NavigationModel.getInstance().setNavigation(false);
			
			center = gp;

			NavigationModel model = NavigationModel.getInstance();
			// Point mode enables map downloads and shows the point marker plus the panning
			// controls.
			model.setMapDownloadsEnabled(true);

			this.setContentView(R.layout.show_on_map);

			mapView = (MapSurfaceView) findViewById(R.id.glsurfaceview);

			mapView.mRenderer.setMapStyle(model.isDayView(),
					mapView.mRenderer.isRender2D(), false,
					mapView.mRenderer.isDrawTrail());
			mapView.mRenderer.setPoiIndex(mapView.mRenderer.addPOI(
					center.longitude, center.latitude,
					 0, mapView.mRenderer.poiTextureID,
					 128.0F,
					 128.0F, true));

			showMapControlsView();

			// if there's no gps we wait 
			if (model.getRawPosition() == null) {
				Intent startSearchIntent = new Intent(this,
						WaitForValidGPSWorkflow.class);
				startActivityForResult(startSearchIntent,
						ActivitiesReqCodes.WAIT_VALID_GPS_REQCODE);
			} else {
				// show the current position on the map
				mapView.mRenderer.setCurrentCarPOIIndex(mapView.mRenderer.addPOI(
							model.getRawPosition().longitude,
							 model.getRawPosition().latitude, 0,
							mapView.mRenderer.pedestrianTextureID,
							 128.0F,
							 128.0F, false));
			}

			mapView.updateMap();

		} else {
			
			// serverRequests is kept and index advanced when both exist; otherwise the list starts
			// empty with index 0.
			if (serverRequests != null
					&& RouteArrayManager.osmServerReuest != null) {
				index++;
			} else {
				serverRequests = new StringBuffer();
				index = 0;
			}
				// This branch reads the extras without a null check, so a navigation start must
				// pass them.
				urlAdd = extras.getString(BUNDLE_KEY_ADD_URL);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);

				serverRequests.append(index).append(";").append(
						extras.getString(BUNDLE_KEY_OSM_SERVER_REQUEST))
						.append(";").append(
								Calendar.getInstance()
										.getTimeInMillis()).append(";");
				navigationModeType = (Integer) extras
						.get(BUNDLE_KEY_NAVIGATION_MODE);
				NavigationModel.getInstance().setNavigation(true);
				// Both bug-report buffers are created before the position listener is added, so
				// notifyPositionChanged can append from its first call.
				bugToBereportedinfo = new StringBuffer();
				timeStamps = new StringBuffer();

				// set some for route calculating necessary variables
				NavigationModel.getInstance().setRouteProfile(
						UserPreferences.getInstance().getRouteProfile());

				// register Listener for automatic pos updates
				Positioner.addPositionListener(this);
				// The position listener is added before decideNavigation; positions that arrive
				// while mapView is still null are ignored by notifyPositionChanged.
				decideNavigation();
				// The network provider is removed only after the navigation setup has run.
				enforceOnlyGPS();

				// The mute icon matches the mute state kept in NavigationModel.
				ImageView imageView = (ImageView) findViewById(R.id.icon_volume_mute);
				imageView.setVisibility(NavigationModel.getInstance()
						.isSoundIsMuted() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the exit confirmation: OK calls quitNavigation and Cancel only closes the dialog.
	 * Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_EXIT_CONFIRMATION:

			AlertDialog alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			dialog = alertDialog;
			alertDialog.setTitle(R.string.exit_label);
			alertDialog.setIcon(R.drawable.alert_dialog_icon);
			alertDialog.setMessage(getResources().getString(
					R.string.quitNaviMessage));
			alertDialog.setButton(getResources().getString(R.string.okLabel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User confirmed, quit the navigation */
							quitNavigation();
						}
					});
			alertDialog.setButton2(
					getResources().getString(R.string.cancelLabel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alertDialog.show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Dispatches taps by view id. Zoom steps stop at 18 going in and 14 going out, compared
	 * exactly; the route-info and GPS-status overlays are shown one at a time; tapping an overlay
	 * hides it.
	 */
	public void handleItemClick(View customeView) {
		final View gpsStatus = findViewById(R.id.overlay_gps_status);
		final View routeInfo = findViewById(R.id.overlay_route_info);
		switch (customeView.getId()) {
		case R.id.btnZoomIn:
			
			if (mapView.mRenderer.getCurrentZoomLevel() != 18.0F)
				mapView.zoomView(1);
			break;
		case R.id.btnZoomOut:
		
			if (mapView.mRenderer.getCurrentZoomLevel() != 14.0F) {
				mapView.zoomView(-1);
			}
			break;
		case R.id.btnToPosition:
			// Outside navigation the position marker is drawn with course 0; in navigation it uses
			// the raw GPS course.
			int course = 0;
			if (NavigationModel.getInstance().isNavigation()) {
				course = NavigationModel.getInstance().getRawPosition().course;
			}
			mapView.mRenderer
					.updatePOIPosition(mapView.mRenderer.getCurrentCarPOIIndex(),
							NavigationModel.getInstance().getRawPosition().longitude,
							NavigationModel.getInstance().getRawPosition().latitude,
							course, true);
			// update the second point to POI as well
			if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_PEDESTRIAN){
				// The pedestrian arrow points from the current position to destinations[1].
				int course_ = SphereGeo.CalculateCourse(NavigationModel
						.getInstance().getPosition(),
						NavigationModel.getInstance().getDestinations()[1].coordinates);
				mapView.mRenderer
				.updatePOIPosition(mapView.mRenderer.getPoiIndex()-1,
				NavigationModel.getInstance().getPosition().longitude,
				NavigationModel.getInstance().getPosition().latitude,
				course_, false);
			}
			
			
			mapView.mRenderer.setCourse(0);
			mapView.updateMap();
			break;
		// Pedestrian mode resumes at zoom 17; car mode uses the map updater's current zoom.
		case R.id.btnToNavigation:
			// resume Navigation
			if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_PEDESTRIAN) {
				mapView.mRenderer.setCurrentZoomLevel(17.0F);
			} else {
				mapView.mRenderer
						.setCurrentZoomLevel(MapUpdaterImpl.getInstance().currentZoom);
			}
			showCarNavigationMapView();
			AdviceView.getInstance().update(NavigationModel.getInstance());
			break;
		// Tapping any advice view replays the current advice through a driver request and an
		// immediate engine update.
		case R.id.adviceView:
		case R.id.followingAdviceView:
		case R.id.distanceProgress:
			EngineRunner.getInstance().doDriverRequestOnNextCycle = true;
			EngineRunner.getInstance().update();
			break;
		case R.id.ad: {
			// A blank or missing ad link does nothing.
			if (urlAdd != null && urlAdd.trim().length() != 0) {
				Intent launchBrowser = new Intent("android.intent.action.VIEW");
				launchBrowser.setData(Uri.parse(urlAdd.trim()));
				startActivity(launchBrowser);
			}
			break;
		}
		case R.id.bottom_bar:
		case R.id.routeInfoTime:
		case R.id.routeInfoDistance:
		case R.id.time2Dest: {
			if (gpsStatus.getVisibility() == View.VISIBLE)
				gpsStatus.setVisibility(View.GONE);
			routeInfo.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.GPSstatus:
			if (routeInfo.getVisibility() == View.VISIBLE)
				routeInfo.setVisibility(View.GONE);
			gpsStatus.setVisibility(View.VISIBLE);
			break;
		// Moves the point marker back to the center given in onCreate, so this button only works
		// in point mode.
		case R.id.btnToActivePoi:
			mapView.mRenderer
					.updatePOIPosition(mapView.mRenderer.getPoiIndex(),
							center.longitude, center.latitude, 0, true);
			mapView.updateMap();
			break;
		case  R.id.overlay_gps_status:
			customeView.setVisibility(View.GONE);
		case R.id.overlay_route_info:
			customeView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysLogFile.getInstance().saveLogs(
				"<<<<<<<<<<<<<Destroy ShowMapWorkflow>>>>>");
	}

	/**
	 * Back is consumed and handled by handleBackCommand; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		SysLogFile.getInstance().saveLogs(
				"Key code is " + keyCode + "; event code is "
						+ KeyEvent.KEYCODE_BACK);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackCommand();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * While navigating from the navigation view, each back press dismisses one layer in order:
	 * route info, ads, GPS status; then it asks for confirmation, or quits at once when the last
	 * advice has been given. While panning, back returns to the navigation view. In point mode it
	 * cleans up and finishes with RESULT_OK.
	 */
	public void handleBackCommand() {
		RelativeLayout mapControls = ((RelativeLayout) findViewById(R.id.mapControls));
		View s = findViewById(R.id.overlay_route_info);
		View t = findViewById(R.id.overlay_gps_status);
		View ads = findViewById(R.id.adsView);

		if (NavigationModel.getInstance().isNavigation()) {
			// confirm navigation quiting
			if (mapControls.getVisibility() == View.GONE) {
				if (s.getVisibility() == View.VISIBLE) {
					s.setVisibility(View.GONE);
				} else if (ads != null && ads.getVisibility() == View.VISIBLE) {
					ads.setVisibility(View.GONE);
				} else if (t.getVisibility() == View.VISIBLE) {
					t.setVisibility(View.GONE);
				} else if (!Advisor.getInstance().isLastAdvice()) {
					showDialog(DIALOG_EXIT_CONFIRMATION);
				} else {
					quitNavigation();
				}
			} else {
				// still panning; return to navigation view
				showCarNavigationMapView();
			}

		} else {
			cleanUp();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Item ids match those added in onPrepareOptionsMenu, and the same id means a different action
	 * in car and pedestrian mode. Always reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final View overlay_gps_status = findViewById(R.id.overlay_gps_status);
		final View overlay_route_info = findViewById(R.id.overlay_route_info);

		NavigationModel navigationModel = NavigationModel.getInstance();
		// Car mode: 0 day or night, 1 replay advice, 2 mute, 3 bug report, 4 GPS status, 5 route
		// info.
		if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL) {
			switch (item.getItemId()) {
			case 0:
				navigationModel.setDayView(!navigationModel.isDayView());
				// repaint map with current style and zoomview
				mapView.mRenderer.setMapStyle(navigationModel.isDayView(),
						mapView.mRenderer.isRender2D(), true,
						mapView.mRenderer.isDrawTrail());
				break;
			case 1:
				EngineRunner.getInstance().doDriverRequestOnNextCycle = true;
				EngineRunner.getInstance().update();
				break;
			case 2:
				// The mute flag in NavigationModel and the advice player are flipped together so
				// onResume can restore the player state from the model.
				navigationModel.setSoundIsMuted(!navigationModel.isSoundIsMuted());
				AdvicePlayer.getInstance().setMute(navigationModel.isSoundIsMuted());
				((ImageView) findViewById(R.id.icon_volume_mute))
						.setVisibility(navigationModel.isSoundIsMuted() ? View.VISIBLE
								: View.GONE);
				break;
			case 3:
				OsmBug bug = new OsmBug();
				bug.point = currentLocation;
				bug.actualRouteInfo = bugToBereportedinfo;
				if (UserPreferences.getInstance().getIntPreference("gpsMode") == Positioner.GPSMODE_AGPS) {
					bug.gpsSource = getApplicationContext().getResources()
							.getString(R.string.internalLabel);
				} else {
					bug.gpsSource = getApplicationContext().getResources()
							.getString(R.string.simulationLabel);
				}
				bug.phoneType = Build.VERSION.RELEASE;
				bug.phoneModel = Build.MODEL;
				// Each append writes exactly three fields, so the list is read in steps of three
				// as index, request and time. A request is attached when it is under 60 seconds
				// old or belongs to the current index; with index 3, the triple starting "3;" is
				// attached however old it is.
				String[] s = serverRequests.toString().split(";");
				long current = Calendar.getInstance().getTimeInMillis();
				long diff;
				for (int j = 0; j < s.length; j = j + 3) {
					diff = ((current - Long.valueOf(s[j + 2])) / 1000);
					if (diff < 60
							|| index == Integer.parseInt(s[j])) {
						bug.serverRequests = bug.serverRequests.append(s[j + 1]).append("\r\n");
					}
				}
				
				// The map stops drawing while the report screen, REPORT_BUG_LOCATION_REQCODE, is on top.
				mapView.setActiveOnTheScreen(false);
				Intent osmBugReportingWorkflow = new Intent(this,
						OSMBugReportingWorkflow.class);
				osmBugReportingWorkflow.putExtra("bug_location", bug);
				startActivityForResult(osmBugReportingWorkflow,
						ActivitiesReqCodes.REPORT_BUG_LOCATION_REQCODE);
				break;
			case 4:
				if (overlay_route_info.getVisibility() == View.VISIBLE)
					overlay_route_info.setVisibility(View.GONE);
				overlay_gps_status.setVisibility(View.VISIBLE);
				break;
			case 5:
				if (overlay_gps_status.getVisibility() == View.VISIBLE)
					overlay_gps_status.setVisibility(View.GONE);
				overlay_route_info.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			// Pedestrian mode: 0 day or night in 2D, 1 reroute, 2 GPS status, 3 route info.
			switch (item.getItemId()) {
			case 0:
				navigationModel.setDayView(!navigationModel.isDayView());
				// repaint map with current style and zoomview
				mapView.mRenderer.setMapStyle(navigationModel.isDayView(),
						true, true, mapView.mRenderer.isDrawTrail());

				break;
			case 1:
				if (mapView != null) {
					// Manual rerouting clears the drawn routes, cancels pending server requests,
					// marks rerouting, then asks for a new route before resetting the route
					// manager.
					mapView.mRenderer.clearRoutes(); 
					mapView.updateMap();
				}

				// cancel pending server requests
				ChromiumServer.getInstance().cancelRequests();

				// allow rerouting
				RouteArrayManager.rerouting = true;
				if (findViewById(R.id.navigationView) != null) {
					SysLogFile.getInstance().saveLogs(
							"PEDESTRIAN REROUTING SHOW REROUTING VIEW ");
					Toast.makeText(this, R.string.reroutingMessage,
							Toast.LENGTH_LONG).show();
					drawNorthIndicator(NavigationModel.getInstance());
				}
				RouteArrayManager.getInstance().requestRoute();
				RouteArrayManager.getInstance().reset();
				break;
			case 2:
				if (overlay_route_info.getVisibility() == View.VISIBLE)
					overlay_route_info.setVisibility(View.GONE);
				overlay_gps_status.setVisibility(View.VISIBLE);
				break;
			case 3:
				if (overlay_gps_status.getVisibility() == View.VISIBLE)
					overlay_gps_status.setVisibility(View.GONE);
				overlay_route_info.setVisibility(View.VISIBLE);
				break;
			}
		}

		return true;
	}

	/**
	 * Pauses the positioner and the map surface and removes the GPS status listener before calling
	 * the superclass.
	 */
	@Override
	protected void onPause() {

		SysLogFile.getInstance().saveLogs("ON PAUSE "); 
		Positioner positioner = Positioner.getPositioner();
		if (positioner != null) {
			positioner.pause();

		}
		if (mapView != null) {
			mapView.onPause();
		}
		// The GPS status listener is removed here; onResume registers a new one.
		if (gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		super.onPause();
	}

	/**
	 * Rebuilds the menu each time it opens, and only while the panning controls are hidden, so
	 * point mode and panning show an empty menu. Opening the menu also hides both overlays.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SysLogFile.getInstance().saveLogs(
				"THREAD MENU " + Thread.currentThread().getId());

		MenuItem item;
		menu.clear();
		Resources rm = getResources();
		if (((RelativeLayout) findViewById(R.id.mapControls)).getVisibility() != View.VISIBLE) {

			if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL) {
				if (NavigationModel.getInstance().isDayView()) {
					item = menu.add(Menu.NONE, 0, Menu.NONE, rm
							.getString(R.string.nightmodeLabel));
					item.setIcon(R.drawable.ic_menu_night);
				} else {
					item = menu.add(Menu.NONE, 0, Menu.NONE, rm
							.getString(R.string.daymodeLabel));
					item.setIcon(R.drawable.ic_menu_day);
				}

				item = menu.add(Menu.NONE, 1, Menu.NONE, rm
						.getString(R.string.instructionLabel));
				item.setIcon(R.drawable.ic_menu_replay_advice);

				if (NavigationModel.getInstance().isSoundIsMuted()) {
					item = menu.add(Menu.NONE, 2, Menu.NONE, rm
							.getString(R.string.unmuteLabel));
					item
							.setIcon(android.R.drawable.ic_lock_silent_mode_off);
				} else {
					item = menu.add(Menu.NONE, 2, Menu.NONE, rm
							.getString(R.string.muteLabel));
					item.setIcon(android.R.drawable.ic_lock_silent_mode);
				}

				item = menu.add(Menu.NONE, 3, Menu.NONE, rm
						.getString(R.string.reportBugLabel));
				item.setIcon(R.drawable.ic_menu_bug);

				item = menu.add(Menu.NONE, 4, Menu.NONE, rm
						.getString(R.string.gpsNavStatusLabel));
				item.setIcon(R.drawable.ic_menu_gps);
				item = menu.add(Menu.NONE, 5, Menu.NONE, rm
						.getString(R.string.routeInfoLabel));
				item.setIcon(R.drawable.ic_menu_route_info);
			} else {

				if (NavigationModel.getInstance().isDayView()) {
					item = menu.add(Menu.NONE, 0, Menu.NONE, rm
							.getString(R.string.nightmodeLabel));
					item.setIcon(R.drawable.ic_menu_night);
				} else {
					item = menu.add(Menu.NONE, 0, Menu.NONE, rm
							.getString(R.string.daymodeLabel));
					item.setIcon(R.drawable.ic_menu_day);
				}
				item = menu.add(Menu.NONE, 1, Menu.NONE, rm
						.getString(R.string.reroutingLabel));
				item.setIcon(android.R.drawable.ic_menu_info_details);
				item = menu.add(Menu.NONE, 2, Menu.NONE, rm
						.getString(R.string.gpsNavStatusLabel));
				item.setIcon(R.drawable.ic_menu_gps);
				item = menu.add(Menu.NONE, 3, Menu.NONE, rm
						.getString(R.string.routeInfoLabel));
				item.setIcon(R.drawable.ic_menu_route_info);
			}
		}

		final View overlay_gps_status = findViewById(R.id.overlay_gps_status);
		final View overlay_route_info = findViewById(R.id.overlay_route_info);
		if (overlay_route_info != null) {
			overlay_route_info.setVisibility(View.GONE);
		}
		if (overlay_gps_status != null) {
			overlay_gps_status.setVisibility(View.GONE);
		}
		return true;

	}

	@Override
	protected void onResume() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, DIALOG_GPS_ENABLE is requested and neither the positioner nor the map is resumed.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showDialog(DIALOG_GPS_ENABLE);
		} else {
			SysLogFile.getInstance().saveLogs("ON RESUME");

			if (NavigationModel.getInstance().isNavigation()) {
				AdvicePlayer.getInstance().setMute(
						NavigationModel.getInstance().isSoundIsMuted());
				ImageView iv = (ImageView) findViewById(R.id.icon_volume_mute);
				if (iv != null)
				iv.setVisibility(NavigationModel.getInstance()
							.isSoundIsMuted() ? View.VISIBLE
							: View.GONE);
			}

			// A failure to start the positioner is printed and swallowed, so the listener and map
			// are still resumed.
			try {
				if (Positioner.getPositioner() != null) {
					Positioner.getPositioner().start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A new status listener is registered on each resume; onPause removes it.
			gpsStatusListener = new MapGpsStatusListener();
			locationManager.addGpsStatusListener(gpsStatusListener);

			if (mapView != null) {
				mapView.onResume();
				mapView.updateMap();
			}
		}
		super.onResume();
	}

	/**
	 * Stops everything in order: marks the quit, cancels server requests, resets the player,
	 * detaches from and closes the positioner, suspends and resets the route thread, resets the
	 * model, then finishes with RESULT_OK.
	 */
	public void quitNavigation() {
		
		SysLogFile.getInstance().saveLogs("QUIT NAVIGATION ");
		wantToQuitNavigation = true;

		// cancel running server requests
		ChromiumServer.getInstance().cancelRequests();
		// In route-following GPS mode the home-address-just-set preference is cleared.
		if (Positioner.GPSMODE_ROUTE == UserPreferences.getInstance().getIntPreference("gpsMode")) {
			SysLogFile.getInstance().saveLogs("CLOSE ROUTE FOLLOWER");
			UserPreferences.getInstance().setHomeAddressJustSet(false);
		}

		AdvicePlayer.getInstance().reset();
		Positioner.removePositionListener(this);
		Positioner.closePositioner();

		RouteArrayManager routeArrayManager = RouteArrayManager.getInstance();
		routeArrayManager.suspendThread();
		routeArrayManager.reset();

		NavigationModel.getInstance().reset();
		cleanUp();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void serverRequestFinished(ServerResponse response) {
		// The raw response bytes are decoded with the platform default charset for the log.
		SysLogFile.getInstance().saveLogs("response " + new String(response.getRawData()));
	}
	
	/**
	 * Reports a missing GPS fix when fewer than three satellites are
	 * reported.
	 */
	private class MapGpsStatusListener implements GpsStatus.Listener {
		public MapGpsStatusListener() { 
		} 

		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				int size = 0;

				GpsStatus gpsStatus;
				// Passing null makes LocationManager allocate a new GpsStatus on each satellite
				// event.
				gpsStatus = locationManager.getGpsStatus(null);
				for (@SuppressWarnings("unused")
				GpsSatellite gpsStatus2 : gpsStatus.getSatellites()) {
					size++;
				}
				// With two satellites, for example, the icon turns red; at three or more nothing
				// is done here and the next handled position sets the icon from the dilution.
				if (size < 3)
					notifyNoGpsFix();
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:

				break;
			default:
				break;
			}
		}
	}
}
