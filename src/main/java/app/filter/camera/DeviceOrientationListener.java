/*
 * Records the latest orientation from the device sensors so it can be read on demand. It starts
 * disabled and listens only between startListening and stopListening.
 */
package app.filter.camera;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.weltetec.xt.App;

public class DeviceOrientationListener extends OrientationEventListener {

    public int orientation;

    public DeviceOrientationListener() {
        super(App.appContext, SensorManager.SENSOR_DELAY_NORMAL);
        disable();
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
    }

    public void startListening() {
        // Does nothing when the device cannot report orientation, and the stored value stays
        // unchanged.
        if (!canDetectOrientation()) return;
        enable();
    }

    public void stopListening() {
        disable();
    }
}
