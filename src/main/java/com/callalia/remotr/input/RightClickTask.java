/*
 * Sends one right click over the gesture handler's connection, following the same steps as the
 * left click. In absolute mode that is a move to the given point, a press, a 20 ms pause and a
 * release. In relative mode it is only a relative press and release. A null connection sends
 * nothing, and the mode is checked separately for the press and the release.
 */
package com.callalia.remotr.input;

import com.callalia.remotr.PacketFactory;

final class RightClickTask implements Runnable {
    final TouchpadGestureHandler gestureHandler;
    /**
     * Coordinates on the handler's scale, where the content image's scaled size spans 1000. They
     * are divided by the zoom only in absolute mode.
     */
    final double normalizedX;
    final double normalizedY;

    RightClickTask(TouchpadGestureHandler gestureHandler, double x, double y) {
        this.gestureHandler = gestureHandler;
        this.normalizedX = x;
        this.normalizedY = y;
    }

    @Override
    public void run() {
        if (gestureHandler.connection != null) {
            if (!TouchpadGestureHandler.getRelativeMode()) {
                gestureHandler.connection.sendIfAuthenticated(PacketFactory
                        .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MOVE,
                                (int) Math.round(normalizedX / gestureHandler.contentImage.getZoom()),
                                (int) Math.round(normalizedY / gestureHandler.contentImage.getZoom())));
                gestureHandler.connection.sendIfAuthenticated(PacketFactory
                        .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN));
            } else {
                gestureHandler.connection.sendIfAuthenticated(PacketFactory
                        .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN_RELATIVE));
            }
            try {
                // Holds the calling thread for 20 ms between press and release. An interrupt
                // prints its trace and the release still follows.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!TouchpadGestureHandler.getRelativeMode()) {
                gestureHandler.connection.sendIfAuthenticated(PacketFactory
                        .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP));
            } else {
                gestureHandler.connection.sendIfAuthenticated(PacketFactory
                        .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
            }
        }
    }
}
