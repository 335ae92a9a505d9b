/*
 * Turns finger gestures on a touchpad view into mouse packets for the remote side, and into pan
 * and zoom of the local content image. onTouchEvent scales pointer 0's position by the content
 * image's size and then branches on the action. One finger moves the cursor, absolutely or with
 * velocity-scaled relative steps. With a connection, a short still tap becomes a left press that a
 * posted task releases 150 ms later, unless a second down within that time turns it into a drag; a
 * still hold longer than 250 and shorter than 1500 ms becomes a right click. Two fingers pan and
 * pinch-zoom the image, and one indicator view per finger is kept in indicatorLayer, which, like
 * contentImage, must be assigned before the first touch event.
 */
package com.callalia.remotr.input;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.customviews.ContentImageView;
import com.callalia.remotr.customviews.ControlButtonView;
import com.callalia.remotr.stream.ConnectionThread;

public final class TouchpadGestureHandler extends InputHandler {
    // Tracks the last position of the second touch pointer.
    private final PointF lastSecondPointer;
    // Center point between the two touch pointers
    private final PointF pinchCenter;
    private final int TAP_TIMEOUT = 250;
    /**
     * Window in ms after a tap's release in which a new down counts as the second tap. It is also
     * the delay before leftUpTask releases the tap's press.
     */
    private final int DOUBLE_TAP_TIMEOUT = 150;
    /**
     * Squared slops, so that distances can be compared with squared differences without taking a
     * square root.
     */
    private final int touchSlopSquared;
    private final int doubleTapSlopSquared;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread, which must
     * have one.
     */
    private final Handler handler;
    private final Runnable leftUpTask;
    /**
     * Releases shorter than this many ms after their down are taps. It is also the window after a
     * second down in which that down's release adds a full click.
     */
    private final int clickTimeout = 250;
    public FrameLayout indicatorLayer;
    private double lastDeltaX = 0;
    private double lastDeltaY = 0;
    /**
     * Still holds longer than clickTimeout and shorter than this are sent as a right click; longer
     * holds send nothing.
     */
    private final int longPressTimeout = 1500;
    public ContentImageView contentImage;
    /**
     * Gain on pointer speed in relative mode. With the default 1, a speed of 0.5 px/ms scales each
     * step by 1.5.
     */
    public float accelerationFactor = 1f;
    /**
     * Whether a left button press has been sent to the remote side and not yet released.
     */
    private boolean dragging = false;
    private double lastPinchDistance = 0;
    private float lastDownX = 0;
    private float lastDownY = 0;
    private long downTime = 0;
    /**
     * Event time of the last tap's release. The next ACTION_DOWN compares against it to detect a
     * second tap.
     */
    private long lastTapTime = 0;
    /**
     * Event time of the down that turned a tap into a drag. A still release within clickTimeout of
     * it adds a full left click.
     */
    private long doubleTapTime = 0;
    private VelocityTracker velocityTracker = null;
    /**
     * True from a tap's left press until leftUpTask runs or a second down arrives. While it is
     * true, sendLeftUp sends nothing, so only the posted task releases that press.
     */
    private boolean longPressPending;

    /**
     * Static, so one mode is shared by every handler instance and by both click tasks. It starts
     * in relative mode.
     */
    private static boolean relativeMode = true;

    public static void setRelativeMode(boolean relativeModeEnabled) {
        relativeMode = relativeModeEnabled;
    }

    public static boolean getRelativeMode() {
        return relativeMode;
    }

    public TouchpadGestureHandler(Context context, ConnectionThread connection) {
        super(context, connection);

        handler = new Handler();
        longPressPending = false;
        // Releases the press that a single tap left down, once DOUBLE_TAP_TIMEOUT has passed with
        // no second down. It uses whichever mode is current when it runs.
        leftUpTask = new Runnable() {
            @Override
            public void run() {
                if (TouchpadGestureHandler.this.connection != null) {
                    if (!getRelativeMode()) {
                        TouchpadGestureHandler.this.connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP));
                    } else {
                        TouchpadGestureHandler.this.connection.sendIfAuthenticated(PacketFactory
                                .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
                    }
                    dragging = false;
                    longPressPending = false;
                }
            }
        };
        lastSecondPointer = new PointF();
        pinchCenter = new PointF();
        // Scaled values from ViewConfiguration are in pixels for this device's density.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        touchSlopSquared = touchSlop * touchSlop;
        doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mouse input is not handled as touchpad gestures
        if (3 == event.getToolType(0) || MotionEventCompat.getSource(event) == InputDevice.SOURCE_MOUSE) {
            return false;
        }

