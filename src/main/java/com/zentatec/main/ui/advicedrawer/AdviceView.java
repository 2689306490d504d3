/*
 * Keeps the advice area of the navigation screen in step with the navigation model. update() reads
 * the advisor's current advice and the route array, then sets the visibility, text and images of
 * views that it looks up by id in the ActivityWorkflow given to setContext. In normal mode it
 * drives the speed-limit box, the progress bar or ad, the schematic turn images, the fake-advice
 * arrow, the remaining distance, time and ETA, and the street label. In any other mode it posts
 * work to the UI thread that fills distance and time from the straight-line distance to the
 * destination. One shared instance comes from getInstance, and it keeps the last shown speed limit
 * and street name across calls so that text is rewritten only when it changes.
 */
package com.zentatec.main.ui.advicedrawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.advisor.Advice;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.advisor.CSchematicViewImpl;
import com.zentatec.main.core.routearray.Route;
import com.zentatec.main.core.routearray.RouteArray;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.DisplayUtils;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.workflow.ActivityWorkflow;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;
import com.zentatec.main.ui.workflow.StartNavigationWorkflow;
import com.zentatec.main.ui.workflow.StartupWorkflow;
import com.zentatec.main.util.ZentatecUtils;
import com.zentatec.main.util.SphereGeo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The advice view displays an advice for the user.
 * 
 */
public final class AdviceView {

	/**
	 * Every view lookup in update goes through this activity, so setContext must be called before
	 * the first update.
	 */
	private ActivityWorkflow context;
	private static AdviceView instance;
	/**
	 * Holds the street text last written to the street label, without any part from the "cmId"
	 * marker on; it is compared case-insensitively so the label is only rewritten when the street
	 * really changes, and reset to null when the label is hidden.
	 */
	private String streetName;

	private static int MIN_DISTANCE_TO_DESTINATION = 50;

