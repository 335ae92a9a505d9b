package com.callalia.remotr.controls;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.R;
import com.callalia.remotr.stream.ConnectionThread;

import java.util.Iterator;
import java.util.Timer;

/**
 * Handles inputs from the soft keyboard.
 *
 * A ConnectionThread should be supplied and will receive events as the user
 * types. A raw keyboard layout is supplied in xml/keyboard.xml. A KeyboardView
 * must also be supplied as the widget rendering the keyboard.
 *
 * As well, this OnKeyboardActionListener keeps track of a cursor highlighting
 * the selected key, which can be moved from key to key.
 */
public final class KeyboardController implements KeyboardView.OnKeyboardActionListener {
    /**
     ** The current modifiers; sent along with key events
     */
    public int modifiers = 0;

    /**
     ** Animation shown for sliding out the keyboard
     */
    private final Animation hideAnimation;

    /**
     ** Animation shown for sliding in the keyboard
     */
    private final Animation showAnimation;

    /**
     ** The Keyboard used by the KeyboardView
     */
    public final Keyboard keyboard;

    /**
     ** The KeyboardView containing the Keyboard
     */
    public final KeyboardView keyboardView;

    /**
     ** The ImageView which highlights the selected key
     */
    final ImageView cursor;

    /**
     ** The ConnectionThread which receives the events
     ** of the keyboard view
     */
    private final ConnectionThread eventSink;

    /**
     ** The index of the key that was last highlighted
     */
    private int selectedIndex = 0;

    /**
     ** The key that was last highlighted
     */
    public Keyboard.Key selectedKey;

    /**
     ** Horizontal axis value used to move the cursor
     */
    public float tiltX = 0.0f;

    /**
     ** Vertical axis value used to move the cursor
     */
    public float tiltY = 0.0f;

    /**
     * While keyListener is set, the next press is reported to it instead of being sent. The
     * listener is then cleared, so it serves a single press.
     */
    public KeyListener keyListener = null;
    public HideListener hideListener = null;
    /**
     * Whether the last press went to a key listener, so that its release sends nothing either.
     */
    private boolean pressPicked = false;
    
    /**
    ** An indication of the enabled state of the controller
    */
    public boolean enabled = false;

    /**
    ** Timer that is cancelled when the keyboard is hidden
    */
    public Timer repeatTimer = null;

    public interface KeyListener {
        void onKeySelected(String key, int tag, int modifiers);
    }

    public interface HideListener {
        void onHide();
    }

