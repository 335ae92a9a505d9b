/*
 * Steps the on-screen keyboard cursor by one key per timer tick, following the controller's tiltX
 * and tiltY axis values. run executes on the Timer's thread and only reads the axes there. Each
 * move is posted to the cursor view, so the key lookup, cursor layout and navigation sound happen
 * on that view's thread. The vertical and horizontal steps are chosen independently, so a diagonal
 * tilt posts two moves in one tick. Each threshold of 0.25 is exclusive.
 */
package com.callalia.remotr.controls;

import android.view.SoundEffectConstants;

import java.util.TimerTask;

public final class JoystickTask extends TimerTask {

    final KeyboardController controller;

    public JoystickTask(KeyboardController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        /* Move the cursor one key in each direction whose axis value is past
         * the threshold; with no key selected yet, the first key is selected.
         */

        if (controller.tiltY > 0.25f) {                                   // Moving down
            // The target is the selected key's horizontal centre, 10 px below its bottom edge;
            // e.g. a key at x=100, width 80, y=50, height 60 gives (140, 120), which moveTo
            // resolves to whichever key contains that point, wrapping past the bottom of the
            // keyboard.
            controller.cursor.post(new Runnable() {
                public void run() {
                    // With nothing selected yet, the first key of the layout is selected instead
                    // of moving, since moveTo compares the target against selectedKey and needs
                    // one to exist.
                    if (controller.selectedKey == null) {
                        controller.selectedKey = controller.keyboard.getKeys().get(0);
                        controller.updateCursor();
                    } else {
                        controller.moveTo(controller.selectedKey.x + (controller.selectedKey.width / 2), controller.selectedKey.y + controller.selectedKey.height + 10);
                    }
                    controller.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                }
            });
        } else if (controller.tiltY < -0.25f) {            // Moving up
            controller.cursor.post(new Runnable() {
                public void run() {
                    if (controller.selectedKey == null) {
                        controller.selectedKey = controller.keyboard.getKeys().get(0);
                        controller.updateCursor();
                    } else {
                        controller.moveTo(controller.selectedKey.x + (controller.selectedKey.width / 2), controller.selectedKey.y - 10);
                    }
                    controller.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                }
            });
        }

        if (controller.tiltX < -0.25f) {    // Moving left
            controller.cursor.post(new Runnable() {
                public void run() {
                    if (controller.selectedKey == null) {
                        controller.selectedKey = controller.keyboard.getKeys().get(0);
                        controller.updateCursor();
                    } else {
                        // Keeping y at the key's vertical centre makes moveTo treat this as a move
                        // along the X axis; because x is left of the key, it searches backwards
                        // from the current index.
                        controller.moveTo(controller.selectedKey.x - 10, controller.selectedKey.y + (controller.selectedKey.height / 2));
                    }
                    controller.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                }
            });
        } else if (controller.tiltX > 0.25f) {            // Moving right
            controller.cursor.post(new Runnable() {
                public void run() {
                    if (controller.selectedKey == null) {
                        controller.selectedKey = controller.keyboard.getKeys().get(0);
                        controller.updateCursor();
                    } else {
                        controller.moveTo(controller.selectedKey.x + controller.selectedKey.width + 10, controller.selectedKey.y + (controller.selectedKey.height / 2));
                    }
                    controller.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                }
            });
        }
    }
}
