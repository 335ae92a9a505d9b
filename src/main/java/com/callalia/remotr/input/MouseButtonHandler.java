/*
 * Translates mouse key codes into event packets sent over the connection. Buttons -1 to -3 send
 * one down packet on ACTION_DOWN and one up packet on ACTION_UP, and no button state is kept.
 * Wheel codes -20 and -21 send a packet at once, then keep repeating it from a Timer until the
 * matching ACTION_UP cancels that timer.
 */
package com.callalia.remotr.input;

import android.view.MotionEvent;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.stream.ConnectionThread;

import java.util.Timer;
import java.util.TimerTask;

public final class MouseButtonHandler {

    final ConnectionThread eventSender;
    /**
     * Each wheel direction has its own timer, so both can repeat at the same time. Each field is
     * null while its direction is not held.
     */
    private Timer wheelBackwardTimer;
    private Timer wheelForwardTimer;

    public MouseButtonHandler(ConnectionThread eventSender) {
        this.eventSender =  eventSender;
    }

    // Codes: -1 left, -2 right, -3 middle, -20 wheel forward, -21 wheel backward
    public boolean handleMouseButton(int button, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (button == -1) {
                // Button packets carry no state here, so pressing twice sends two down packets.
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN_RELATIVE));
                return true;
            }
            if (button == -2) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN_RELATIVE));
                return true;
            }

            if (button == -3) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_DOWN_RELATIVE));
                return true;
            }
            if (button == -20) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_FORWARD));
                // Repeat the wheel event every 200 ms until released. A repeated down replaces the
                // running repeat.
                if (wheelForwardTimer != null) {
                    wheelForwardTimer.cancel();
                }
                wheelForwardTimer = new Timer();
                // Runs at a fixed rate with a 200 ms delay and a 200 ms period. For example,
                // holding for one second gives the immediate packet plus repeats near 200, 400,
                // 600, 800 and possibly 1000 ms. run executes on the timer's own background
                // thread, so sendIfAuthenticated is called from there as well.
                wheelForwardTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_FORWARD));
                    }
                }, 200, 200);
                return true;
            }
            if (button == -21) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_BACKWARD));
                if (wheelBackwardTimer != null) {
                    wheelBackwardTimer.cancel();
                }
                wheelBackwardTimer = new Timer();
                wheelBackwardTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_BACKWARD));
                    }
                }, 200, 200);
                return true;
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (button == -1) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
                return true;
            }
            if (button == -2) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
                return true;
            }
            if (button == -3) {
                eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_UP_RELATIVE));
                return true;
            }
            // Release sends no wheel packet; it only stops the repeats. Because the field is set
            // to null, a later UP with no DOWN before it skips the cancel and still returns true.
            if (button == -20) {
                if (wheelForwardTimer != null) {
                    wheelForwardTimer.cancel();
                    wheelForwardTimer = null;
                }
                return true;
            }
            if (button == -21) {
                if (wheelBackwardTimer != null) {
                    wheelBackwardTimer.cancel();
                    wheelBackwardTimer = null;
                }
                return true;
            }
        }
        // Returns false for codes this handler does not know, such as the gamepad codes -4 to -19,
        // and for actions other than DOWN and UP.
        return false;
    }
}
