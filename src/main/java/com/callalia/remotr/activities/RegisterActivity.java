/*
 * Account creation does not happen on this screen; it only styles its views and hands off to
 * WebViewActivity, and any result it leaves comes from the default Activity behaviour.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.api.RequestQueueHolder;

/**
 * A register screen: it applies fonts, its description opens the register web page, and back just
 * finishes. It never calls setResult, so LoginActivity gets no result from it.
 */
public class RegisterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Typeface ralewayBold = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");
        Typeface raleway = Typeface.createFromAsset(getAssets(), "Raleway-Regular.ttf");

        Button backButton = findViewById(R.id.back_button);
        backButton.setTypeface(ralewayBold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to whatever started it, such as the login screen.
                finish();
            }
        });
        TextView registerTitle = findViewById(R.id.register_title);
        registerTitle.setTypeface(ralewayBold);
        TextView registerDescription = findViewById(R.id.register_description);
        registerDescription.setTypeface(raleway);
        registerDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                // The page address comes from RequestQueueHolder.url with the /register path;
                // unlike the forgot-password link in LoginActivity, no NO_HISTORY extra is set.
                intent.putExtra("URL", RequestQueueHolder.url("/register"));
                intent.putExtra("HANDLE_REDIRECT", true);
                startActivity(intent);
            }
        });
    }

}
