/*
 * Connects a Bluetooth mouse through a bound mouse service and forwards its reports to the remote
 * side as relative mouse packets. bindMouseService checks the API level, location permission and
 * adapter, then binds. onServiceConnected configures the service with the content image's size and
 * starts a scan, which onMouseAction stops on the first report. Each report's movement is summed
 * and sent at most once per 5 ms; button bits are compared with stored flags, so only changes send
 * down or up packets; and the sign of the wheel value picks a wheel packet. unbindMouseService
 * releases the binding.
 */
package com.callalia.remotr.input;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.razerzone.turretmouse.turretMouseService;
import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.customviews.ContentImageView;
import com.callalia.remotr.stream.ConnectionThread;

public final class TurretMouseHandler extends InputHandler {
    public ContentImageView contentImage;
    public InputMode inputMode;
    /**
     * True from the scan's start until the first mouse report stops it.
     */
    boolean scanning;
    /**
     * Time in ms of the last move sent. Because it starts at 0, the first report with movement is
     * sent at once.
     */
    long lastSendTime;
    /**
     * Movement summed across reports since the last move packet.
     */
    int accumulatedDx;
    int accumulatedDy;
    turretMouseService mouseService;
    /**
     * Set once the service connects.
     */
    boolean connected = false;
    /**
     * Set while bindService holds the connection, connected or not yet. Unbinding is done only
     * while it is true, since unbinding a connection that is not bound throws.
     */
    boolean bound = false;

    /**
     * Last button states passed on; a packet goes out only when a report's bit differs from its
     * flag.
     */
    boolean leftButtonDown = false;
    boolean rightButtonDown = false;
    boolean middleButtonDown = false;

    /**
     * Same edge flags for the back and forward bits, which are sent as key events.
     */
    boolean backKeyDown = false;
    boolean forwardKeyDown = false;

    public TurretMouseHandler(Context context, ConnectionThread connection) {
        super(context, connection);
    }

    public void bindMouseService() {
        // Below Lollipop, or without the location permission or a Bluetooth adapter, the method
        // returns without binding and reports nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Bluetooth must be enabled
                // If the adapter is null, then Bluetooth is not supported
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null) {
                    boolean turningOn = false;
                    if (!bluetoothAdapter.isEnabled()) {
                        // enable() returns before the adapter is on; the service is bound all the
                        // same once the adapter has started turning on.
                        turningOn = bluetoothAdapter.enable();
                    }
                    // Binds only if the adapter is on or enable() accepted the request. bound
                    // takes bindService's result, so a failed bind is never unbound later.
                    if (turningOn || bluetoothAdapter.isEnabled()) {
                        Intent i = new Intent(context, turretMouseService.class);
                        bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }
    }

    public void unbindMouseService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // connected is cleared here as well, because an explicit unbind does not trigger
            // onServiceDisconnected.
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
                connected = false;
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The binder is the service's local binder, so the service object is used directly
                // in this process.
                turretMouseService.LocalBinder binder = (turretMouseService.LocalBinder)service;
                mouseService = binder.getService();
                mouseService.setMouseReceiver(mMouseReceiver);
                // contentImage must be set before the service connects, as its size is read here.
                // The cursor starts at 0,0 with sensitivity 1.0 on both axes.
                mouseService.setDisplayResolution(contentImage.getWidth(), contentImage.getHeight());
                mouseService.setSensitivity(1.0, 1.0);
                mouseService.setCursorPosition(0, 0);
                mouseService.setPolling(false);

                // finally we're connected
                connected = true;

