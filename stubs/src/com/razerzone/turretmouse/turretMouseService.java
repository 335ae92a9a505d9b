// Stand-in for the Razer Turret Bluetooth mouse service: finds no mouse; a test may feed reports with feedReport.
package com.razerzone.turretmouse;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class turretMouseService extends Service {
    /** Gets each report: [0] button bits (1 left, 2 right, 4 middle, 8 back, 16 forward), [1] dx, [2] dy, [3] scroll. */
    public interface mouseReceiver {
        void onMouseAction(int[] mouseData);
    }

    public class LocalBinder extends Binder {
        public turretMouseService getService() {
            return turretMouseService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private mouseReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setMouseReceiver(mouseReceiver receiver) {
        this.receiver = receiver;
    }

    public void setDisplayResolution(int width, int height) {
    }

    public void setSensitivity(double x, double y) {
    }

    public void setCursorPosition(int x, int y) {
    }

    public void setPolling(boolean polling) {
    }

    /** No Bluetooth scan here: no mouse is ever found. */
    public void startScanForMouse() {
    }

    public void stopScanForMouse() {
    }

    /** For tests: hands a mouse report to the receiver as a connected mouse would. */
    public void feedReport(int[] report) {
        if (receiver != null) {
            receiver.onMouseAction(report);
        }
    }
}