	/**
	 * Nine progress images, indexed 0 to 8 by the advice's progress in tens of percent; they are
	 * loaded in the static initializer, so StartupWorkflow.applicationContext must already be set
	 * when this class is first used.
	 */
	private static final Drawable image[] = {
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_0),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_1),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_2),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_3),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_4),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_5),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_6),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_7),
			StartupWorkflow.applicationContext.getResources().getDrawable(
					R.drawable.adivsor_dta_8) };

	/**
	 * Compared with the advice's distanceToAdvice: above it, the first schematic is drawn as the
	 * far advice and the following-advice image is hidden.
	 */
	private final int FARADVICETHRESHOLD = 3000;
	/**
	 * Speed limit last written to the speed-limit text, so setText runs only when the value
	 * changes; 0 means nothing shown yet, which forces the next visible update to write the text.
	 */
	private int currentSpeedLimit = 0;

	/**
	 * Calculates the ETA (Estimated Time of Arrival)
	 * 
	 * @return StringBuffer containing the ETA
	 */
	private StringBuffer calculateETA() {
		// The arrival time is now plus the advice's timeToDestination; multiplying by 1000L treats
		// that value as seconds and does the product in long arithmetic before adding it to the
		// millisecond clock.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis() + Advisor
				.getInstance().getCurrentAdvice().timeToDestination * 1000L);
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		UserPreferences pref = UserPreferences.getInstance();
		// A timeFormat preference of 1 selects the 12-hour clock; any other value gives a
		// zero-padded 24-hour clock, so 13:05 shows as "1:05 pm" in the first case and "13:05" in
		// the second.
		if (pref.getIntPreference("timeFormat") == 1) {
			if (calendar.get(Calendar.HOUR) < 10) {
			}
			// Calendar.HOUR runs 0 to 11, so midnight and noon show as 12 instead of 0.
			if (calendar.get(Calendar.HOUR) == 0) {
				sb.append("12");
			} else {
				sb.append(calendar.get(Calendar.HOUR));
			}
		} else {
			// Pads single-digit hours, so 7:30 shows as "07:30" in 24-hour mode.
			if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
				sb.append('0');
			}
			sb.append(calendar.get(Calendar.HOUR_OF_DAY));
		}
		sb.append(':');
		if (calendar.get(Calendar.MINUTE) < 10) {
			sb.append('0');
		}
		sb.append(calendar.get(Calendar.MINUTE));

		// Calendar.AM_PM is 1 for afternoon, so the suffix follows the computed arrival time, not
		// the current time.
		if (pref.getIntPreference("timeFormat") == 1) {
			sb.append(" ");
			if (calendar.get(Calendar.AM_PM) == 1) {
				sb.append("pm");
			} else {
				sb.append("am");
			}
		}
		return sb;
	}

	/**
	 * Return the singleton instance of the object.
	 * 
	 * @return the instance
	 */
	public static AdviceView getInstance() {
		// Created lazily on the first call and shared afterwards, so the context, cached speed
		// limit and street name persist between updates.
		if (instance == null) {
			instance = new AdviceView();
		}
		return instance;
	}

	/**
	 * Checks if the navigation information should be shown to user
	 * 
	 * @param currentAdvice
	 *            Advisor advice
	 * @return true if the navigation information should be displayed, false
	 *         otherwise
	 */
	private boolean shouldShowNavInfo(Advice currentAdvice) {
        // The result depends only on whether the advisor is at its last advice; at the last advice
        // the navigation figures are hidden and, unless the map is panning, the ad is shown.
        Advisor advisor = Advisor.getInstance();
        return !advisor.isLastAdvice();
    }

	/**
	 * Return the activity context
	 * 
	 * @return the context
	 */
	public ActivityWorkflow getContext() {
		return context;
	}

	/**
	 * Resets the current speed limit
	 */
	public void resetCurrentSpeedLimit() {
		// Clearing the cache makes the next visible update rewrite the speed-limit text even if
		// the value is unchanged.
		currentSpeedLimit = 0;
	}

	/**
	 * Set the activity context
	 * 
	 * @param context
	 *            the activity context
	 */
	public void setContext(ActivityWorkflow context) {
		this.context = context;
	}

	/**
	 * Updates the advice view, making the advice visible when it's necessary
	 * and updating the speed information
	 * 
	 * @param model
	 *            the Navigation Model
	 */
	public final void update(final NavigationModel model) {
		// An IllegalArgumentException or NullPointerException from any step ends the update where
		// it is thrown, so views changed before that point keep their new state.
		try {
			SysLogFile.getInstance().saveLogs(
					"Current advice " + model.getNavigationMode());
		if (model.getNavigationMode() == NavigationModel.MODE_NORMAL) {
			Advisor advisor = com.zentatec.main.core.advisor.Advisor
					.getInstance();
			Advice currentAdvice = advisor.getCurrentAdvice();
			SysLogFile.getInstance()
					.saveLogs("Current advice " + currentAdvice);
			if (currentAdvice != null) {
				// Progress of 0 or less counts as unavailable, which hides the distance progress
				// image further down.
				boolean progressAvailable = currentAdvice.progressInPercent > 0;
				RelativeLayout relativeLayout = (RelativeLayout) context
						.findViewById(R.id.speedInfoLayout);
				TextView speedLimit = ((TextView) context
						.findViewById(R.id.speedlimit));
				ImageView warningImage = ((ImageView) context
						.findViewById(R.id.adviceViewWarningImage));
				ImageView weatherImage = ((ImageView) context
						.findViewById(R.id.weatherImage));

				// Each view group is looked up and checked separately, so this method works with
				// layouts that contain only some of these views.
				if (relativeLayout != null) {
					SysLogFile.getInstance().saveLogs("Speed not null ");
					RouteArray routearray = RouteArrayManager
							.getRouteArrayInstance();
					int speedLimitKmh = routearray.getSpeedLimitKmh();
					int speedLimitKm = routearray.getSpeedLimit();
					// The tolerance stays 0 in the mode that never shows the box, or when there is
					// no current route item; the comparison then uses the bare limit.
					int speedLimitDelta = 0;
					Route currentRoute = routearray.getCurrentRoute();
					try {
						if (currentRoute != null) {
							if (currentRoute.getRouteItem(currentRoute
									.getCurrentRouteItemIndex()) != null
									&& (model.getSpeedInfoMode() == 0
									|| model.getSpeedInfoMode() == 2)) {
								speedLimitDelta = routearray
										.getSpeedLimitDelta(
												model.getSpeedLimitDeltaInternal(),
												model.getSpeedLimitDeltaExternal());
							}

							// Worked example for the intelligent mode: with a limit of 50 and a
							// delta of 5, a speed of 55 shows the box and 54 hides it.
							if (model.getSpeedInfoMode() == 2) {
								// Intelligent mode
								relativeLayout
										.setVisibility(speedLimitKmh != 0
												&& model.getPosition().speed >= speedLimitKmh
														+ speedLimitDelta ? RelativeLayout.VISIBLE
												: RelativeLayout.GONE);
							} else if (model.getSpeedInfoMode() == 0) {
								// Always on
								relativeLayout
										.setVisibility(speedLimitKmh != 0 ? RelativeLayout.VISIBLE
												: RelativeLayout.GONE);
							} else {
								// Never
								relativeLayout
										.setVisibility(RelativeLayout.GONE);
							}

							// The text and icons are refreshed only while the box is visible; a
							// hidden box also hides both icons, so none of them linger on screen.
							if (relativeLayout.getVisibility() == RelativeLayout.VISIBLE) {
								if (currentSpeedLimit != speedLimitKm) {
									speedLimit.setText(Integer
											.toString(speedLimitKm));
									currentSpeedLimit = speedLimitKm;
								}
								// Any dependency type other than 0 shows the weather icon beside
								// the limit.
								boolean isWeatherDependent = routearray
										.getSpeedLimitDependencyType() != 0;
								weatherImage
										.setVisibility(isWeatherDependent ? ImageView.VISIBLE
												: ImageView.GONE);
								// The warning uses the same limit-plus-delta threshold as the
								// intelligent mode, so in always-on mode the box shows with or
								// without the warning.
								warningImage.setVisibility(model
										.getPosition().speed >= speedLimitKmh
										+ speedLimitDelta ? ImageView.VISIBLE
										: ImageView.GONE);
							} else {
								weatherImage.setVisibility(ImageView.GONE);
								warningImage.setVisibility(ImageView.GONE);
							}
						} else {
							relativeLayout.setVisibility(RelativeLayout.GONE);
							weatherImage.setVisibility(ImageView.GONE);
							warningImage.setVisibility(ImageView.GONE);
						}
					} catch (Exception e) {
						// Errors in the speed block are only logged here, so the progress, advice
						// and text updates below still run.
						SysLogFile.getInstance().saveLogs(e.getMessage());
					}
				}
				ImageView distanceProgress = (ImageView) context
						.findViewById(R.id.distanceProgress);
				if (distanceProgress != null) {
					SysLogFile.getInstance().saveLogs(
							"distance progress not null ");
					LinearLayout bottomBar = (LinearLayout) context
							.findViewById(R.id.bottom_bar);
					RelativeLayout adsLayout = (RelativeLayout) context
							.findViewById(R.id.adivsors);
					RelativeLayout adsView = (RelativeLayout) context
							.findViewById(R.id.adsView);
					// At the last advice, while the map is not being panned, the bottom bar and
					// advisors layout give way to the ad image if
					// StartNavigationWorkflow.addsBmImg holds one; otherwise the ad view is hidden
					// as well.
					if (!shouldShowNavInfo(currentAdvice)
							&& !MapSurfaceView.mRenderer.isPanningMode()) {
						// show the ads instead of the navigation info
						bottomBar.setVisibility(LinearLayout.GONE);
						adsLayout.setVisibility(RelativeLayout.GONE);
						adsView.setVisibility(RelativeLayout.VISIBLE);
						if (adsView != null
								&& StartNavigationWorkflow.addsBmImg == null) {
							adsView.setVisibility(RelativeLayout.GONE);
						} else {
							ImageView adView = (ImageView) context
									.findViewById(R.id.ad);
							adView.setImageBitmap(StartNavigationWorkflow.addsBmImg);
							adsView.setVisibility(RelativeLayout.VISIBLE);
						}
						// Returning here skips every later step, so the advice images, street
						// label, distance and time texts keep whatever they last showed.
						return;
					} else {
						bottomBar.setVisibility(LinearLayout.VISIBLE);
						adsLayout.setVisibility(RelativeLayout.VISIBLE);
						// Without progress the image is reset to the first frame, so a later
						// reappearance does not briefly show an old frame.
						if (shouldShowNavInfo(currentAdvice)) {
							if (progressAvailable) {
								distanceProgress
										.setVisibility(ImageView.VISIBLE);
							} else {
								distanceProgress.setVisibility(ImageView.GONE);
								distanceProgress.setImageDrawable(image[0]);
							}
						} else {
							distanceProgress.setVisibility(ImageView.GONE);
						}
						// The progress is rounded down to tens and shifted by one; for example 47
						// gives 3, 10 to 19 give 0, 100 gives 9 and is capped to 8, and below 10
						// gives -1, which leaves the image unchanged.
						int index = (currentAdvice.progressInPercent - currentAdvice.progressInPercent % 10) / 10 - 1;
						if (index > 8) {
							index = 8;
						}
						if (index >= 0 && progressAvailable) {
							distanceProgress.setImageDrawable(image[index]);
						}
					}

				}

				final ImageView adviceView = (ImageView) context
						.findViewById(R.id.adviceView);
				final ImageView followingAdviceView = (ImageView) context
						.findViewById(R.id.followingAdviceView);
				final TextView distanceFarTV = (TextView) context
						.findViewById(R.id.distanceFarTV);
				ImageView loadingIndicator = (ImageView) context
						.findViewById(R.id.loadingIndicator);
				if (adviceView != null) {
					SysLogFile.getInstance().saveLogs("advice view not null ");
					// All three bitmaps take the current size of adviceView; before layout that
					// size is 0 and Bitmap.createBitmap throws the IllegalArgumentException caught
					// at the end.
					Bitmap b = Bitmap.createBitmap(adviceView.getWidth(),
							adviceView.getHeight(), Bitmap.Config.ARGB_8888);
					SysLogFile.getInstance().saveLogs(
							"WIDTH AND HEIGHT " + adviceView.getWidth() + " "
									+ adviceView.getHeight());
					DrawingContext dest = new DrawingContext(b);
					SchematicViewItem view = new SchematicViewItem(
							adviceView.getWidth(), adviceView.getHeight(), dest);
					Bitmap followingBitmap = Bitmap.createBitmap(
							adviceView.getWidth(), adviceView.getHeight(),
							Bitmap.Config.ARGB_8888);
					DrawingContext followingDC = new DrawingContext(
							followingBitmap);
					SchematicViewItem followingView = new SchematicViewItem(
							adviceView.getWidth(), adviceView.getHeight(),
							followingDC);
					Bitmap farAdviceBitmap = Bitmap.createBitmap(
							adviceView.getWidth(), adviceView.getHeight(),
							Bitmap.Config.ARGB_8888);
					DrawingContext farAdviceDC = new DrawingContext(
							farAdviceBitmap);
					SchematicViewItem farAdviceView = new SchematicViewItem(
							adviceView.getWidth(), adviceView.getHeight(),
							farAdviceDC);
					// Integer.MAX_VALUE marks a distance that is not known, which blanks the
					// distance text.
					if (currentAdvice.distanceToAdvice != Integer.MAX_VALUE) {
						distanceFarTV.setText(Advice.formatLength(
								currentAdvice.distanceToAdvice,
								context.getResources()));
					} else {
						distanceFarTV.setText("");
					}

					ArrayList schematicView = currentAdvice.schematicView;
					if (schematicView != null && schematicView.size() > 0) {
						SysLogFile.getInstance().saveLogs(
								"VIEWS SIZE " + schematicView.size());
						SysLogFile
								.getInstance()
								.saveLogs(
										"Distance to advice is "
												+ currentAdvice.distanceToAdvice);
						// Only one of view and farAdviceView receives the first schematic; the
						// other is still painted below, with whatever its empty state draws.
						if (currentAdvice.distanceToAdvice > FARADVICETHRESHOLD) {
							farAdviceView
									.update((CSchematicViewImpl) schematicView
											.get(0));
						} else {
							view.update((CSchematicViewImpl) schematicView
									.get(0));
						}
						// A second schematic, if present, is always the following advice, whatever
						// the distance.
						if (schematicView.size() > 1) {
							SysLogFile.getInstance().saveLogs(
									"update following advice "
											+ ((CSchematicViewImpl) schematicView
													.get(1)));
							followingView
									.update((CSchematicViewImpl) schematicView
											.get(1));
						}
					}
					view.paint(dest);
					followingView.paint(followingDC);
					farAdviceView.paint(farAdviceDC);
					adviceView.setImageBitmap(b);
					followingAdviceView.setImageBitmap(followingBitmap);
					// Beyond the threshold the far bitmap replaces the normal one just set, and
					// the following advice is hidden; otherwise visibility follows how many
					// schematics exist.
					if (currentAdvice.distanceToAdvice > FARADVICETHRESHOLD) {
						adviceView.setImageBitmap(farAdviceBitmap);
						adviceView.setVisibility(ImageView.VISIBLE);
						followingAdviceView.setVisibility(ImageView.GONE);
					} else {
						if (schematicView != null && schematicView.size() > 0) {
							adviceView.setVisibility(ImageView.VISIBLE);
						} else {
							adviceView.setVisibility(ImageView.GONE);
						}
						if (schematicView != null && schematicView.size() > 1) {
							followingAdviceView.setVisibility(ImageView.VISIBLE);
							SysLogFile.getInstance().saveLogs(
									"FOLLOWING ADVICE VISIBLE");
						} else {
							followingAdviceView.setVisibility(ImageView.GONE);
						}
					}

					// This runs after the visibility choices above, so during rerouting or at the
					// last advice the image and distance text are always hidden, and otherwise
					// both are shown.
					if (currentAdvice == null
							|| RouteArrayManager.isRerouting()
							|| !shouldShowNavInfo(currentAdvice)) {
						SysLogFile.getInstance().saveLogs("GONE");
						adviceView.setVisibility(ImageView.GONE);
						distanceFarTV.setVisibility(TextView.GONE);
					} else {
						adviceView.setVisibility(ImageView.VISIBLE);
						distanceFarTV.setVisibility(TextView.VISIBLE);
						SysLogFile.getInstance().saveLogs("VISIBLE");
					}

				}
				View reroutingView = context.findViewById(R.id.reroutingView);
				// A fake advice swaps the turn image for an arrow pointing at the destination and
				// shows the rerouting view; the context must then be a ShowMapWorkflow, and the
				// destinations array must have at least two entries.
				if (currentAdvice.fakeAdvice) {
					if (loadingIndicator != null) {
						SysLogFile.getInstance().saveLogs("MAKE IT ViSIBLE");
						loadingIndicator.setVisibility(ImageView.VISIBLE);
						adviceView.setVisibility(ImageView.GONE);
						if (reroutingView != null) {
							reroutingView.setVisibility(View.VISIBLE);
						}

						// draw the northindicator in this case
						((ShowMapWorkflow) context).drawNorthIndicator(
								NavigationModel.getInstance());
						// Worked example for the rotation: a course to the destination of 30
						// degrees with a heading of 350 gives (30 + 10) % 360 = 40.
						Bitmap northIndicatorBitmap = BitmapFactory
								.decodeResource(context.getResources(),
										R.drawable.nav_map_destination_arrow_light);
						// arrow rotated towards the destination, relative to the current course
						loadingIndicator.setImageDrawable(ZentatecUtils
								.getRotatedBitmap(northIndicatorBitmap,
										(SphereGeo.CalculateCourse(
												model.getRawPosition(),
												model.getDestinations()[1].coordinates)
												+ (360 - model.getRawPosition().course))
												% 360));
					}
				} else {
					// For a normal advice the arrow, north indicator and rerouting view are hidden
					// again and the turn image returns.
					if (loadingIndicator != null) {
						SysLogFile.getInstance().saveLogs("MAKE IT GONE");
						loadingIndicator.setVisibility(ImageView.GONE);
						adviceView.setVisibility(ImageView.VISIBLE);
						ImageView northIndicator = (ImageView) context
								.findViewById(R.id.northindicator);
						if (northIndicator != null)
							northIndicator.setVisibility(ImageView.GONE);
						if (reroutingView != null) {
							reroutingView.setVisibility(View.GONE);
						}
					}

				}

				// set time2Dest and dist2Dest; the air distance stays hidden
				TextView time2Dest = (TextView) context
						.findViewById(R.id.time2Dest);
				TextView dist2Dest = (TextView) context
						.findViewById(R.id.dist2Dest);
				TextView air_distance = (TextView) context
						.findViewById(R.id.air_distance);
				if (air_distance != null) {

					air_distance.setVisibility(TextView.GONE);
				}
				TextView eta = (TextView) context.findViewById(R.id.eta);
				// INVISIBLE rather than GONE keeps these texts' space in the layout when
				// navigation info is hidden; the other text views are assumed present when
				// time2Dest is.
				if (time2Dest != null) {
					dist2Dest.setVisibility(shouldShowNavInfo(currentAdvice) ? TextView.VISIBLE
							: TextView.INVISIBLE);
					eta.setVisibility(shouldShowNavInfo(currentAdvice) ? TextView.VISIBLE
							: TextView.INVISIBLE);
					time2Dest
							.setVisibility(shouldShowNavInfo(currentAdvice) ? TextView.VISIBLE
									: TextView.INVISIBLE);

					// The advice is fetched again from the advisor and null-checked before its
					// fields are read.
					Advisor safeAdvisorReference = Advisor.getInstance();
					Advice safeCurrentAdvice = safeAdvisorReference
							.getCurrentAdvice();
					if (safeCurrentAdvice != null
							&& shouldShowNavInfo(currentAdvice)) {
						dist2Dest
								.setText(Advice.formatLength(
										safeCurrentAdvice.distanceToDestination,
										context.getResources()));
						eta.setText(calculateETA().toString());
						time2Dest
								.setText(Advice
										.formatTime(safeCurrentAdvice.timeToDestination));
					} else if (RouteArrayManager.isRerouting()) {
						// During rerouting, placeholders replace the figures; otherwise they are
						// cleared to empty text.
						dist2Dest.setText("-");
						eta.setText("--:--");
						time2Dest.setText("--:--");
					} else {
						dist2Dest.setText(null);
						eta.setText(null);
						time2Dest.setText(null);

					}

					TextView streetStatus = (TextView) context
							.findViewById(R.id.streetStatustLocation);
					// The street label is configured on every update when it is present.
					if (streetStatus != null) {
						streetStatus.setGravity(Gravity.CENTER);
						streetStatus.setSelected(true);
						streetStatus.setFocusable(true);
					}
					if (safeCurrentAdvice != null
							&& safeCurrentAdvice.toStreet != null
							&& safeCurrentAdvice.toStreet.trim().length() > 0
							&& shouldShowNavInfo(currentAdvice)
							&& streetStatus != null) {
						// Text from the "cmId" marker onward is never shown; only the part before
						// it becomes the street name.
						int cmIdInd = safeCurrentAdvice.toStreet
								.indexOf("cmId");
						// The label is rewritten when the name differs, ignoring case, or when the
						// label is empty.
						if (cmIdInd != -1
								&& (streetName == null || streetName
										.compareToIgnoreCase(safeCurrentAdvice.toStreet
												.substring(0, cmIdInd)) != 0 || streetStatus
										.getText().equals(""))) {
							// do not display the streetId
							streetName = safeCurrentAdvice.toStreet.substring(
									0, cmIdInd);
							streetStatus.setText(streetName);
						} else if (cmIdInd == -1 && (streetName == null
								|| streetName
										.compareToIgnoreCase(safeCurrentAdvice.toStreet) != 0
								|| streetStatus.getText().equals(""))) {
							streetName = safeCurrentAdvice.toStreet;
							streetStatus.setText(streetName);
						}

						// The street is shown only once the advice is within the advisor's iDist1
						// distance and the visible name is not empty, so a street text that starts
						// with the marker stays hidden.
						if (safeCurrentAdvice.distanceToAdvice <= Advisor
								.getInstance().iAdvisor.iDist1
								&& (cmIdInd == -1 || safeCurrentAdvice
										.toStreet.substring(0, cmIdInd)
										.length() != 0)) {
							streetStatus.setVisibility(TextView.VISIBLE);
						} else {
							streetStatus.setVisibility(TextView.GONE);
						}
					} else if (streetStatus != null) {
						// Clearing streetName makes the next displayable street write its text
						// even if it matches the old one.
						streetStatus.setVisibility(TextView.GONE);
						if (streetName != null) {
							streetName = null;
							streetStatus.setText(null);
						}
					}

				}

				TextView speedInfo = (TextView) context
						.findViewById(R.id.speedInfo);
				// Speed is formatted from the raw position.
				if (speedInfo != null) {
					speedInfo.setText(DisplayUtils.getSpeed(
							model.getRawPosition().speed, true,
							context.getResources()));
				}

				TextView distanceItem = (TextView) context
						.findViewById(R.id.distanceItem);
				TextView durationItem = (TextView) context
						.findViewById(R.id.durationItem);
				TextView etaItem = (TextView) context
						.findViewById(R.id.etaItem);
				// The route summary items take the same figures as time2Dest and dist2Dest above,
				// but are simply cleared when navigation info is not shown, with no rerouting
				// placeholders.
				if (distanceItem != null) {
					Advisor safeAdvisorReference = Advisor.getInstance();
					Advice safeCurrentAdvice = safeAdvisorReference
							.getCurrentAdvice();
					if (safeCurrentAdvice != null
							&& shouldShowNavInfo(currentAdvice)) {

						distanceItem
								.setText(Advice.formatLength(
										safeCurrentAdvice.distanceToDestination,
										context.getResources()));
						durationItem
								.setText(Advice
										.formatTime(safeCurrentAdvice.timeToDestination));
						etaItem.setText(calculateETA().toString());
					} else {
						distanceItem.setText(null);
						durationItem.setText(null);
						etaItem.setText(null);

					}

				}

				TextView destinationInfo = (TextView) context
						.findViewById(R.id.destinationInfo);
				// The destination text always comes from the last entry of the destinations array.
				if (destinationInfo != null) {
					destinationInfo
							.setText(model.getDestinations()[model
									.getDestinations().length - 1]
									.toStringDestInfo());
				}

			}
		}
		else
		{
			//for walking mode set the distance pedestrian, and the time pedestrian
			//called on ui thread
			context.runOnUiThread(new Runnable()
			{
				// This body runs later on the UI thread, so exceptions thrown in it are not caught
				// by the catch clauses of update.
				public void run() 
				{
					if(model.getPosition() != null && model.getDestinations()!=null)
					{
						// get spherical distance
						final float dist = (float) SphereGeo.DistanceBetween(model.getRawPosition(), model.getDestinations()[1].coordinates);
						// The time is derived from the distance by integer truncation; for example
						// a distance of 380 gives 380 * 36 / 38 = 360.
						final int time2Dest = (int) (dist * 36 / 38);
						
						TextView speedInfo = (TextView) context.findViewById(R.id.speedInfo);
						TextView distanceItem = (TextView) context.findViewById(R.id.distanceItem);
						TextView etaItem = (TextView) context.findViewById(R.id.etaItem);
						TextView durationItem = (TextView) context.findViewById(R.id.durationItem);
						TextView destinationInfo = (TextView) context.findViewById(R.id.destinationInfo);
						// The other summary views are assumed present whenever speedInfo is
						// present.
						if (speedInfo != null) {
							speedInfo.setText(DisplayUtils.getSpeed(model.getRawPosition().speed, true, context.getResources()));
							distanceItem.setText(DisplayUtils.formatDistancePedestrian(dist, true, context.getResources()));
							durationItem.setText(Advice.formatTime(time2Dest));
							etaItem.setText(DisplayUtils.getETA(time2Dest, context.getResources()));
							destinationInfo.setText(model.getDestinations()[model.getDestinations().length - 1].toStringDestInfo());
						}

						TextView time2Dest_View = (TextView) context.findViewById(R.id.time2Dest);
						TextView dist2Dest_View = (TextView) context.findViewById(R.id.dist2Dest);
						TextView eta = (TextView) context.findViewById(R.id.eta);
						// Both groups of views get the same distance and time, so whichever layout
						// is active shows the same figures.
						if (time2Dest_View != null) {
							SysLogFile.getInstance().saveLogs(">>ADVICE VIEW PEDESTRIAN AIR DISTANCE <<" + dist);
							dist2Dest_View.setText(DisplayUtils.formatDistancePedestrian(dist, true, context.getResources()));

							SysLogFile.getInstance().saveLogs(">>ADVICE VIEW PEDESTRIAN TIME TO DESTINATION <<" + time2Dest);
							time2Dest_View.setText(Advice.formatTime(time2Dest));
							eta.setText(DisplayUtils.getETA(time2Dest, context.getResources()));

						}
				}
				}
			});
		}
		} catch (NullPointerException e) {
			// Caught here so a failed lookup or missing value only logs and ends this update
			// instead of stopping the caller.
			SysLogFile.getInstance().saveLogs("Advice view update incomplete: " + e);
		} catch (IllegalArgumentException e) {
			// an advice before the map's first layout: the image views have no size yet
		}
	}
	
}
