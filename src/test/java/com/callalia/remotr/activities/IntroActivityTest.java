/*
 * Drives IntroActivity's pager with its on-screen buttons and with key presses. It checks the page
 * index and the back button's visibility after each step. It then checks that the A button starts
 * LoginActivity, and that back steps to the previous page before finishing the activity.
 */
package com.callalia.remotr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.callalia.remotr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void continueAndBackPageThroughThenOpenLogin() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        View back = activity.findViewById(R.id.back_button);

        // Continue moves one page forward. On page 1 the back button is visible, and on page 0 it
        // is gone.
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, back.getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, pager.getCurrentItem());
        // On page 1, the A button starts LoginActivity instead of paging. The shadow only records
        // the intent, so the intro stays on page 1.
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The first back returns to page 0. A second back on page 0 finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