                // scan for and connect to a mouse
                scanning = true;
                mouseService.startScanForMouse();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only connected is cleared; bound stays set, so unbindMouseService still unbinds.
            connected = false;
        }
    };

    /**
     * Declares no members; inputMode is only stored.
     */
    public interface InputMode {
    }

    final turretMouseService.mouseReceiver mMouseReceiver = new turretMouseService.mouseReceiver() {
        @Override
        public void onMouseAction(int[] mouseData) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The first report ends the scan started in onServiceConnected.
                if(scanning)
                {
                    mouseService.stopScanForMouse();
                    scanning = false;
                }

                // mouseData[0] holds the current button state as bits, starting at the LSB:
                // Left Click, Right Click, Middle Click, Backward Button, Forward Button
                // then the mouse movement rx, ry
                // and also the mouse scroll

                long sendTime = System.currentTimeMillis();

                // only send move if it is more than 5 ms since last send
                // and if either x, or y movement is non-zero
                // otherwise accumulate
                if ( (mouseData[1] != 0) || (mouseData[2] != 0) ) {
                    accumulatedDx = accumulatedDx + mouseData[1];
                    accumulatedDy = accumulatedDy + mouseData[2];
                }


                // For example, after a send at 100 ms, 3 px arriving at 104 ms is held. Another 2
                // px at 107 ms makes 5 px, and since 107 - 100 > 5 it is sent and the sums reset.
                // Held movement waits for a later report, since no timer sends it.
                if ((sendTime - lastSendTime) > 5) {
                    if ((accumulatedDx != 0) || (accumulatedDy != 0)) {
                        // send move command with accumulatedDx and accumulatedDy here

                        connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MOVE_RELATIVE, accumulatedDx, accumulatedDy));

                        lastSendTime = sendTime;
                        accumulatedDx = 0;
                        accumulatedDy = 0;
                    }
                }

                // Each button is edge-triggered. A set bit with the flag clear sends a down, a
                // clear bit with the flag set sends an up, and reports repeating the same state
                // send nothing.
                if (!leftButtonDown) {
                    if ((mouseData[0] & 1) != 0) {
                        leftButtonDown = true;

                        // process left clicking
                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN_RELATIVE));
                    }
                }
                else {
                    if ((mouseData[0] & 1) == 0) {
                        leftButtonDown = false;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
                    }
                }
                if (!rightButtonDown) {
                    if ((mouseData[0] & 2) != 0) {
                        rightButtonDown = true;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN_RELATIVE));
                    }
                }
                else {
                    if ((mouseData[0] & 2) == 0) {
                        rightButtonDown = false;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
                    }
                }

                if (!middleButtonDown) {
                    if ((mouseData[0] & 4) != 0) {
                        middleButtonDown = true;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_DOWN_RELATIVE));
                    }
                }
                else {
                    if ((mouseData[0] & 4) == 0) {
                        middleButtonDown = false;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_UP_RELATIVE));
                    }
                }

                // Bits 16 and 8 are sent as key down and key up events with the codes shown, not
                // as mouse buttons. The bit 16 key is handled before the bit 8 key.
                if (!forwardKeyDown) {
                    if ((mouseData[0] & 16) != 0) {
                        forwardKeyDown = true;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_KEY_DOWN, 57449, 0));
                    }
                }
                else {
                    if ((mouseData[0] & 16) == 0) {
                        forwardKeyDown = false;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_KEY_UP, 57449, 0));
                    }
                }

                if (!backKeyDown) {
                    if ((mouseData[0] & 8) != 0) {
                        backKeyDown = true;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_KEY_DOWN, 57450, 0));
                    }
                }
                else {
                    if ((mouseData[0] & 8) == 0) {
                        backKeyDown = false;

                        connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_KEY_UP, 57450, 0));
                    }
                }

                // Only the sign of the wheel value is used: each report sends at most one wheel
                // packet whatever its size, so 3 and 1 both send one forward step, and 0 sends
                // none.
                if (mouseData[3] > 0) {
                    connection.sendIfAuthenticated(PacketFactory
                            .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_FORWARD));
                } else if (mouseData[3] < 0) {
                    connection.sendIfAuthenticated(PacketFactory
                            .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_BACKWARD));
                }
            }
        }
    };

}
