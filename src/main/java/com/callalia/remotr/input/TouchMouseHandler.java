/*
 * Forwards mouse input to the remote connection. Pointer positions are converted to a 0 to 1000
 * scale relative to the displayed content image and sent only when they change; wheel movement and
 * buttons become event packets, with button transitions found by comparing the event's button
 * state to the remembered state. Both callbacks ignore events not from a mouse tool or mouse
 * source and return true only when they sent something.
 */
package com.callalia.remotr.input;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.customviews.ContentImageView;
import com.callalia.remotr.stream.ConnectionThread;

public final class TouchMouseHandler extends InputHandler {

    /**
     * Must be set before any mouse event, since sendMove reads its translation, scaled size and
     * zoom.
     */
    public ContentImageView contentImage;
    /**
     * Last coordinates sent; starting at 0 means a first position of (0, 0) is not sent.
     */
    private int lastX = 0, lastY = 0;
    /**
     * Remembered button state, so a held button yields one down and one up packet rather than one
     * per event.
     */
    private boolean leftButtonDown = false, rightButtonDown = false, middleButtonDown = false;

    public TouchMouseHandler(Context context, ConnectionThread connection) {
        super(context, connection);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        if (this.connection == null) {
            return false;
        }

        int action = MotionEventCompat.getActionMasked(event);
        int index = MotionEventCompat.getActionIndex(event);
        int btn = event.getButtonState();

        // The source must equal SOURCE_MOUSE exactly; a source with extra flags passes only
        // through the tool-type check.
        if (event.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE || MotionEventCompat.getSource(event) == InputDevice.SOURCE_MOUSE) {

            boolean finishedHandling = false;

            // Every mouse event first reports the pointer position, so the remote cursor is in
            // place before any button packet.
            if (sendMove(event)) {
                finishedHandling = true;
            }

            if (action == MotionEvent.ACTION_SCROLL) {
                // Positive vertical scroll is sent as wheel forward, negative as backward; zero
                // sends nothing but still counts as handled.
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL, index) > 0) {
                    this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_FORWARD));
                } else if (event.getAxisValue(MotionEvent.AXIS_VSCROLL, index) < 0) {
                    this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_WHEEL_BACKWARD));
                }
                finishedHandling = true;
            }

            // check for left mouse
            if (!this.leftButtonDown && ((btn & MotionEvent.BUTTON_PRIMARY) != 0)) {
                this.leftButtonDown = true;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN));
                finishedHandling = true;
            }
            if (this.leftButtonDown && ((btn & MotionEvent.BUTTON_PRIMARY) == 0)) {
                this.leftButtonDown = false;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP));
                finishedHandling = true;
            }

            // check for right mouse
            if (!this.rightButtonDown && ((btn & MotionEvent.BUTTON_SECONDARY) != 0)) {
                this.rightButtonDown = true;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN));
                finishedHandling = true;
            }
            if (this.rightButtonDown && ((btn & MotionEvent.BUTTON_SECONDARY) == 0)) {
                this.rightButtonDown = false;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP));
                finishedHandling = true;
            }

            // check for middle mouse
            if (!this.middleButtonDown && ((btn & MotionEvent.BUTTON_TERTIARY) != 0)) {
                this.middleButtonDown = true;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_DOWN));
                finishedHandling = true;
            }
            if (this.middleButtonDown && ((btn & MotionEvent.BUTTON_TERTIARY) == 0)) {
                this.middleButtonDown = false;
                this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MIDDLE_UP));
                finishedHandling = true;
            }

            return finishedHandling;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touch events only move the pointer; buttons are handled in onGenericMotionEvent.
        return this.connection != null && (event.getToolType(MotionEventCompat.getActionIndex(event)) == MotionEvent.TOOL_TYPE_MOUSE || MotionEventCompat.getSource(event) == InputDevice.SOURCE_MOUSE) && sendMove(event);
    }

    private boolean sendMove(MotionEvent ev) {
        // Example: x 350 with translate-left 50 and scaled width 600 gives 300 / 600 * 1000 = 500;
        // at zoom 2 that becomes 250.
        double newX = ev.getX() - this.contentImage.getTranslateLeft(),
                newY = ev.getY() - this.contentImage.getTranslateTop();
        double translatedX = newX / this.contentImage.getScaledWidth() * 1000, translatedY = newY / this.contentImage.getScaledHeight() * 1000;
        int finalX = (int) Math.round(translatedX / this.contentImage.getZoom()),
                finalY = (int) Math.round(translatedY / this.contentImage.getZoom());

        boolean finishedHandling = false;
        if ((finalX - this.lastX) != 0 || (finalY - this.lastY) != 0) {
            this.connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MOVE, finalX, finalY));
            this.lastX = finalX;
            this.lastY = finalY;
            finishedHandling = true;
        }

        return finishedHandling;
    }

}