        // One tracker serves a whole gesture: it is obtained on the first event and recycled on
        // ACTION_UP.
        if (velocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
            velocityTracker = VelocityTracker.obtain();
        }

        // get pointer index from the event object
        int actionMasked = MotionEventCompat.getActionMasked(event);

        int pointerIndex = MotionEventCompat.getActionIndex(event);

        // Pointer 0's position. Every cursor calculation below uses only this pointer.
        float x = event.getX();
        float y = event.getY();

        // Removes the image's translation, then scales so the scaled width and height each map to
        // 1000. For example, x 300 with translate 100 and scaled width 800 gives 200, and then
        // 250.
        double translatedX = x - contentImage.getTranslateLeft();
        double translatedY = y - contentImage.getTranslateTop();

        double adjustedX = translatedX / contentImage.getScaledWidth() * 1000;
        double adjustedY = translatedY / contentImage.getScaledHeight() * 1000;

        // Squared distance from lastDownX and lastDownY. On ACTION_DOWN these still hold the
        // previous release, which gives the double-tap distance. On ACTION_UP they hold this
        // gesture's down, which gives the tap slop distance.
        float differenceSquared = (((lastDownX - event.getX()) * (lastDownX - event.getX())) +
                                          ((lastDownY - event.getY()) * (lastDownY - event.getY())));
        int numPointers = MotionEventCompat.getPointerCount(event);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker.addMovement(event);

                // Every down adds one indicator view, but it is shown and placed only when the
                // pointer index falls within the child count.
                ControlButtonView pointerIndicator = new ControlButtonView(context);
                indicatorLayer.addView(pointerIndicator);
                if (pointerIndex < indicatorLayer.getChildCount()) {
                    positionIndicator(event, pointerIndex);
                    indicatorLayer.getChildAt(pointerIndex).setVisibility(View.VISIBLE);
                }

                // A down within DOUBLE_TAP_TIMEOUT of the last tap and within the double-tap slop
                // keeps the tap's press held: its pending release is cancelled and the gesture
                // becomes a drag. For example, a tap released at 1000 ms and a down at 1100 ms, 10
                // px away with a 16 px slop, starts a drag.
                if (event.getEventTime() - lastTapTime < DOUBLE_TAP_TIMEOUT &&
                        differenceSquared < doubleTapSlopSquared) {
                    dragging = true;
                    longPressPending = false;
                    handler.removeCallbacks(leftUpTask);
                    doubleTapTime = event.getEventTime();
                }
                // Start time used on release to tell a tap from a long press.
                downTime = event.getEventTime();

                lastDownX = event.getX();
                lastDownY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            /* Pinch gesture started (or another finger was added) */

