/*
 * A timer task that counts down on StartingGameView. Each run posts to the view's UI thread, shows
 * the seconds left and hides the view once the count reaches zero.
 */
package com.callalia.remotr.customviews;

import com.callalia.remotr.R;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask {
    private int secondsLeft = 15;
    final StartingGameView startingGameView;

    public CountdownTask(StartingGameView startingGameView) {
        this.startingGameView = startingGameView;
    }

    public final void run() {
        this.startingGameView.rootView.post(new Runnable() {
            public final void run() {
                // The post-decrement shows 15 first. After 1 is shown, the count becomes 0 and
                // hide runs, so 15 ticks are shown in all.
                startingGameView.statusText.setText(startingGameView.getResources().getString(R.string.starting_up_your_game, secondsLeft--));
                if (secondsLeft <= 0) {
                	startingGameView.hide();
                }
            }
        });
    }
}
