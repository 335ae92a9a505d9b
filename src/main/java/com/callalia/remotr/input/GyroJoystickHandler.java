/*
 * Turns device tilt into joystick input: accelerometer and magnetometer readings are combined into
 * an orientation, offset from a captured neutral pose, scaled and clamped. The result moves the
 * knob of the matching JoystickView and sets the stick of a JoystickController. The static
 * settings object drives neutral capture, scale, axis inversion and which joystick type is driven.
 * Sensors are registered only through resumeSensors, which runs when the calibration dialog
 * reports enabled settings, and stop unregisters them. While the dialog is open the stick is
 * centred and updates are suppressed.
 */
package com.callalia.remotr.input;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;

import com.callalia.remotr.customviews.AccelerometerDialog;
import com.callalia.remotr.controls.JoystickController;
import com.callalia.remotr.controls.JoystickView;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.model.OverlaySettings;
import com.callalia.remotr.stream.ConnectionThread;

public final class GyroJoystickHandler extends InputHandler implements SensorEventListener {

    /**
     * Static, so every handler shares the same settings; the calibration dialog's listener
     * replaces the reference with whatever the dialog reports.
     */
    static OverlaySettings settings = new OverlaySettings();
    /**
     * Must be assigned before sensor events arrive while joystickActive is true, because
     * onSensorChanged scans its children for the JoystickView to move.
     */
    public FrameLayout joystickContainer;
    final SensorManager sensorManager;
    final Sensor accelerometer;
    final Sensor magnetometer;
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Neutral pose captured when settings.lockLayout is set. It starts at zero, so before any
     * capture the raw orientation is used.
     */
    private final float[] baseOrientation = new float[3];
    private final ControllerReport report;
    private boolean hasAccelerometer = false;
    private boolean hasMagnetometer = false;
    /**
     * Cleared while the calibration dialog is shown so tilt does not move the stick, and set again
     * when the dialog is dismissed.
     */
    private boolean joystickActive = true;
    private JoystickController joystickController = null;

