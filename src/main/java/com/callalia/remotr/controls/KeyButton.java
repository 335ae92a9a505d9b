/*
 * Builds an on-screen button that forwards presses of one fixed code to the connection. Positive
 * codes go out as key down/up events carrying the modifier, and one reserved code goes out as a
 * joystick button event. Other codes go through the gamepad handler and then the mouse button
 * handler. The constructor picks a display label for known codes, styles a button that fills the
 * overlay, and installs a touch listener that acts only while the inherited locked flag is set.
 * Down and up are mapped to press and release, with cancel treated as up so a cancelled touch
 * still sends its release.
 */
package com.callalia.remotr.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.R;
import com.callalia.remotr.input.GamepadButtonHandler;
import com.callalia.remotr.input.MouseButtonHandler;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

/**
 * An on-screen key control, simulating a real keyboard key. When pressed, it
 * sends a key down and up event with its particular key code and modifier.
 */
public final class KeyButton extends ControlOverlay {
    /**
     ** Mapper for gamepad-specific events
     */
    private final GamepadButtonHandler gamepadButtonHandler;
    /**
     ** Mapper for mouse-specific events
     */
    private final MouseButtonHandler mouseButtonHandler;

    /**
     * The single child view; it draws the label and the pressed state but is not clickable, since
     * all input arrives through the touch listener set below.
     */
    private final Button button;
    private final int key;
    private final int modifier;
    /**
     * Not final: the constructor may replace the caller's label with a display label for known
     * codes, and getLabel returns that replaced value.
     */
    private String label;

    public KeyButton(Context context, FrameLayout inputOverlay, ConnectionThread eventSink,
                     ControllerReport controllerReport, String label, int key, int modifier) {
        super(context, inputOverlay, eventSink);

        // Both handlers are built per button from the same sink; the gamepad handler also receives
        // the context and controller report, and the label code below reads resources through its
        // context.
        gamepadButtonHandler = new GamepadButtonHandler(context, eventSink, controllerReport);
        mouseButtonHandler = new MouseButtonHandler(eventSink);

        button = new Button(getContext());
        addView(button);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;

        this.label = label;
        this.key = key;
        this.modifier = modifier;

        // Replace the label for special keys, mouse buttons and gamepad buttons
        if (key == 28) {
            this.label = Html.fromHtml("&#8629;").toString();
        } else if (key == 14) {
            this.label = Html.fromHtml("&#8592;").toString();
        } else if (key == 15) {
            this.label = "Tab";
        } else if (key == 42) {
            this.label = "Shift";
        } else if (key == 57) {
            this.label = context.getResources().getString(R.string.space);
        } else {
            String mouseLabel;
            if (key == -1) {
                mouseLabel = "LMB";
            } else if (key == -2) {
                mouseLabel = "RMB";
            } else if (key == -3) {
                mouseLabel = "MMB";
            } else if (key == -20) {
                mouseLabel = "WH UP";
            } else if (key == -21) {
                mouseLabel = "WH DN";
            } else {
                mouseLabel = null;
            }
            if (mouseLabel != null) {
                this.label = mouseLabel;
            } else {
                String gamepadLabel;
                // Arrow labels match either the code taken from the arrow integer resource or a
                // fixed negative code, so both kinds of arrow key get the same glyph.
                if (key == gamepadButtonHandler.context.getResources().getInteger(R.integer.ArrowLeft) || key == -16) {
                    gamepadLabel = Html.fromHtml("&#x25c1;").toString();
                } else if (key == gamepadButtonHandler.context.getResources().getInteger(R.integer.ArrowDown) || key == -19) {
                    gamepadLabel = Html.fromHtml("&#x25bd;").toString();
                } else if (key == gamepadButtonHandler.context.getResources().getInteger(R.integer.ArrowRight) || key == -18) {
                    gamepadLabel = Html.fromHtml("&#x25b7;").toString();
                } else if (key == gamepadButtonHandler.context.getResources().getInteger(R.integer.ArrowUp) || key == -17) {
                    gamepadLabel = Html.fromHtml("&#x25b3;").toString();
                } else if (key == -12) {
                    gamepadLabel = "A";
                } else if (key == -13) {
                    gamepadLabel = "B";
                } else if (key == -14) {
                    gamepadLabel = "X";
                } else if (key == -15) {
                    gamepadLabel = "Y";
                } else {
                    gamepadLabel = null;
                }
                if (gamepadLabel != null) {
                    this.label = gamepadLabel;
                }
            }
        }

        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setText(this.label);
        // The thin face is optional: if creating it throws or yields null, the button keeps its
        // default typeface.
        Typeface thinTypeface = null;
        try {
            thinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        } catch (Exception ignored) {
            // Ignored
        }
        if (thinTypeface != null) {
            button.setTypeface(thinTypeface);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setBackgroundResource(R.drawable.controls_button);
        button.setClickable(false);

        // Listen for events
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When not locked the listener returns false, so the touch is not consumed and
                // stays available to other handlers.
                if(locked) {
                    // A cancelled touch is released like an up.
                    final int action = MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_CANCEL
                            ? MotionEvent.ACTION_UP : MotionEventCompat.getActionMasked(event);
                    switch(action) {
                        case MotionEvent.ACTION_DOWN:
                            // Without a connection thread nothing is sent and the button is not shown
                            // pressed, but the touch is still consumed.
                            if(connectionThread != null) {
                                button.setPressed(true);
                                // This resolves to the enclosing KeyButton's performClick, not the
                                // inner button's, which was made non-clickable.
                                performClick();
                                // The reserved code is sent as joystick button 1 with value 1 here
                                // and value 0 on release, bypassing both the key path and the
                                // handler path.
                                if (key == 9675) {
                                    connectionThread.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_JOYSTICK_BUTTON, 1, 1));
                                } else {
                                    // Only codes above zero are keyboard keys. Zero and negative
                                    // codes are offered first to the gamepad handler and, if it
                                    // does not take them, to the mouse handler. The action passed
                                    // is the masked one, so a cancel reaches them as up.
                                    if(key > 0) {
                                        connectionThread.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_KEY_DOWN, KeyButton.this.key, KeyButton.this.modifier));
                                    } else {
                                        if(gamepadButtonHandler.handleGamepadButton(key, action)) {
                                            return true;
                                        }

                                        if(mouseButtonHandler.handleMouseButton(key, action)) {
                                            return true;
                                        }
                                    }
                                }
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            // Unpressing only inside the null check mirrors the down branch, so
                            // the pressed state is set and cleared only when a connection thread
                            // exists.
                            if(connectionThread != null) {
                                button.setPressed(false);
                                if (key == 9675) {
                                    connectionThread.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_JOYSTICK_BUTTON, 1, 0));
                                } else {
                                    if(key > 0) {
                                        connectionThread.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_KEY_UP, KeyButton.this.key, KeyButton.this.modifier));
                                    } else {
                                        if(gamepadButtonHandler.handleGamepadButton(key, action)) {
                                            return true;
                                        }

                                        if(mouseButtonHandler.handleMouseButton(key, action)) {
                                            return true;
                                        }
                                    }
                                }
                            }

                            break;
                    }
                    // Any other action, such as a move, falls through the switch and is still
                    // consumed while locked.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public int getKey() {
        return key;
    }
    public String getLabel() {
        return label;
    }
    public int getModifier() {
        return modifier;
    }

    /**
     * Nothing is redone on resize: the button's layout parameters are MATCH_PARENT in both
     * dimensions, so it follows the overlay's size.
     */
    @Override
    protected void onResized() {
    }
}
