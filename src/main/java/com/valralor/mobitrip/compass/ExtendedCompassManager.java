/*
 * Turns accelerometer and magnetometer readings into a device rotation matrix and azimuth, and
 * drives a smoothed compass azimuth in MobiTripContext. startTracking registers the sensor
 * listener and builds a compensation matrix from a fixed axis rotation and the local magnetic
 * declination. It then schedules a runnable on the activity's property handler. Each sensor event
 * filters the new reading, rebuilds the rotation for the current screen rotation, applies the
 * compensation, stores the result in the context and records the latest azimuth. The runnable
 * reposts itself every compass-frequency milliseconds and moves the stored azimuth toward that
 * latest value, and GPS updates rebuild the declination part.
 */
package com.valralor.mobitrip.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.agumentyreality.LowPassFilter;
import com.valralor.mobitrip.agumentyreality.Matrix;
import com.valralor.mobitrip.agumentyreality.PitchAzimuthCalculator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExtendedCompassManager extends OrientationManager {
    
    /**
     * Lets one sensor event be processed at a time; an event that arrives while another is being
     * computed is dropped, not queued.
     */
    private static final AtomicBoolean computing = new AtomicBoolean(false);
    
    /**
     * Scratch buffers for the raw and the screen-remapped 3x3 rotation; they are static, so all
     * instances share them.
     */
    private static final float[] temp = new float[9];
    private static final float[] rotation = new float[9];
    private SensorManager sensorManager;
    /**
     * Latest filtered accelerometer and magnetometer vectors; both feed every rotation
     * computation, so an event of one type is combined with the last stored value of the other.
     */
    private static final float[] grav = new float[3];
    private static final float[] mag = new float[3];
    
    private static final Matrix worldCoord = new Matrix();
    private static final Matrix finalMagneticCoord = new Matrix();
    private static final Matrix axisRotation = new Matrix();
    /**
     * Rotation about the Y axis by minus the declination, combined with axisRotation; built in
     * startTracking and rebuilt on each GPS location update.
     */
    private static final Matrix deviceFlatPositionAndDeclinationCompensation = new Matrix();

    private final MobiTripContext mobiTripContext;
    
    private static GeomagneticField gmf =  null; 

    // smoothing matrice bufor
    private static float[] smooth = new float[3];
    
    /**
     * monitoringThreadWork lets the periodic runnable do work; started stops startTracking from
     * registering listeners twice.
     */
    private volatile boolean monitoringThreadWork = false;
    private volatile boolean started = false;
    
    private Context context;
    
    /**
     * Surface rotation constant read once in startTracking; it is not refreshed while tracking
     * runs.
     */
    private int displayOrientationAccordingToDeviceOrientation;

    ExtendedCompassManager(SensorManager parent, MobiTripContext mobiTripContex, Context context) {
        this.sensorManager = parent;
        this.mobiTripContext = mobiTripContex;
        this.context = context;
    }


    private static List<Sensor> sensors = null;
    private static Sensor sensorGrav = null;
    private static Sensor sensorMag = null;
    
    /**
     * Clears both flags first, so a run that still executes returns without touching the azimuth.
     */
    @Override
    public void stopTracking(){
        started = false;
        monitoringThreadWork = false;
        MobiTripActivity.getPropertyHandler().removeCallbacks(monitoringThread);
        sensorManager.unregisterListener(sensorEventListener);
        try{
            sensorManager.unregisterListener(sensorEventListener, sensorGrav);
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            sensorManager.unregisterListener(sensorEventListener, sensorMag);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Stays null until the first sensor event, and the runnable does nothing until it is set.
     */
    private volatile Float lastOrientationAzimuth = null;
    
    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent evt) {
            // compareAndSet makes a concurrent event skip all work instead of blocking.
            if(computing.compareAndSet(false, true)){
                // Only 3-component readings of the two registered sensor types update the stored
                // vectors; the rotation below is recomputed for any event that gets the flag.
                if((evt.values.length == grav.length) && (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)){
                    smooth = LowPassFilter.filter(0.5f, 1.0f, evt.values, grav);
                    grav[0] = smooth[0];
                    grav[1] = smooth[1];
                    grav[2] = smooth[2];
                    
                }else if ((evt.values.length == mag.length) && (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) {
                    smooth = LowPassFilter.filter(2.0f, 4.0f, evt.values, mag);
                    mag[0] = smooth[0];
                    mag[1] = smooth[1];
                    mag[2] = smooth[2];
                }
                // On failure, for example gravity too weak, getRotationMatrix leaves temp
                // unchanged, so the previous rotation is reused.
                SensorManager.getRotationMatrix(temp, null, grav, mag);
                
                // Remaps the axes so the azimuth follows the screen; for ROTATION_90 the device Y
                // axis becomes X and minus X becomes Y. With no match, rotation keeps its earlier
                // contents.
                if(displayOrientationAccordingToDeviceOrientation == Surface.ROTATION_0){
                    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotation);
                } else if(displayOrientationAccordingToDeviceOrientation == Surface.ROTATION_90){
                    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotation);
                } else if(displayOrientationAccordingToDeviceOrientation == Surface.ROTATION_180){
                    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rotation);
                } else if(displayOrientationAccordingToDeviceOrientation == Surface.ROTATION_270){
                    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rotation);
                }

                worldCoord.set(rotation[0], rotation[1], rotation[2], rotation[3], rotation[4], rotation[5], rotation[6], rotation[7], rotation[8]);
                
                // Compensation is applied first, then the world rotation, and the product is
                // inverted before it is stored.
                finalMagneticCoord.toIdentity();
                finalMagneticCoord.prod(deviceFlatPositionAndDeclinationCompensation);
                finalMagneticCoord.prod(worldCoord);
                finalMagneticCoord.invert();
                
                // The shared static matrix object is handed over, and the next event changes it
                // again.
                mobiTripContext.setRotationMatrix(finalMagneticCoord);
                
                PitchAzimuthCalculator.calcPitchBearing(finalMagneticCoord, mobiTripContext.getWorkMode());
                lastOrientationAzimuth = PitchAzimuthCalculator.getAzimuth();
                
                // In AR mode the azimuth is set directly on each event; in other modes only the
                // runnable updates it, with smoothing.
                if(mobiTripContext.getWorkMode() == WorkMode.AR){
                    mobiTripContext.setCompassAzimuth(lastOrientationAzimuth);
                }
                MTLog.d(MTLog.DEBUG_LEVEL_3, AppUtils.getTag(SensorEventListener.class), "Azimuth:" + PitchAzimuthCalculator.getAzimuth());

                computing.set(false);
            }
       }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // A null sensor throws rather than being ignored.
            if(sensor == null){
                throw new NullPointerException();
            }
            // Only an unreliable magnetometer is logged; other accuracy changes are ignored.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                MTLog.e(AppUtils.getTag(this), "Compass data unreliable");
            }
        }

    };
    
    private Runnable monitoringThread = new Runnable() {
        
        @Override
        public void run(){
            try{
                // Returning here still reaches the finally block, so the runnable keeps
                // rescheduling itself.
                if(!monitoringThreadWork || lastOrientationAzimuth == null){
                    return;
                }
                float ca = mobiTripContext.getCompassAzimuth();
                float cs = mobiTripContext.getCompassSensitive();
                
                // The difference is wrapped to the short way round: latest 10 and stored 350 give
                // -340, then 20; with fluency 4 the stored value becomes 355.
                float azimuthDiff = lastOrientationAzimuth - ca; 
                // The sensitivity is compared with the unwrapped difference.
                if(Math.abs(azimuthDiff) >= cs){
                    if(azimuthDiff > 180){
                        azimuthDiff -= 360;
                    } else if(azimuthDiff <-180){
                        azimuthDiff += 360;
                    }
                    ca += azimuthDiff/mobiTripContext.getCompassFluency();
                    // Keeps the result in 0 to 360; for example 365 becomes 5.
                    if(ca < 0){
                        ca += 360f;
                    }
                    if(ca > 360){
                        ca -= 360f;
                    }
                    // Times only setCompassAzimuth; if it takes longer than one period,
                    // SLOW_DOWN_DETECTED is fired.
                    long t = System.currentTimeMillis();
                    MTLog.d(MTLog.DEBUG_LEVEL_3, AppUtils.getTag(SensorEventListener.class), "Conf azimuth:" + ca);
                    mobiTripContext.setCompassAzimuth(ca);
                    t = System.currentTimeMillis() - t;
                    if(t > mobiTripContext.getCompassFrequency()){
                        //we can not keep up with frequency. Slow it down
                        mobiTripContext.fireAction(MobiTripContext.SLOW_DOWN_DETECTED);
                    }
                } else if(mobiTripContext.getWorkMode() == WorkMode.AR){
                    mobiTripContext.setCompassAzimuth(lastOrientationAzimuth);
                }
            }finally{
                
                // Reschedules after every run, including early returns and exceptions.
                MobiTripActivity.getPropertyHandler().postDelayed(this, mobiTripContext.getCompassFrequency());
            }
        }
    };
    
    @Override
    public void startTracking(){
        if(!started){
            this.started = true;
            this.monitoringThreadWork = true;

            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // getOrientation returns a Surface.ROTATION_* value, which the listener matches.
            displayOrientationAccordingToDeviceOrientation = display.getOrientation();
                  
            // A -90 degree rotation about X: cos is 0 and sin is -1, giving rows (1,0,0), (0,0,1),
            // (0,-1,0).
            double sega = Math.toRadians(-90);
            axisRotation.set(1, 0, 0, 0, (float)Math.cos(sega), (float)-Math.sin(sega), 0, (float)Math.sin(sega), (float)Math.cos(sega));            

            try {
                // The first sensor listed for each type is used; if the list is empty, the field
                // keeps its earlier value.
                sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if (sensors.size() > 0) {
                    sensorGrav = sensors.get(0);
                }
                sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensors.size() > 0) {
                    sensorMag = sensors.get(0);
                }
                sensorManager.registerListener(sensorEventListener, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(sensorEventListener, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
                try{
                    // Declination comes from the current location or, without one, from the fixed
                    // fallback position; failure here is logged and leaves the compensation matrix
                    // as it was.
                    Location l = this.mobiTripContext.getLocation();
                    if(l != null){
                        gmf = new GeomagneticField((float)l.getLatitude(), (float)l.getLongitude(), (float)l.getAltitude(), System.currentTimeMillis());
                    } else {
                        gmf = new GeomagneticField((float)MobiTripContext.FIXED_POSITION_ALTITIUDE[0], (float)MobiTripContext.FIXED_POSITION_ALTITIUDE[1], (float)MobiTripContext.FIXED_POSITION_ALTITIUDE[2], System.currentTimeMillis());
                    }
                    // Declination is in degrees east and is negated; 5 degrees gives a -5 degree
                    // rotation about Y.
                    sega = Math.toRadians(-gmf.getDeclination());
                    deviceFlatPositionAndDeclinationCompensation.toIdentity();
                    deviceFlatPositionAndDeclinationCompensation.set((float)Math.cos(sega), 0, (float)Math.sin(sega), 0, 1, 0, (float)-Math.sin(sega), 0, (float)Math.cos(sega));
                    deviceFlatPositionAndDeclinationCompensation.prod(axisRotation);
                }catch(Exception e){
                    e.printStackTrace();
                }
                
                
            } catch (Exception e) {
                // If setup throws, both listeners are unregistered, but the runnable below is
                // still scheduled.
                try {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(sensorEventListener, sensorGrav);
                        sensorManager.unregisterListener(sensorEventListener, sensorMag);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The first run comes after one compass-frequency period.
            MobiTripActivity.getPropertyHandler().postDelayed(monitoringThread, mobiTripContext.getCompassFrequency());
        }
    }

    @Override
    public void onPropertyUpdate(int property) {
        // Only the GPS location property triggers work, and only when a location is present.
        if(MobiTripContext.GPS_LOCATION.equals(property)){
            if(mobiTripContext.getLocation() != null){
                gmf = new GeomagneticField((float)mobiTripContext.getLocation().getLatitude(),
                                            (float)mobiTripContext.getLocation().getLongitude(), 
                                            (float)mobiTripContext.getLocation().getAltitude(), 
                                            System.currentTimeMillis());
                double sega = Math.toRadians(-gmf.getDeclination());
                // This update of the compensation matrix is synchronized on the matrix.
                synchronized (deviceFlatPositionAndDeclinationCompensation) {
                    deviceFlatPositionAndDeclinationCompensation.toIdentity();
                    deviceFlatPositionAndDeclinationCompensation.set((float)Math.cos(sega), 0, (float)Math.sin(sega), 0, 1, 0, (float)-Math.sin(sega), 0, (float)Math.cos(sega));
                    deviceFlatPositionAndDeclinationCompensation.prod(axisRotation);
                }
            }
        }
        
    }

}
