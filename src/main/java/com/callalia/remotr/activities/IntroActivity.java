/*
 * Welcome screen with a looping background video behind a pager of intro pages, moved by continue
 * and back buttons or by D-pad and Enter keys. Going past the last page starts LoginActivity. If
 * the user session already holds a non-empty auth token when the screen resumes, it opens
 * MainActivity and finishes instead. While the pager scrolls off the first page, the intro image
 * slides down into place and the dark overlay grows more opaque.
 */
package com.callalia.remotr.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.WelcomePagerAdapter;

public class IntroActivity extends FragmentActivity {

    private Button backButton;
    private ViewPager pager;
    private ImageView imageView;
    private WelcomePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it follows super.onCreate directly.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_intro);

        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), this);

        imageView = findViewById(R.id.intro_image);

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        final View alphaView = findViewById(R.id.alphaView);
        // android.resource URI that points at the raw intro video bundled in the app package.
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.intro;
        final VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                mp.setLooping(true);
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the move between the first and second page animates; positionOffset runs
                // from 0 up to, but not including, 1.
                if(position == 0) {
                    float fraction = Math.min(positionOffset, 1.0f);
                    IntroFragment topFragment = (IntroFragment)pagerAdapter.getItem(pagerAdapter.getCount()-1);
                    // The target margin centres the image between the top and the last page's
                    // description view, or uses 0 for that top before the view exists. For
                    // example, an image 200 px high and a description top of 600 give (600-200)/2
                    // = 200.
                    float topMargin = (topFragment.descriptionView != null ? topFragment.descriptionView.getTop() : 0)
                            - imageView.getMeasuredHeight();
                    topMargin /= 2.0f;

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // Interpolates from -height, with the image just above the top, to the target
                    // margin. With the numbers above, fraction 0 gives -200, fraction 0.5 gives
                    // 0.5*400-200 = 0, and fraction 1 gives 200.
                    layoutParams.topMargin =
                            (int)((fraction *(topMargin + imageView.getMeasuredHeight())) - imageView.getMeasuredHeight());
                    imageView.setLayoutParams(layoutParams);

                    // The overlay alpha goes from 0.3 on the first page toward 0.8 as the second
                    // page arrives.
                    alphaView.setAlpha(0.3f+fraction*0.5f);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // backButton is assigned only after this listener is registered, hence the null
                // check.
                if(backButton != null) {
                    if(position > 0) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Typeface actionButtonTypeface = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");

        Button btButton = findViewById(R.id.continue_button);
        btButton.setTypeface(actionButtonTypeface);
        btButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        backButton = findViewById(R.id.back_button);
        backButton.setTypeface(actionButtonTypeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!UserSession.getInstance(this.getApplicationContext()).getAuthToken().isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event always goes to super as well, and this method returns false whichever key was
        // pressed.
        super.onKeyDown(keyCode, event);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
                goNext();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BACK:
                // On the first page, Back finishes the screen while D-pad left does nothing.
                if(pager.getCurrentItem() > 0) {
                    goBack();
                }
                else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                break;
        }

        return false;
    }

    private void goNext() {
        if(pager.getCurrentItem() < (pagerAdapter.getCount() - 1)) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            // On the last page LoginActivity starts but this screen is not finished, so it stays
            // below in the back stack.
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void goBack() {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
}
