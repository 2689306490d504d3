/*
 * Runs navigation processing on one background thread. update() wakes it, and each cycle takes the
 * newest raw position and stores it in NavigationModel. The cycle then feeds map matching or a
 * position smoother, warns once per overspeed episode, steps the advisor and plays its advice, and
 * refreshes the map. getInstance builds a single runner whose constructor starts the thread, then
 * wires in the shared map updater, matcher, advisor and player with no smoother. The
 * lastPositionProcessed flag links update to the loop, and doDriverRequestOnNextCycle forces a
 * full cycle even when the position has not moved.
 */
package com.zentatec.main.core;

import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.mapmatcher.MapMatcher;
import com.zentatec.main.core.mapmatcher.PositionSmoother;
import com.zentatec.main.core.routearray.RouteArray;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.audio.AdvicePlayer;
import com.zentatec.main.ui.MapUpdater;
import com.zentatec.main.ui.MapUpdaterImpl;
import com.zentatec.main.ui.advicedrawer.AdviceView;

import java.io.IOException;

public class EngineRunner implements EngineComponent, Runnable {
	/**
	 * Set once the Attention sound plays, so the warning repeats only after speed drops below the
	 * threshold, the limit changes or setEngines runs.
	 */
	static boolean speedWarningPlayed = false;
	private static Thread theEngineRunnerThread;
	private static EngineRunner instance = null;
	private static final Object lock = new Object();
	private boolean active = true;
	/**
	 * False means a position is pending. run sets it true before processing, so an update arriving
	 * mid-cycle makes the next iteration skip wait instead of losing the notify.
	 */
	private boolean lastPositionProcessed = true;
	private MapUpdater mapUpdater;
	private MapMatcher mapMatcher;
	private Advisor advisor;
	private AdvicePlayer advicePlayer;
	private PositionSmoother positionSmoother;
	private int previousSpeedLimitInKm;
	private boolean withinCity = false;
	private int speedLimitExceededCounter = 2;
	private boolean updateCalled;
	/**
	 * Forces the matching, advisor and map steps without a position change; only the on-route
	 * advisor branch clears it.
	 */
	public boolean doDriverRequestOnNextCycle;

	/**
	 * The thread starts before the engines are set, but its first iteration waits because
	 * lastPositionProcessed starts true.
	 */
	private EngineRunner() {
		assertThreadIsRunning();
	}

	/**
	 * Starts a new thread when none exists or the previous one has ended; yield gives it a chance
	 * to begin.
	 */
	private void assertThreadIsRunning() {
		if(theEngineRunnerThread == null || theEngineRunnerThread.isAlive() == false) {
			theEngineRunnerThread = null;
			theEngineRunnerThread = new Thread(this, "EngineRunner");
			theEngineRunnerThread.start();
			Thread.yield();
		}
	}

	public static EngineRunner getInstance() {
		// The lock keeps concurrent first calls from building two runners.
		synchronized(lock) {
			EngineRunner ret = instance;

			if(ret == null) {
				ret = new EngineRunner();
				ret.setEngines(MapUpdaterImpl.getInstance(), MapMatcher.getInstance(), Advisor.getInstance(), AdvicePlayer.getInstance(), null);
				instance = ret;
			}

			return ret;
		}
	}

