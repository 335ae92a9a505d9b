/*
 * Full-screen page that explains why a connection failed. It picks its message from a
 * ConnectionThread.FailureReason passed in the launching intent under "connection_problem". It
 * always reports RESULT_OK to the caller, and its only control is a back button that closes it.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.stream.ConnectionThread;

public class ConnectionFailedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature( Window.FEATURE_NO_TITLE);

        int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The immersive flags exist only from KitKat on, so older versions get the base fullscreen
        // flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        setContentView(R.layout.activity_connection_failed);

        // Set before any exit, so both the back button and system back return RESULT_OK.
        setResult(RESULT_OK);

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView errorMessage = findViewById(R.id.message);

        // Without the extra the reason defaults to CANNOT_CONNECT, which keeps the layout's own
        // message text.
        ConnectionThread.FailureReason reason = ConnectionThread.FailureReason.CANNOT_CONNECT;
        if (getIntent().hasExtra("connection_problem")) {
            reason = (ConnectionThread.FailureReason)getIntent().getSerializableExtra("connection_problem");
        }

        switch (reason) {
            case CANNOT_CONNECT:
                // do nothing
                break;
            case CANNOT_CONNECT_CELLULAR:
                errorMessage.setText(R.string.connection_error_cellular);
                break;
            case NO_CONNECTION:
                errorMessage.setText(R.string.connection_error_no_connection);
                break;
            case NOT_SAME_SUBNET:
                errorMessage.setText(R.string.connection_error_not_same_subnet);
                break;
            case APPS_LIST_NOT_AVAILABLE:
                errorMessage.setText(R.string.connection_error_apps_list_not_available);
                break;
            case BROKEN_CONNECTION:
                errorMessage.setText(R.string.connection_error_broken);
                break;
            case AUTH_FAILED:
                errorMessage.setText(R.string.connection_error_auth_failed);
                break;
            case AUTH_FAILED_BLOCKED:
                errorMessage.setText(R.string.connection_error_auth_blocked);
                break;
        }
    }
}
