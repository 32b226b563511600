/*
 * Smooths a compass heading and stores it in MobiTripContext. startTracking registers a listener
 * for the orientation sensor and posts a runnable on the activity's property handler that reposts
 * itself every compass-frequency milliseconds; stopTracking unregisters, clears the work flag and
 * removes the pending post. The listener corrects each reading by the magnetic declination when a
 * location is known and queues it in radians. Each tick takes a circular mean of the queued
 * readings and moves the stored azimuth toward it once the gap reaches the sensitivity threshold;
 * accelerometer and magnetic events take a separate path through computeOrientation.
 */
package com.valralor.mobitrip.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompassManager extends OrientationManager{

	
	private SensorManager sensorManager;
	/**
	 * Checked at the start of each tick; when false the tick skips the averaging and only reposts
	 * itself from the finally block.
	 */
	private volatile boolean monitoringThreadWork = false;
	private final MobiTripContext mobiTripContex;
	private volatile boolean started = false;
	private Runnable monitoringThread;
	/**
	 * Both lists are synchronized because the sensor listener appends to them while the monitoring
	 * runnable snapshots and clears them; magneticAzimuthList is filled only by computeOrientation
	 * and emptied every tick.
	 */
	private volatile List<Double> magneticAzimuthList = Collections.synchronizedList(new ArrayList<Double>());
	private volatile List<Double> orientationAzimuthList = Collections.synchronizedList(new ArrayList<Double>());
	/**
	 * Latest accelerometer and magnetic readings, null until the first event of each type;
	 * computeOrientation runs only once both exist.
	 */
	private float[] lastMagFields = null;
	private float[] lastAccels = null;
	private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];
    private final LocalSensorEventListener localSensorEventListener;
	
	
	CompassManager(SensorManager sensorManager, MobiTripContext mobiTripContex, Context context){
		this.sensorManager = sensorManager;
		this.mobiTripContex = mobiTripContex;
		LocalSensorEventListener localSensorEventListener = new LocalSensorEventListener();
		this.localSensorEventListener = localSensorEventListener;
		
	}
	
	@Override
	public void onPropertyUpdate(int property) {
		//do nothing
		
	}

	@Override
	public void stopTracking() {
		started = false;
		sensorManager.unregisterListener(localSensorEventListener);
		monitoringThreadWork = false;
		MobiTripActivity.getPropertyHandler().removeCallbacks(monitoringThread);
	}

	@Override
	public void startTracking() {
		// The guard keeps a second call from registering the listener twice or starting a second
		// runnable chain.
		if(!started){
			started = true;
			Sensor osensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			monitoringThreadWork = true;
			sensorManager.registerListener(localSensorEventListener, osensor, SensorManager.SENSOR_DELAY_NORMAL);
			monitoringThread = new Runnable() {
				@Override
				public void run() {
					try{
						if(!monitoringThreadWork){
							return;
						}
						
					    magneticAzimuthList.clear();
					    // Takes a snapshot, then empties the queue so each tick averages only
					    // readings that arrived since the previous tick.
					    Double[] lastEvents = orientationAzimuthList.toArray(new Double[]{});
					    orientationAzimuthList.clear();
					    if (lastEvents.length != 0) {
							double s = 0;
							double c = 0;
							for (double f : lastEvents) {
								s += Math.sin(f);
								c += Math.cos(f);
							}
							// A circular mean of angles; readings either side of north, such as 0.1
							// and 6.2 rad, average near 0 rather than near pi.
							double last = Math.atan2(s, c);
							if (last < 0) {
								last += 2d * Math.PI;
							}
							// Example: stored azimuth ca = 6.2 rad, new mean last = 0.1 rad,
							// fluency 2. absDiff = -6.1 is below -π so it becomes 0.183; ca moves
							// to 6.292, which exceeds 2π and wraps to about 0.009, crossing north
							// the short way instead of swinging through south.
							double ca = MapUtils.degreesToRadians(mobiTripContex.getCompassAzimuth().floatValue());
							double cs = MapUtils.degreesToRadians(mobiTripContex.getCompassSensitive());
							double absDiff = (last - ca);
							if (Math.abs(absDiff) >= cs) {
								if (absDiff > Math.PI) {
									absDiff -= 2d * Math.PI;
								} else if (absDiff < -Math.PI) {
									absDiff += 2d * Math.PI;
								}
								// Fluency divides the step: 1 jumps straight to the new mean,
								// while larger values move only part of the way each tick,
								// smoothing the needle.
								ca = ca + absDiff / mobiTripContex.getCompassFluency();
								if (ca < 0) {
									ca += 2d * Math.PI;
								}
								if (ca > 2d * Math.PI) {
									ca -= 2d * Math.PI;
								}
								// Times the store; if setting the azimuth took longer than one
								// tick interval, listeners are told via SLOW_DOWN_DETECTED.
								long t = System.currentTimeMillis();
								mobiTripContex.setCompassAzimuth((float) MapUtils.radiansToDegrees(ca));
								if(System.currentTimeMillis() - t > mobiTripContex.getCompassFrequency()){
									 mobiTripContex.fireAction(MobiTripContext.SLOW_DOWN_DETECTED);
								}

							}
						}
					} finally {
						// Reposted in finally so the loop keeps its period even when a tick
						// returns early or throws; stopTracking removes the pending post.
						MobiTripActivity.getPropertyHandler().postDelayed(this, mobiTripContex.getCompassFrequency());
					}
				}
			};
			MobiTripActivity.getPropertyHandler().postDelayed(monitoringThread, mobiTripContex.getCompassFrequency());
		}
	}
	
	  /**
	   * Builds the rotation matrix from the latest gravity and magnetic vectors; getRotationMatrix
	   * returns false when they cannot give one, and then nothing is added. orientation[0] is in
	   * radians, so the declination, given in degrees, is converted before adding.
	   */
	  private void computeOrientation() {
          if (SensorManager.getRotationMatrix(rotationMatrix,
                  null, lastMagFields, lastAccels)) {
              SensorManager.getOrientation(rotationMatrix, orientation);

              // orientation contains: azimuth, pitch and roll
              double azimuth = orientation[0];
              Location location = mobiTripContex.getLocation();
              if(location != null){
	              GeomagneticField gf = new GeomagneticField(
	              (float) location.getLatitude(),
	              (float) location.getLongitude(),
	              (float) location.getAltitude(),
	              System.currentTimeMillis());
	              azimuth = azimuth + gf.getDeclination() * Math.PI / 180;
              }
              magneticAzimuthList.add(azimuth);
          } 
      } 
	
	
	private class LocalSensorEventListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				lastAccels = (lastAccels != null) ? lastAccels : new float[3];
				System.arraycopy(event.values, 0, lastAccels, 0, 3);
				if(lastMagFields != null){
					computeOrientation();
				}
		       
		    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
		    	lastMagFields = (lastMagFields != null) ? lastMagFields : new float[3];
		    	System.arraycopy(event.values, 0, lastMagFields, 0, 3);
		    	if(lastAccels != null){
		    		computeOrientation();
		    	}
		    } else 
				
		    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// Orientation sensor values are already in degrees, so the declination is added in
				// degrees here and the sum converted to radians for the averaging tick.
				double azimuth = event.values[0];
				Location location = mobiTripContex.getLocation();
				if(location != null){
				    GeomagneticField gf = new GeomagneticField(
				    		(float) location.getLatitude(),
				            (float) location.getLongitude(),
				            (float) location.getAltitude(),
				            System.currentTimeMillis());
				    azimuth += gf.getDeclination();
				}
				orientationAzimuthList.add(MapUtils.degreesToRadians(azimuth));
			}
		}
	}

}