    /**
     ** Creates a new KeyboardController using R.xml.keyboard from the res directory and using
     ** the supplied KeyboardView as the rendering device.
     *
     * @param keyboardView The KeyboardView where the keyboard will be rendered
     * @param cursor The ImageView highlighting the selected key
     * @param eventSink The ConnectionThread where keypresses will be sent
     */
    public KeyboardController(KeyboardView keyboardView, ImageView cursor, ConnectionThread eventSink) {
        // Keys come from R.xml.keyboard. Only rows whose mode matches R.integer.ModeNormal are
        // included.
        this.keyboard = new Keyboard(keyboardView.getContext(), R.xml.keyboard, R.integer.ModeNormal);
        this.keyboardView = keyboardView;
        this.keyboardView.setKeyboard(keyboard);
        this.keyboardView.setOnKeyboardActionListener(this);
        this.cursor = cursor;
        this.eventSink = eventSink;

        // Setup the keyboard to slide in on show()
        showAnimation = AnimationUtils.loadAnimation(keyboardView.getContext(), R.anim.slide_in_bottom);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The enabled state changes only when the slide ends.
                KeyboardController.this.keyboardView.setVisibility(View.VISIBLE);
                KeyboardController.this.keyboardView.setEnabled(true);
            }
        });

        // Setup the keyboard to slide out on hide()
        hideAnimation = AnimationUtils.loadAnimation(keyboardView.getContext(), R.anim.slide_out_bottom);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                KeyboardController.this.keyboardView.setVisibility(View.GONE);
                KeyboardController.this.keyboardView.setEnabled(false);
            }
        });
    }

    /**
     ** Hide the keyboard using an animation, then turn down the visibility
     ** when the animation completes; actual hiding is implemented by the
     ** hideAnimation animation listener.
     */
    public void hide() {
        // The hide listener is told before the slide-out starts.
        if (hideListener != null) {
            hideListener.onHide();
        }
        keyboardView.startAnimation(hideAnimation);
        // Cancelling stops the repeating cursor task. The field is cleared, so the next session
        // must create a new Timer.
        if (repeatTimer != null){
            repeatTimer.cancel();
            repeatTimer.purge();
            repeatTimer = null;
        }
        cursor.setVisibility(View.GONE);
    }

    /**
     ** Slides the keyboard in and enables it when the animation completes.
     */
    public void show() {
        // A gone view runs no animation, so the view is made visible for the slide.
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.startAnimation(showAnimation);
        // While shown, a tilted stick steps the cursor (tiltX/tiltY, see JoystickTask).
        if (repeatTimer == null) {
            repeatTimer = new Timer();
            repeatTimer.schedule(new JoystickTask(this), 0, 200);
        }
        // Labels are refreshed on every show so they match the shift bit kept from the last
        // session.
        applyShiftLabels();
        keyboardView.requestFocus();
    }

    public boolean isVisible() {
        return this.keyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     ** Moves the cursor to the key at the specified coordinates, wrapping around
     ** the edges of the keyboard if necessary.
     *
     * @param x X coordinate in absolute pixels
     * @param y Y coordinate in absolute pixels
     */
    public void moveTo(int x, int y) {

        // Wraparound behavior, if necessary, resetting x/y after a specified range
        // If the cursor were to go above the key, wrap around to the bottom of the pad;
        // if just off the sides, wrap around to the left or right of the pad.
        if(x < 0) {
            // Wrapping lands 10 pixels inside the opposite edge. For example, x = -10 on a
            // 600-pixel-wide keyboard becomes 590, and x = 600 becomes 10.
            x = keyboard.getMinWidth() - 10;
        } else if(x >= keyboard.getMinWidth()) {
            x = 10;
        }

        if(y < 0) {
            y = keyboard.getHeight() - 10;
        } else if(y >= keyboard.getHeight()) {
            y = 10;
        }

        int startIndex, deltaIndex, maxIndex;

        /* Check if we're moving in the x axis or y axis on the key pad. From there, we infer:
         *  1) which direction to walk through keys (i.e; should the loop continuing upwards
         *     or downwards through the array?)
         *  2) what the upper index should be (i.e; if we're walking down the array, what is
         *     the max point before we reset walking down the array?)
         *  3) where to start walking in the array
         */
        if(y == selectedKey.y + (selectedKey.height / 2)) {
            // We're moving along the X axis
            if(x > selectedKey.x + selectedKey.width) {
                // A y exactly on the selected key's centre line means a horizontal move. Moving
                // right walks forward through the key list; moving left walks back.
                startIndex = selectedIndex;
                deltaIndex = 1;
                maxIndex = keyboard.getKeys().size();
            } else {
                startIndex = selectedIndex;
                deltaIndex = -1;
                maxIndex = 0;
            }
        } else {
            // A vertical move walks back through the list going up and forward going down. This
            // relies on keys being listed row by row. Requires selectedKey to be set.
            if(y < selectedKey.y + (selectedKey.height / 2)) {
                startIndex = selectedIndex;
                deltaIndex = -1;
                maxIndex = 0;
            } else if(y > selectedKey.y + (selectedKey.height / 2)) {
                startIndex = selectedIndex;
                deltaIndex = 1;
                maxIndex = keyboard.getKeys().size();
            } else {
                // We haven't moved anywhere
                return;
            }
        }

        // The walk starts at the current key and stops at the list end or index 0 without
        // wrapping. If no key contains the point, the selection and cursor stay unchanged.
        for(int i = startIndex; (deltaIndex > 0 && i < maxIndex) || (deltaIndex < 0 && i >= maxIndex); i += deltaIndex) {
            final Keyboard.Key key = keyboard.getKeys().get(i);

            // Edges are inclusive, so a point on a shared border picks the first key reached in
            // walk order.
            if(x >= key.x && x <= key.x + key.width &&
               y >= key.y && y <= key.y + key.height) {
                // We've found the new key to hover in the cursor
                selectedKey = key;
                selectedIndex = i;
                updateCursor();
                break;
            }
        }
    }

    /**
     ** Updates the Android View-based rendered representation of the cursor.
     */
    public void updateCursor() {
        final FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) cursor.getLayoutParams();
        lps.width = this.selectedKey.width;
        lps.height = this.selectedKey.height;
        // Key y is relative to the keyboard, which is taken to sit at the bottom of keyboardView.
        // For example, a view bottom of 1000, keyboard height 400 and key y 80 give a topMargin of
        // 680.
        lps.topMargin = this.selectedKey.y + this.keyboardView.getBottom() - this.keyboard.getHeight();
        lps.leftMargin = this.selectedKey.x;
        this.cursor.setLayoutParams(lps);
        this.cursor.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the raw axis value, or 0 in three cases: the value is within the device's flat zone,
     * the device has no range for this axis and source, or device or event is null. For example,
     * with flat 0.1, raw 0.05 gives 0 and raw -0.3 gives -0.3.
     */
    public static float getFilteredAxis(final MotionEvent event, InputDevice device, int axis) {
        if (device != null && event != null) {
            InputDevice.MotionRange flatRange = device.getMotionRange(axis, event.getSource());
            if (flatRange != null) {
                float rawFlat = Math.abs(flatRange.getFlat());
                float raw = event.getAxisValue(axis);
                if (Math.abs(raw) > rawFlat) {
                    return raw;
                }
            }
        }
        return 0.0f;
    }

    @Override
    public void onPress(int primaryCode) {
        pressPicked = keyListener != null;
        if (keyListener != null) {
            // -1000 while a listener waits reports an empty label and does not hide the keyboard.
            if (primaryCode == -1000) {
                keyListener.onKeySelected("", primaryCode, this.modifiers);
                keyListener = null;
            } else {
                String keyText = "";
                Iterator it = this.keyboard.getKeys().iterator();
                while (it.hasNext()) {
                    Keyboard.Key k = (Keyboard.Key) it.next();
                    // Every key carrying this code is drawn unpressed, and the label of the last
                    // match is reported. With no match the label is empty; a key with no label
                    // yields null.
                    for (int code : k.codes) {
                        if (code == primaryCode) {
                            keyText = (String) k.label;
                            k.on = false;
                            k.pressed = false;
                            keyboardView.invalidateAllKeys();
                        }
                    }
                }
                keyListener.onKeySelected(keyText, primaryCode, this.modifiers);
                keyListener = null;
            }
        } else {
            if (primaryCode == -1000) {
                hide();
            } else {
                // Toggle modifier keys
                if (primaryCode == 56 || primaryCode == 29 || primaryCode == 42){
                    // Modifier bits: 29 is 2, 42 is 4 (shift, which also relabels keys), 56 is 1.
                    // The bit is flipped from the key's on state before the key down is sent, so
                    // that event carries the updated modifiers.
                    for (Keyboard.Key k: this.keyboard.getKeys()) {
                        // Only the first key whose first code matches is toggled.
                        if (k.codes != null && (k.codes[0] == primaryCode)){
                            if (k.on){
                                switch (primaryCode){
                                    case 29:
                                        modifiers &= ~2;
                                        break;
                                    case 42:
                                        modifiers &= ~4;
                                        applyShiftLabels();
                                        break;
                                    case 56:
                                        modifiers &= ~1;
                                        break;
                                }
                            } else {
                                switch (primaryCode){
                                    case 29:
                                        modifiers |= 2;
                                        break;
                                    case 42:
                                        modifiers |= 4;
                                        applyShiftLabels();
                                        break;
                                    case 56:
                                        modifiers |= 1;
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
                // -1 and -2 become relative mouse button presses. Every other code is sent as key
                // down with the current modifiers.
                if (primaryCode == -1) {
                    if (this.eventSink != null) {
                        this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_DOWN_RELATIVE));
                    }
                } else if (primaryCode == -2) {
                    if (this.eventSink != null) {
                        this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_DOWN_RELATIVE));
                    }
                } else if (this.eventSink != null) {
                    this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_KEY_DOWN, primaryCode, this.modifiers));
                }
            }
        }
    }

    /**
     * Rewrites single-character labels in place to their shifted form when bit 4 is set, and back
     * to unshifted when it is clear. Longer labels are never touched. Each direction undoes the
     * other, so repeated calls with the same bit change nothing.
     */
    private void applyShiftLabels() {
        char originalChar;
        char newChar;
        Iterator it = this.keyboard.getKeys().iterator();
        while (it.hasNext()) {
            Keyboard.Key k = (Keyboard.Key) it.next();
            if (k.label != null && k.label.length() == 1) {
                originalChar = k.label.charAt(0);
                newChar = originalChar;
                if ((modifiers & 4) == 4) {
                    if (newChar >= 'a' && newChar <= 'z') {
                        // Lower to upper case is a fixed offset of 32 in ASCII, for example 'a'
                        // (97) to 'A' (65).
                        newChar = (char) (newChar - 32);
                    } else {
                        switch (newChar){
                            case '-':
                                newChar = '_';
                                break;
                            case '=':
                                newChar = '+';
                                break;
                            case '[':
                                newChar = '{';
                                break;
                            case ']':
                                newChar = '}';
                                break;
                            case '\\':
                                newChar = '|';
                                break;
                            case ';':
                                newChar = ':';
                                break;
                            case '\'':
                                newChar = '"';
                                break;
                            case ',':
                                newChar = '<';
                                break;
                            case '.':
                                newChar = '>';
                                break;
                            case '/':
                                newChar = '?';
                                break;
                            case '`':
                                newChar = '~';
                                break;
                            case '1':
                                newChar = '!';
                                break;
                            case '2':
                                newChar = '@';
                                break;
                            case '3':
                                newChar = '#';
                                break;
                            case '4':
                                newChar = '$';
                                break;
                            case '5':
                                newChar = '%';
                                break;
                            case '6':
                                newChar = '^';
                                break;
                            case '7':
                                newChar = '&';
                                break;
                            case '8':
                                newChar = '*';
                                break;
                            case '9':
                                newChar = '(';
                                break;
                            case '0':
                                newChar = ')';
                                break;
                        }
                    }
                } else if (newChar >= 'A' && newChar <= 'Z') {
                    newChar = (char) (newChar + 32);
                } else {
                    switch (newChar){
                        case '_':
                            newChar = '-';
                            break;
                        case '+':
                            newChar = '=';
                            break;
                        case '{':
                            newChar = '[';
                            break;
                        case '}':
                            newChar = ']';
                            break;
                        case '|':
                            newChar = '\\';
                            break;
                        case ':':
                            newChar = ';';
                            break;
                        case '"':
                            newChar = '\'';
                            break;
                        case '<':
                            newChar = ',';
                            break;
                        case '>':
                            newChar = '.';
                            break;
                        case '?':
                            newChar = '/';
                            break;
                        case '~':
                            newChar = '`';
                            break;
                        case '!':
                            newChar = '1';
                            break;
                        case '@':
                            newChar = '2';
                            break;
                        case '#':
                            newChar = '3';
                            break;
                        case '$':
                            newChar = '4';
                            break;
                        case '%':
                            newChar = '5';
                            break;
                        case '^':
                            newChar = '6';
                            break;
                        case '&':
                            newChar = '7';
                            break;
                        case '*':
                            newChar = '8';
                            break;
                        case '(':
                            newChar = '9';
                            break;
                        case ')':
                            newChar = '0';
                            break;
                    }
                }
                // Labels are replaced only when the character actually changes.
                if (newChar != originalChar) {
                    k.label = String.valueOf(newChar);
                }
            }
        }
        keyboardView.invalidateAllKeys();
    }

    @Override
    public void onRelease(int primaryCode) {
        // Releases send only for a press that was sent: none while a key listener waits or took
        // the press.
        if (this.keyListener == null && !pressPicked) {
            if (primaryCode == -1) {
                if (this.eventSink != null) {
                    this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
                }
            } else if (primaryCode == -2) {
                if (this.eventSink != null) {
                    this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
                }
            } else if (this.eventSink != null && primaryCode >= 0) {
                this.eventSink.sendIfAuthenticated(PacketFactory.buildEventPacket(PacketFactory.EventType.EVENT_KEY_UP, primaryCode, this.modifiers));
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

    }
}
