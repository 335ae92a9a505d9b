package com.callalia.remotr.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalia.remotr.R;

/**
 * A static register screen: it only applies fonts, and back just finishes. It never calls
 * setResult, so LoginActivity gets no result from it.
 */
public class RegisterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fonts are loaded after setContentView, because the views they style must exist first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Typeface ralewayBold = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");
        Typeface raleway = Typeface.createFromAsset(getAssets(), "Raleway-Regular.ttf");

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setTypeface(ralewayBold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView registerTitle = (TextView) findViewById(R.id.register_title);
        registerTitle.setTypeface(ralewayBold);
        TextView registerDescription = (TextView) findViewById(R.id.register_description);
        registerDescription.setTypeface(raleway);
    }

}
