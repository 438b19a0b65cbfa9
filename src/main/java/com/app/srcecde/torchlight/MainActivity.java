/*
 * Runs the phone's LED as a torch through the legacy Camera API, and opens Second from the plus
 * button. getCamera opens the camera lazily and does nothing while one is held. onPause and onStop
 * release the camera and set it to null, so onStart or the next switch tap reopens it. Each switch
 * tap sets the torch mode on a fresh copy of the camera's parameters, then redraws the switch from
 * isFlashOn.
 */
package com.app.srcecde.torchlight;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

/**
 * The app's start: the LED torch switch, and plus, which opens the other modes in Second.
 */
public class MainActivity extends AppCompatActivity {

    private ImageButton btnSwitch;
    private ImageButton plus;

    /**
     * Starts false, so the first image drawn is switch_off; only turnOnFlash sets it true.
     */
    private boolean isFlashOn;

    /**
     * Null whenever no camera is held; every release is followed by setting it to null, which is
     * what lets getCamera open it again.
     */
    private Camera camera;
    private Camera.Parameters params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnSwitch = findViewById(R.id.btnSwitch);
        plus = findViewById(R.id.plus);

        getCamera();
        toggleButtonImage();

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the camera if onPause released it.
                getCamera();
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,Second.class);
                startActivity(i);
                // The fade animations replace the default transition into Second.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The torch goes off with the release, so the switch shows OFF.
        if (camera != null) {
            isFlashOn = false;
            toggleButtonImage();

            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Clearing the field lets onStart or the next switch tap reopen the camera.
            camera = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        getCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The null check makes this a no-op when onPause has already released the camera.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void getCamera() {
        // If Camera.open throws, for example because another app holds the camera, the error is
        // logged and camera stays null.
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed", e.getMessage());
            }
        }
    }

    private void toggleButtonImage() {
        if (isFlashOn) {
            btnSwitch.setImageResource(R.mipmap.switch_on);
        } else {
            btnSwitch.setImageResource(R.mipmap.switch_off);
        }
    }

    private void turnOnFlash() {
        // Parameters are read back from the camera on every change rather than reused, so the
        // flash mode is set on the camera's current settings.
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        // The preview runs only while the torch is lit; turnOffFlash stops it.
        camera.startPreview();
        isFlashOn = true;
        toggleButtonImage();
    }

    private void turnOffFlash() {
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
        isFlashOn = false;
        toggleButtonImage();
    }
}