                ControlButtonView pointerIndicator1 = new ControlButtonView(context);
                indicatorLayer.addView(pointerIndicator1);
                if (pointerIndex < indicatorLayer.getChildCount()) {
                    indicatorLayer.getChildAt(pointerIndex).setVisibility(View.VISIBLE);
                    positionIndicator(event, pointerIndex);

                    // Only the second finger starts a pinch. A held drag is released first, then
                    // that finger's position and the finger distance become the base for the pan
                    // and zoom steps.
                    if (pointerIndex == 1) {
                        // If already dragging, stop
                        if (dragging) {
                            sendLeftUp();
                        }
                        lastSecondPointer.set(event.getX(1), event.getY(1));
                        lastPinchDistance = pointerDistance(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Continue drag and handle pinch

                for (int s = 0; s < numPointers && s < indicatorLayer.getChildCount(); s++) {
                    positionIndicator(event, s);
                }

                // Two fingers only pan and zoom the local image and send nothing. One finger, or
                // three or more, falls to the cursor branch below.
                if (numPointers == 2) {
                    // Guards the division below: a base of 0 is replaced by 1.
                    if (lastPinchDistance == 0) {
                        lastPinchDistance = 1;
                    }
                    double distance = pointerDistance(event);
                    // Ratio of this step's finger distance to the previous one, so the zoom
                    // compounds step by step. For example, 200 px after 180 px gives about 1.11.
                    double ratio = distance / lastPinchDistance;
                    lastPinchDistance = pointerDistance(event);
                    pinchCenter.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);

                    // Do a pan with second pointer, limited to the allowed offset
                    float panX = event.getX(1) - lastSecondPointer.x;
                    float panY = event.getY(1) - lastSecondPointer.y;
                    // A positive pan is allowed only while left is below maxOffsetX, and is cut so
                    // that left plus the pan reaches at most maxOffsetX. For example, left 10, max
                    // 30 and pan 25 give 20. A negative pan is limited the same way against right,
                    // and any other pan becomes 0.
                    if (panX > 0 && contentImage.left < contentImage.maxOffsetX) {
                        if (contentImage.left + panX >= contentImage.maxOffsetX) {
                            panX = contentImage.maxOffsetX - contentImage.left;
                        }
                    } else if (panX < 0 && contentImage.right < contentImage.maxOffsetX) {
                        if (contentImage.right - panX >= contentImage.maxOffsetX) {
                            panX = -(contentImage.maxOffsetX - contentImage.right);
                        }
                    } else {
                        panX = 0;
                    }
                    if (panY > 0 && contentImage.top < contentImage.maxOffsetY) {
                        if (contentImage.top + panY >= contentImage.maxOffsetY) {
                            panY = contentImage.maxOffsetY - contentImage.top;
                        }
                    } else if (panY < 0 && contentImage.bottom < contentImage.maxOffsetY) {
                        if (contentImage.bottom - panY >= contentImage.maxOffsetY) {
                            panY = -(contentImage.maxOffsetY - contentImage.bottom);
                        }
                    } else {
                        panY = 0;
                    }
                    // Offset, matrix and bounds are updated together, so the zoom checks below see
                    // the panned image.
                    if (panX != 0 || panY != 0) {
                        contentImage.offset.x += panX;
                        contentImage.offset.y += panY;
                        contentImage.transformMatrix.postTranslate(panX, panY);
                        contentImage.updateBounds();
                        contentImage.setTransform(contentImage.transformMatrix);
                        contentImage.invalidate();
                    }

                    // Then do a zoom, kept between 1x and 5x
                    float scaleRatio = (float) ratio;
                    // A step whose result falls outside 1x to 5x is dropped whole, not clamped.
                    // For example, zoom 4.8 times 1.1 gives 5.28, so the zoom stays 4.8.
                    double newScale = contentImage.zoom * scaleRatio;
                    boolean transformChanged = false;
                    if (newScale >= 1.0 && newScale <= 5.0) {
                        contentImage.zoom = newScale;
                        // Scales about the midpoint between the two fingers, so that point stays
                        // fixed on screen.
                        contentImage.transformMatrix.postScale(scaleRatio, scaleRatio, pinchCenter.x, pinchCenter.y);
                        contentImage.updateBounds();
                        transformChanged = true;
                    }
                    // Pull the content back when the zoom moved it past the allowed offset
                    float correctionX = 0;
                    float correctionY = 0;
                    // If both left and right exceed maxOffsetX, the right-hand correction wins
                    // because it is assigned last. The same holds for top and bottom.
                    if (contentImage.left > contentImage.maxOffsetX) {
                        correctionX = contentImage.maxOffsetX - contentImage.left;
                    }
                    if (contentImage.right > contentImage.maxOffsetX) {
                        correctionX = -(contentImage.maxOffsetX - contentImage.right);
                    }
                    if (contentImage.top > contentImage.maxOffsetY) {
                        correctionY = contentImage.maxOffsetY - contentImage.top;
                    }
                    if (contentImage.bottom > contentImage.maxOffsetY) {
                        correctionY = -(contentImage.maxOffsetY - contentImage.bottom);
                    }
                    if (correctionX != 0 || correctionY != 0) {
                        contentImage.offset.x += correctionX;
                        contentImage.offset.y += correctionY;
                        contentImage.transformMatrix.postTranslate(correctionX, correctionY);
                        contentImage.updateBounds();
                        transformChanged = true;
                    }
                    // setTransform and invalidate run once, after both zoom and correction, and
                    // only if either changed the matrix.
                    if (transformChanged) {
                        contentImage.setTransform(contentImage.transformMatrix);
                        contentImage.invalidate();
                    }

                    // Stored after the pan, so the next move's pan is measured from this event.
                    lastSecondPointer.set(event.getX(1), event.getY(1));
                } else {
                    // Only moves outside a two-finger pinch feed the tracker.
                    velocityTracker.addMovement(event);

                    if (connection != null) {
                        if (!getRelativeMode()) {
                            // Absolute mode sends the scaled position divided by the zoom; for
                            // example, 250 at zoom 2 is sent as 125.
                            connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MOVE,
                                    (int) Math.round(adjustedX / contentImage.getZoom()), (int) Math.round(adjustedY / contentImage.getZoom())));
                        } else {
                            // A unit of 1 gives velocity in pixels per millisecond. The step since
                            // the last event is multiplied by 1 plus accelerationFactor times that
                            // speed, then truncated. For example, 10 px at 0.5 px/ms with a factor
                            // of 1 sends 15.
                            velocityTracker.computeCurrentVelocity(1);
                            float velocityX = 1f + accelerationFactor * Math.abs(velocityTracker.getXVelocity());
                            float velocityY = 1f + accelerationFactor * Math.abs(velocityTracker.getYVelocity());

                            connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_MOVE_RELATIVE,
                                    (int) ((translatedX - lastDeltaX) * velocityX), (int) ((translatedY - lastDeltaY) * velocityY)));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(event);

                // Hides and removes the indicator at the lifted pointer's index.
                if (pointerIndex < indicatorLayer.getChildCount()) {
                    indicatorLayer.getChildAt(pointerIndex).setVisibility(View.GONE);
                    indicatorLayer.removeViewAt(pointerIndex);
                }

                // A release while the button is held ends the drag. If the second down of a double
                // tap was itself short and still, a full left click follows, so the remote side
                // sees two clicks.
                if (dragging) {
                    sendLeftUp();

                    if (event.getEventTime() - doubleTapTime < clickTimeout &&
                            differenceSquared < touchSlopSquared) {
                        new LeftClickTask(this, adjustedX, adjustedY).run();
                    }
                } else {
                    // Otherwise the hold time picks the action. Under clickTimeout and within the
                    // slop it is a tap; longer than clickTimeout, shorter than longPressTimeout
                    // and within the slop it is a right click. For example, 100 ms is a tap, 600
                    // ms a right click, and 2000 ms sends nothing.
                    long time = event.getEventTime() - downTime;
                    if (time < clickTimeout) {
                        if (differenceSquared < touchSlopSquared) {
                            if (connection != null) {
                                if (!relativeMode) {
                                    connection.sendIfAuthenticated(PacketFactory.buildEventPacket(
                                            PacketFactory.EventType.EVENT_MOUSE_MOVE,
                                            (int) Math.round(adjustedX / contentImage.getZoom()),
                                            (int) Math.round(adjustedY / contentImage.getZoom())));
                                    connection.sendIfAuthenticated(PacketFactory
                                            .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN));
                                } else {
                                    connection.sendIfAuthenticated(PacketFactory
                                            .buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN_RELATIVE));
                                }

                                // The tap's press is left down. leftUpTask releases it after
                                // DOUBLE_TAP_TIMEOUT unless a second down cancels it, and
                                // longPressPending stops sendLeftUp from releasing it earlier.
                                dragging = true;
                                handler.postDelayed(leftUpTask, DOUBLE_TAP_TIMEOUT);
                                longPressPending = true;
                            }

                            // Recorded even without a connection, so the next down can still count
                            // as a second tap.
                            lastTapTime = event.getEventTime();
                        }
                    } else if (time > clickTimeout && time < longPressTimeout) {
                        if (differenceSquared < touchSlopSquared) {
                            new RightClickTask(this, adjustedX, adjustedY).run();
                        }
                    }
                }
                // Saved as the base for the next down's double-tap distance.
                lastDownX = event.getX();
                lastDownY = event.getY();

                // The next gesture's first event obtains a fresh tracker.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Sent as a result of a finger being lifted

                // Done with the pinch

                if (pointerIndex < indicatorLayer.getChildCount()) {
                    indicatorLayer.getChildAt(pointerIndex).setVisibility(View.GONE);
                    indicatorLayer.removeViewAt(pointerIndex);
                }

                if (dragging) {
                    // Handle drag released
                    sendLeftUp();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture ends with no up: every finger's indicator goes and a drag is released
                indicatorLayer.removeAllViews();
                if (dragging) {
                    sendLeftUp();
                }
                break;
        }
        // Updated on every action, including downs, so the first relative move after a down is
        // measured from the down position.
        lastDeltaX = translatedX;
        lastDeltaY = translatedY;

        return true;
    }

    /**
     * Releases the left button and clears dragging. With no connection, or while a tap's press is
     * waiting for leftUpTask, it does nothing and dragging stays set.
     */
    private void sendLeftUp() {
        if (connection != null && !longPressPending) {
            if (!relativeMode) {
                connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP));
            } else {
                connection.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
            }

            dragging = false;
        }
    }

    // Reposition an indicator labeling the touch location
    private void positionIndicator(MotionEvent event, int i) {
        // Position indicator
        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) indicatorLayer.getChildAt(i).getLayoutParams();
        // An indicator without layout params is left where it is.
        if (listParams != null) {
            // Margins define the upper left corner of the view, so offset by a fixed 50 px
            listParams.leftMargin = (int) MotionEventCompat.getX(event, i) - 50;
            listParams.topMargin = (int) MotionEventCompat.getY(event, i) - 50;
            indicatorLayer.getChildAt(i).setLayoutParams(listParams);
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1, so the event must hold at least two
     * pointers.
     */
    private static double pointerDistance(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return Math.sqrt((dx * dx) + (dy * dy));
    }
}
