/*
 * Lets the driver enter a token and start or stop TrackingService; the field is prefilled from the
 * same preferences the service reads. Going online saves the token first. It then starts the
 * service at once if every permission it needs is granted; otherwise it asks for them and starts
 * the service when the answer comes back.
 */
package io.valsanex.driver;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The app's start: the driver's token, going on shift and off it. */
public class MainActivity extends Activity {

    private EditText token;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        token = findViewById(R.id.token);
        token.setText(getSharedPreferences(TrackingService.PREFS, MODE_PRIVATE).getString("token", ""));
        findViewById(R.id.go_online).setOnClickListener(v -> goOnline());
        findViewById(R.id.go_offline).setOnClickListener(v -> TrackingService.stop(this));
    }

    private void goOnline() {
        TrackingService.saveToken(this, token.getText().toString().trim());
        // POST_NOTIFICATIONS exists only from API 33 (Tiramisu); earlier versions need no runtime
        // permission to post notifications.
        String[] need = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : need) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested even when only one entry is missing. Request code 1
                // is not checked in the callback.
                ActivityCompat.requestPermissions(this, need, 1);
                return;
            }
        }
        TrackingService.start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The service is started whatever the answer, even when the driver denied some or all of
        // the permissions.
        TrackingService.start(this);   // answered: go on shift
    }
}