	public void run() {
		while(active) {
			Thread.yield();

			try {
				if(lastPositionProcessed) {
					synchronized(this) {
						try {
							// Woken by notify in update; an interrupt is ignored and the cycle
							// runs anyway.
							wait();
						} catch(InterruptedException e) {
						}
					}
				}

				lastPositionProcessed = true;
				NavigationModel model = NavigationModel.getInstance();

				// While rerouting, any advice still playing is cut off.
				if(advicePlayer != null && model != null && RouteArrayManager.isRerouting() && advicePlayer.isBusy()) {
					advicePlayer.reset();
				}

				Position c = model.getRawPositionHistory().getLast();

				// The position counts as changed when the newest history entry differs from the
				// model's raw position by Position.equals.
				boolean posChanged = !c.equals(model.getRawPosition());
				SysLogFile.getInstance().saveLogs("positionChanged " + posChanged);
				SysLogFile.getInstance().saveLogs("EngineRunner last Position c = " + c);
				SysLogFile.getInstance().saveLogs("EngineRunner model.getRawPosition() = " + model.getRawPosition());

				boolean mapmatchingOccured = false;

				if(model.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN) {
					AdviceView.getInstance().update(model);
				}

				if(posChanged || doDriverRequestOnNextCycle) {
					SysLogFile.getInstance().saveLogs("SET RAW POSITION");
					model.setRawPosition(c);
					SysLogFile.getInstance().saveLogs("model.rawPosition set with c = " + c + " " + c.speed + " " + doDriverRequestOnNextCycle + " " + false + "  " + positionSmoother);
					SysLogFile.getInstance().saveLogs("Map mathcer " + mapMatcher);

					// Map matching runs only when no smoother is set; a Throwable from it is
					// logged and treated as no match.
					if((c.speed >= 0 || doDriverRequestOnNextCycle) && mapMatcher != null && positionSmoother == null) {
						try {
							SysLogFile.getInstance().saveLogs("MAP MATCHER UPDATE");
							mapmatchingOccured = mapMatcher.update();
						} catch(Throwable e) {
							SysLogFile.getInstance().saveLogs("MapMatcher has " + e);
							mapmatchingOccured = false;
						}
					} else if(positionSmoother != null) {
						positionSmoother.update();
					}
				}

				RouteArray routeArray = RouteArrayManager.getRouteArrayInstance();

				//update the speed limit
				int speedLimitInKm = 0;

				if(posChanged) {
					if(routeArray.hasRouteData()) {
						try {
							// The limit is read from the route only in speed info modes 0 and 2;
							// otherwise it stays 0 and the warning test below cannot pass.
							if(model.getSpeedInfoMode() == 0 || model.getSpeedInfoMode() == 2) {
								SysLogFile.getInstance().saveLogs("ENGINE RUNNER + SPEED MODE ALWAYS OR ONLY WHEN SPEEEDING");

								speedLimitInKm = routeArray.updateSpeedLimit(model.getPosition());

								SysLogFile.getInstance().saveLogs("SPEED LIMIT IN KM " + speedLimitInKm);
							}

							int speedLimitDelta = routeArray.getSpeedLimitDelta(model.getSpeedLimitDeltaInternal(), model.getSpeedLimitDeltaExternal());
							withinCity = routeArray.isWithinCity();
							SysLogFile.getInstance().saveLogs("WITHIN CITY " + withinCity);

							// A negative delta setting for the current area, city or outside,
							// turns the warning off.
							if((withinCity && model.getSpeedLimitDeltaInternal() >= 0) || (!withinCity && model.getSpeedLimitDeltaExternal() >= 0)) {
								SysLogFile.getInstance().saveLogs("settings enalbled speed limit");
								SysLogFile.getInstance().saveLogs("SPEED LIMIT " + model.getPosition().speed + " " + (speedLimitInKm + speedLimitDelta) + " " + speedWarningPlayed);

								//driver more fast then  speed limit + tolerance
								if(speedLimitInKm != 0 && model.getPosition().speed > 0 && speedLimitInKm > 0 && model.getPosition().speed >= (speedLimitInKm + speedLimitDelta) && !speedWarningPlayed) {
									SysLogFile.getInstance().saveLogs("driver more fast then the speed limit + tolerance");

									if(Advisor.getInstance().getCurrentAdvice() != null && advicePlayer != null && !advicePlayer.isBusy()) {
										SysLogFile.getInstance().saveLogs("Add attention");

										try {
											advicePlayer.playAdvice(new String[]{"Attention"});
											SysLogFile.getInstance().saveLogs("Play attention");
											speedWarningPlayed = true;
										} catch(IOException e) {
											e.printStackTrace();
										}
									}
								} else if(model.getPosition().speed < (speedLimitDelta + speedLimitInKm) || speedLimitInKm != previousSpeedLimitInKm) {
									speedWarningPlayed = false;
								}

								previousSpeedLimitInKm = speedLimitInKm;
							} //settings for speed limit enabled
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}

				SysLogFile.getInstance().saveLogs("!Advisor.getInstance().isFirstAdvisorUpdate() " + (!Advisor.getInstance().isFirstAdvisorUpdate()) + " " + (routeArray != null) + " " + routeArray.hasRouteData());
				boolean adviserUpdated = false;

				// Until an advisor update returns true, the advisor runs every cycle that has
				// route data; after that it runs only through the branch below.
				if(!Advisor.getInstance().isFirstAdvisorUpdate() && routeArray != null && routeArray.hasRouteData()) {
					SysLogFile.getInstance().saveLogs("IS FIRST ADVISOR");

					if(advisor != null) {
						SysLogFile.getInstance().saveLogs("ADVISOR UPDATE");
						adviserUpdated = advisor.update();

						if(adviserUpdated) {
							Advisor.getInstance().setFirstAdvisorUpdate(true);
						}
					}
				} else if((mapmatchingOccured || doDriverRequestOnNextCycle)) {
					try {
						// Requires no rerouting and some route available. An off-route match
						// counts a miss and silences the player, and an on-route match clears the
						// count.
						if(!RouteArrayManager.isRerouting() && RouteArrayManager.getRouteAvailablePercent() > 0) {
							SysLogFile.getInstance().saveLogs("Map mathcer changed ");

							if(!model.getPosition().onRoute) {
								SysLogFile.getInstance().saveLogs("is not on route");
								routeArray.setOutOfRouteHits(routeArray.getOutOfRouteHits() + 1);

								if(advicePlayer != null) {
									SysLogFile.getInstance().saveLogs("Advice player reset");
									advicePlayer.reset();
								}
							} else {
								SysLogFile.getInstance().saveLogs("is on route");
								routeArray.setOutOfRouteHits(0);
								routeArray.setWasOnRoute(true);
								routeArray.setWasOnBeginningOfRoute(true);
							}

							if(advisor != null) {
								// A driver request checks getDriverAdvice instead of running a
								// fresh update, and clears the request.
								if(!doDriverRequestOnNextCycle) {
									adviserUpdated = advisor.update();
								} else {
									adviserUpdated = (advisor.getDriverAdvice() != null);
									doDriverRequestOnNextCycle = false;
								}
							}
						}
					} catch(Throwable e) {
						SysLogFile.getInstance().saveLogs("advisor has " + e);
					}
				}

				// A latitude of exactly 0 or a speed not above 0 skips the map refresh.
				if((posChanged || doDriverRequestOnNextCycle) && c.latitude != 0) {
					SysLogFile.getInstance().saveLogs("update map position has changed");

					try {
						if(model.getPosition() != null && model.getPosition().speed > 0 && mapUpdater != null)
						{
							mapUpdater.update();
						}
					} catch(Throwable e) {
						SysLogFile.getInstance().saveLogs("mapUpdater has " + e);
					}
				}

				if(NavigationModel.getInstance().
												getNavigationMode() == NavigationModel.MODE_PEDESTRIAN) {
					RouteArrayManager.getRouteArrayInstance().updateMainRoute();
				}

				// Advice is played only when the advisor produced one this cycle and the player is
				// idle; while the player is busy, the volume change flags are cleared.
				if(advicePlayer != null && !advicePlayer.isBusy()) {
					try {
						if(adviserUpdated && Advisor.getInstance().getCurrentAdvice() != null && Advisor.getInstance().getCurrentAdvice().waveFileDescription != null && Advisor.getInstance().getCurrentAdvice().waveFileDescription.length > 0) {
							for(int i = 0; i < Advisor.getInstance().getCurrentAdvice().waveFileDescription.length; i++) {
								SysLogFile.getInstance().saveLogs("Advisor.getInstance().getCurrentAdvice().waveFileDescription[i] " + Advisor.getInstance().getCurrentAdvice().waveFileDescription[i]);
							}

							advicePlayer.playAdvice(Advisor.getInstance().getCurrentAdvice().waveFileDescription);
						}
					} catch(Throwable e) {
						SysLogFile.getInstance().saveLogs("AudioPlayer has " + e);
					}
				} else {
					model.setSoundQuieter(false);
					model.setSoundLouder(false);
				}
			} catch(OutOfMemoryError e) {
			} catch(Throwable t) {
				SysLogFile.getInstance().saveLogs("Error in EngineRunner !!! " + t);
			}
		}

		// Cleared so the next update starts a fresh thread through assertThreadIsRunning.
		theEngineRunnerThread = null;
	}

	/**
	 * A null matcher or advisor skips its step, a non-null smoother replaces map matching, and the
	 * speed warning is re-armed.
	 */
	public void setEngines(MapUpdater mapUpdater, MapMatcher mapMatcher, Advisor advisor, AdvicePlayer advicePlayer, PositionSmoother positionSmoother) {
		this.mapUpdater = mapUpdater;
		this.mapMatcher = mapMatcher;

		speedWarningPlayed = false;

		SysLogFile.getInstance().saveLogs("MAP MATCHER IS " + mapMatcher);
		this.advisor = advisor;
		this.advicePlayer = advicePlayer;
		this.positionSmoother = positionSmoother;
	}

	/**
	 * Wakes the loop under this object's monitor, the same one run waits on; it always returns
	 * false.
	 */
	public boolean update() {
		synchronized(this) {
			assertThreadIsRunning();
			lastPositionProcessed = false;
			notify();
		}

		return false;
	}
}
