/*
 * Plays the video named by the "VIDEO_URI" intent extra in a VideoView, starting it once it is
 * prepared and looping it until the user leaves. Both the close button and the action bar up caret
 * finish the activity; the close button also stops playback first.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.callalia.remotr.R;

public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        // show the up caret in the action bar
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // get the URI of the video to show
        String uriString = getIntent().getStringExtra("VIDEO_URI");

        final VideoView videoView = findViewById(R.id.videoView);

        // set the URI and prepare the video to start
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            // Without the extra, nothing is loaded, but the close button still works.
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts only after preparation, and looping makes it restart from
                    // the beginning when it ends.
                    videoView.start();
                    mediaPlayer.setLooping(true);
                }
            });
        }

        // handle the video close button
        Button closeButton = findViewById(R.id.videoViewClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    // Playback is stopped before finishing, so the video does not keep running
                    // while the activity closes.
                    videoView.stopPlayback();
                }
                VideoActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                // user pressed the up caret
                finish();
                handled = true;
                break;

            default:
                // Items other than the up caret go to the default handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