    public GyroJoystickHandler(Context context, ConnectionThread connection, ControllerReport report) {
        super(context, connection);
        // Sensors are only looked up here, not registered; a null manager or missing sensor leaves
        // the field null, and resumeSensors then skips it.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            this.accelerometer = null;
            this.magnetometer = null;
        }
        this.report = report;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor == this.accelerometer) {
            System.arraycopy(event.values, 0, this.accelerometerValues, 0, event.values.length);
            this.hasAccelerometer = true;
        } else if (event.sensor == this.magnetometer) {
            System.arraycopy(event.values, 0, this.magnetometerValues, 0, event.values.length);
            this.hasMagnetometer = true;
        }

        // Once both flags are set they stay set, so every later event from either sensor
        // recomputes the orientation from the newest pair of readings.
        if (this.hasAccelerometer && this.hasMagnetometer) {
            // we have both accelerometer + magnetometer, let's continue
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
            // orientation now holds azimuth, pitch and roll in radians, in that order.
            SensorManager.getOrientation(rotationMatrix, orientation);

            // capture the current orientation as the neutral position
            if (settings.lockLayout) {
                // Clearing lockLayout afterwards means later events measure against this pose
                // instead of recapturing it.
                baseOrientation[0] = orientation[0];
                baseOrientation[1] = orientation[1];
                baseOrientation[2] = orientation[2];
                settings.lockLayout = false;
            }

            orientation[0] -= baseOrientation[0];
            orientation[1] -= baseOrientation[1];
            orientation[2] -= baseOrientation[2];

            // Example: a pitch 0.2 rad past neutral with scale 3 gives 0.6, which the clamp below
            // cuts to 0.5.
            orientation[0] *= settings.scale;
            orientation[1] *= settings.scale;
            orientation[2] *= settings.scale;

            // Each axis is clamped to [-0.5, 0.5] so that adding 0.5 later yields a fraction in
            // [0, 1] of the knob's travel.
            if (orientation[2] < -0.5f) {
                orientation[2] = -0.5f;
            } else if (orientation[2] > 0.5f) {
                orientation[2] = 0.5f;
            }

            if (orientation[1] < -0.5f) {
                orientation[1] = -0.5f;
            } else if (orientation[1] > 0.5f) {
                orientation[1] = 0.5f;
            }

            if (orientation[0] < -0.5f) {
                orientation[0] = -0.5f;
            } else if (orientation[0] > 0.5f) {
                orientation[0] = 0.5f;
            }

            // swap left/right
            if (settings.snapToGrid) {
                // When settings.snapToGrid is set the pitch axis is negated, flipping the
                // horizontal direction.
                orientation[1] *= -1;
            }

            if (!settings.showLabels) {
                // The roll axis is negated unless settings.showLabels is set, flipping the
                // vertical direction.
                orientation[2] *= -1;
            }

            if (this.joystickActive) {

                for (int ix = 0; ix <= this.joystickContainer.getChildCount(); ix++) {
                    View possibleJoystick = this.joystickContainer.getChildAt(ix);
                    if (possibleJoystick instanceof JoystickView) {
                        JoystickView joystickView = ((JoystickView) possibleJoystick);
                        // Only views whose type equals settings.gridSize are moved; the last
                        // matching view's controller receives the stick values.
                        if (joystickView.getJoystickType() == settings.gridSize) {
                            View joystickController = joystickView.getChildAt(0);
                            FrameLayout.LayoutParams joystickMarginContainer = (FrameLayout.LayoutParams) joystickController.getLayoutParams();
                            // Margins place the knob within the view's free space. Example: a 300
                            // px view with a 100 px knob and pitch -0.25 gives 200 * 0.75 = 150
                            // px.
                            joystickMarginContainer.leftMargin = (int) ((possibleJoystick.getWidth() - joystickController.getWidth()) * (-orientation[1] + 0.5f));
                            joystickMarginContainer.topMargin = (int) ((possibleJoystick.getHeight() - joystickController.getHeight()) * (orientation[2] + 0.5f));
                            this.joystickController = joystickView.getJoystickController();
                            joystickController.setLayoutParams(joystickMarginContainer);
                        }
                    }
                }

                // Fallback when no matching view has been found, so setStick below always has a
                // target.
                if (this.joystickController == null) {
                    this.joystickController = new JoystickController(this.context, this.connection, this.report);
                }

                if (this.joystickController.joystickType != settings.gridSize) {
                    this.joystickController.setJoystickType(settings.gridSize);
                }

                // Same mapping as the margins: negated pitch for x, roll for y, each in [-0.5,
                // 0.5].
                this.joystickController.setStick(-orientation[1], orientation[2]);
            }
        }
    }

    public final void stop() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
    }

    public final void showCalibrationDialog() {
        AccelerometerDialog configDialog = new AccelerometerDialog(this.context, settings, new AccelerometerDialog.SettingsListener() {
            @Override
            public void onSettingsChanged(OverlaySettings overlaySettings) {
                // Replaces the shared settings, then attaches or detaches the sensors to match the
                // enabled flag.
                GyroJoystickHandler.settings = overlaySettings;
                if (GyroJoystickHandler.this.sensorManager != null) {
                    if (overlaySettings.enabled) {
                        GyroJoystickHandler.this.resumeSensors();
                    } else {
                        GyroJoystickHandler.this.stop();
                    }
                }
            }
        });
        configDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Re-arms neutral capture so the pose held when the dialog closes becomes the new
                // centre.
                GyroJoystickHandler.settings.lockLayout = true;
                GyroJoystickHandler.this.joystickActive = true;
            }
        });
        configDialog.show();

        // reset the joystick
        if (this.joystickController != null) {
            // Centre the stick before disabling updates so the controller is not left holding the
            // last tilt.
            this.joystickController.setStick(0, 0);
        }

        // and deactivate it for now
        this.joystickActive = false;
    }

    private void resumeSensors() {
        // Does nothing unless settings.enabled is set; each available sensor is registered at the
        // game delay rate, and a missing one is skipped.
        if (this.sensorManager != null && settings.enabled) {
            if (this.accelerometer != null) {
                this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
            if (this.magnetometer != null) {
                this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

}
