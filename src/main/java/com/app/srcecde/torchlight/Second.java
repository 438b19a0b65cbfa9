/*
 * Runs a light screen with screen signals (steady white at full brightness, a one-second
 * white/gray strobe, a timed on/off pattern) and camera-flash signals (a one-second SOS cycle and
 * the same pattern). Screen modes hide the controls with inv() and bring them back with vis(),
 * mostly on a touch of rel_sec. Flash modes first reveal their switch through l_sos or l_morse,
 * then step on a background thread that sleeps between steps and posts image changes to the UI
 * thread. getCamera() opens the camera in onStart and before each flash run, and onPause, onStop
 * and onDestroy release it. mActive gates each step and mSwap holds the on/off phase.
 */
package com.app.srcecde.torchlight;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * One activity holds every mode; starting Second again, as minus does after a flash mode is
 * picked, gives a fresh instance with every button back on its default binding.
 */
public class Second extends AppCompatActivity {

    /**
     * Flash switches, hidden until l_sos or l_morse is tapped; the running threads swap their
     * click handlers between start and stop.
     */
    private ImageButton btn_mor,btn_sos;
    /**
     * Exit control: opens MainActivity at first, then relaunches Second once a flash mode is
     * picked or running.
     */
    private ImageButton minus;
    /**
     * The s_ labels start the screen modes; l_sos and l_morse pick a flash mode, while l_light
     * opens MainActivity.
     */
    private TextView s_light,s_sos,s_morse,l_morse,l_sos,l_light;

    /**
     * Root layout whose background is painted white or dark gray for the screen signals and whose
     * touch listener ends them.
     */
    private RelativeLayout rel_sec;

    private int temp_bright;

    private boolean hasFlash;
    /**
     * Read only by toggleButtonImage to pick the switch image; onPause clears it.
     */
    private boolean isFlashOn;

    private int keyCode;

    /**
     * Null before onStart, after any release, or when Camera.open() failed; the flash methods
     * check this before touching it.
     */
    private Camera camera;
    /**
     * Filled by getCamera, but turnOnFlash and turnOffFlash fetch fresh parameters before each
     * change.
     */
    private Camera.Parameters params;

    /**
     * Built with the activity on the main thread, so mRunnable runs there and may change views
     * directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Phase flag: true means the next strobe tick or SOS step turns on, false means off. mRunnable
     * and sos() share it, so one mode starts in whatever phase the other left.
     */
    private boolean mSwap = true;
    /**
     * Gate checked before each strobe tick and each sos() or morse() step; starting a mode sets it
     * and stop taps clear it.
     */
    private boolean mActive = false;

    /**
     * One strobe tick: shows the white or the gray phase, flips mSwap and posts itself 1000 ms
     * later, so each color lasts one second until stopped.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            // Once mActive is false the tick shows nothing and posts nothing, which ends the
            // chain.
            if(mActive){
                if(mSwap){
                    // Hides every control so only the strobe color is visible.
                    inv();
                    WindowManager.LayoutParams layout = getWindow().getAttributes();
                    // Forces full brightness for this window regardless of the system setting.
                    layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    getWindow().setAttributes(layout);

                    rel_sec.setBackgroundColor(Color.WHITE);
                    mSwap = false;

                    // Posted before the listener is set, so the listener's removeCallbacks cancels
                    // exactly this pending tick.
                    mHandler.postDelayed(mRunnable, 1000);
                    // A touch restores the normal screen, clears mActive and removes the tick
                    // already queued, so no further ticks follow.
                    rel_sec.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            vis();
                            mActive = false;
                            mHandler.removeCallbacks(mRunnable);
                            return false;
                        }
                    });
                }else{
                    // The gray phase leaves the full-brightness override in place; only vis()
                    // resets it.
                    rel_sec.setBackgroundColor(Color.DKGRAY);
                    mSwap = true;

                    mHandler.postDelayed(mRunnable, 1000);
                    rel_sec.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            vis();
                            mActive = false;
                            mHandler.removeCallbacks(mRunnable);
                            return false;
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        // Keeps the display on while this activity is visible, so long signals are not cut by the
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rel_sec = findViewById(R.id.rel_sec);

        // Loads a banner ad into adView1 with a default request.
        AdView mAdView = findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        minus = findViewById(R.id.minus);
        s_light = findViewById(R.id.s_light);
        s_sos = findViewById(R.id.s_sos);
        s_morse = findViewById(R.id.s_morse);
        btn_sos = findViewById(R.id.sos);
        btn_mor = findViewById(R.id.morse);

        // Flash switches stay hidden until a flash mode is chosen.
        btn_sos.setVisibility(View.INVISIBLE);
        btn_mor.setVisibility(View.INVISIBLE);
        l_light = findViewById(R.id.l_light);
        l_sos = findViewById(R.id.l_sos);
        l_morse = findViewById(R.id.l_morse);

        // Default exit to MainActivity; tapping l_sos or l_morse replaces this handler.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Second.this,MainActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        // Opens the camera early and shows the switch image for isFlashOn, which starts false, so
        // both switches show off.
        getCamera();
        toggleButtonImage();

        l_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent l = new Intent(Second.this,MainActivity.class);
                startActivity(l);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        l_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the labels but keeps minus, reveals the SOS switch and rebinds minus to
                // relaunch Second, which brings back the label screen.
                l_inv();
                btn_sos.setVisibility(View.VISIBLE);
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Second.this,Second.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                });
            }
        });

        btn_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacquires the camera in case a pause or stop released it, then starts the SOS
                // thread.
                getCamera();
                toggleButtonImage();
                sos();
            }
        });

        l_morse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as l_sos, but reveals the morse switch.
                l_inv();
                btn_mor.setVisibility(View.VISIBLE);
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Second.this,Second.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                });
            }
        });

        btn_mor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacquires the camera before the morse thread starts using it.
                getCamera();
                toggleButtonImage();
                morse();
            }
        });

        s_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steady light: nothing is scheduled, and the touch listener only calls vis(),
                // staying installed for later touches.
                inv();
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                getWindow().setAttributes(layout);

                rel_sec.setBackgroundColor(Color.WHITE);
                rel_sec.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        vis();
                        return false;
                    }
                });
            }
        });

        s_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStrobe();
            }
        });

        s_morse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smorse();
            }
        });
    }

    /**
     * Sets the gate before posting so the first tick, run at once on the main thread, passes its
     * check; its colour comes from the current mSwap.
     */
    private void startStrobe(){
        mActive = true;
        mHandler.post(mRunnable);
    }

    /**
     * Hides every control, minus and both switches included, leaving only rel_sec's background
     * visible.
     */
    private void inv(){
        s_morse.setVisibility(View.INVISIBLE);
        s_sos.setVisibility(View.INVISIBLE);
        minus.setVisibility(View.INVISIBLE);
        s_light.setVisibility(View.INVISIBLE);
        l_light.setVisibility(View.INVISIBLE);
        l_sos.setVisibility(View.INVISIBLE);
        l_morse.setVisibility(View.INVISIBLE);
        btn_sos.setVisibility(View.INVISIBLE);
        btn_mor.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides only the six labels and leaves minus and the switches as they are, giving the
     * flash-mode screen.
     */
    private void l_inv(){
        s_morse.setVisibility(View.INVISIBLE);
        s_sos.setVisibility(View.INVISIBLE);
        s_light.setVisibility(View.INVISIBLE);
        l_morse.setVisibility(View.INVISIBLE);
        l_sos.setVisibility(View.INVISIBLE);
        l_light.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes the screen modes by restoring the background image, the labels and minus; the flash
     * switches are not shown again.
     */
    private void vis(){
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Hands window brightness back to the user's system setting.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layout);

        rel_sec.setBackgroundResource(R.mipmap.background);

        s_morse.setVisibility(View.VISIBLE);
        s_sos.setVisibility(View.VISIBLE);
        minus.setVisibility(View.VISIBLE);
        s_light.setVisibility(View.VISIBLE);
        l_light.setVisibility(View.VISIBLE);
        l_sos.setVisibility(View.VISIBLE);
        l_morse.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued strobe tick so none runs after the activity is destroyed.
        mHandler.removeCallbacks(mRunnable);

        // Clears the preview callback and stops the preview before release, then nulls the field
        // so later checks see no camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera whenever the activity leaves the foreground; onStart reopens it
        // through getCamera().
        if (camera != null) {
            isFlashOn = false;

            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reopens a camera released by onPause or onStop; getCamera() leaves one already held
        // alone.
        getCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Release also happens here in case onPause left a camera open.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera only when none is held, so repeated calls from onStart and the switch
     * buttons never open a second one. When Camera.open() throws a RuntimeException, the message
     * is logged and camera stays null, so the flash methods then do nothing.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed", e.getMessage());
            }
        }
    }

    /**
     * Sets both switch images from isFlashOn; while a flash run is active, its thread sets the
     * images itself.
     */
    private void toggleButtonImage() {

        if (isFlashOn) {
            btn_sos.setImageResource(R.mipmap.switch_on);
            btn_mor.setImageResource(R.mipmap.switch_on);
        } else {
            btn_sos.setImageResource(R.mipmap.switch_off);
            btn_mor.setImageResource(R.mipmap.switch_off);
        }
    }

    /**
     * Switches the torch on. Does nothing while no camera is held, as after onPause.
     */
    private void turnOnFlash() {
        if (camera == null) {
            return;
        }
        // Reads current parameters instead of reusing params so the change builds on the camera's
        // present state.
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        // Preview runs while the torch mode is set; turnOffFlash stops it again.
        camera.startPreview();

    }

    /**
     * Switches the torch off and stops the preview. Does nothing while no camera is held.
     */
    private void turnOffFlash() {
        if (camera == null) {
            return;
        }

        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
    }

    /**
     * Runs the SOS cycle on a new thread: 21 steps of one second each, alternating torch on and
     * off from the phase in mSwap. Starting with mSwap true, steps 0, 2, …, 20 turn it on, giving
     * 11 on-steps and 10 off-steps, about 21 s in all.
     */
    private void sos(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sets the gate for this run; once a stop tap clears it, each remaining step skips
                // its body without sleeping, so the loop ends at once.
                mActive = true;
                try{

                    for(int i=0;i<=20;i++){
                        if(mActive){
                            // Image changes go through runOnUiThread because this loop runs off
                            // the main thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    btn_sos.setImageResource(R.mipmap.switch_on);
                                }
                            });
                            if(mSwap){
                                turnOnFlash();
                                mSwap = false;
                                // While the cycle runs, a tap on the switch stops it instead of
                                // starting a second thread; every step installs the same handler
                                // again.
                                btn_sos.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_sos.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                    }
                                });

                                // Minus now stops the cycle, hides the switch and relaunches
                                // Second.
                                minus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_sos.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                        btn_sos.setVisibility(View.INVISIBLE);
                                        Intent i = new Intent(Second.this,Second.class);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    }
                                });

                                // The sleep sits inside the active branch, so inactive steps pass
                                // with no delay.
                                Thread.sleep(1000);

                            }else{
                                turnOffFlash();
                                mSwap = true;
                                btn_sos.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_sos.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                    }
                                });

                                minus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_sos.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                        btn_sos.setVisibility(View.INVISIBLE);
                                        Intent i = new Intent(Second.this,Second.class);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    }
                                });

                                Thread.sleep(1000);

                            }
                        }
                    }
                    // Reached after all steps or right after a stop; shows the off image and
                    // rebinds the switch to start a new cycle.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn_sos.setImageResource(R.mipmap.switch_off);
                        }
                    });

                    btn_sos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sos();
                        }
                    });

                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    /**
     * Plays the pattern on the torch from a new thread, 500 ms per character, so its 17 characters
     * take about 8.5 s unless stopped. The pattern ends with '0', so a full run leaves the torch
     * off.
     */
    private void morse(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // '1' = flash on, '0' = flash off, 500 ms per step
                String pattern = "01010100010101000";
                mActive = true;
                try{

                    for(int i=0;i<pattern.length();i++){
                        // Same gate as sos(): after a stop tap, the remaining characters are
                        // skipped without sleeping.
                        if(mActive){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    btn_mor.setImageResource(R.mipmap.switch_on);
                                }
                            });
                            // Each step installs the stop handlers on minus and the switch again,
                            // so a tap during the run stops it rather than starting another.
                            if(pattern.charAt(i) == '1'){
                                turnOnFlash();
                                minus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_mor.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                        btn_mor.setVisibility(View.INVISIBLE);
                                        Intent i = new Intent(Second.this,Second.class);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    }
                                });
                                btn_mor.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_mor.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                    }
                                });
                                Thread.sleep(500);
                            }else{
                                turnOffFlash();
                                minus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_mor.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                        btn_mor.setVisibility(View.INVISIBLE);
                                        Intent i = new Intent(Second.this,Second.class);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    }
                                });
                                btn_mor.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        turnOffFlash();
                                        mActive = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                btn_mor.setImageResource(R.mipmap.switch_off);
                                            }
                                        });
                                    }
                                });
                                Thread.sleep(500);
                            }
                        }
                    }
                    // Shows the off image and rebinds the switch to start the pattern again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn_mor.setImageResource(R.mipmap.switch_off);
                        }
                    });

                    btn_mor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            morse();
                        }
                    });

                } catch (InterruptedException e) {
                    // An interrupt of this thread sends the task to the background.
                    moveTaskToBack(true);
                }
            }
        }).start();
    }

    /**
     * Plays the same pattern on the screen, white at full brightness for '1' and dark gray for
     * '0', 500 ms per step. It has no stop gate: the loop goes through every step unless the
     * thread is interrupted, and touches only change what is shown meanwhile.
     */
    private void smorse(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // '1' = white screen, '0' = dark screen, 500 ms per step
                String pattern = "01010100010101000";

                try{

                    for(int i=0;i<pattern.length();i++){

                        if(pattern.charAt(i) == '1'){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Both phases call inv(), so controls a touch brought back are
                                    // hidden again at the next step.
                                    inv();
                                    WindowManager.LayoutParams layout = getWindow().getAttributes();
                                    layout.screenBrightness =
                                            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                                    getWindow().setAttributes(layout);

                                    rel_sec.setBackgroundColor(Color.WHITE);
                                }
                            });
                            Thread.sleep(500);

                            // Installed after the step's sleep; a touch after a white step
                            // restores the controls and relaunches Second, while after a dark step
                            // it only restores them.
                            rel_sec.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    vis();
                                    Intent i = new Intent(Second.this,Second.class);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    return false;
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    inv();
                                    rel_sec.setBackgroundColor(Color.DKGRAY);
                                }
                            });
                            Thread.sleep(500);

                            rel_sec.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    vis();
                                    return false;
                                }
                            });
                        }
                    }
                    // Restores brightness and controls once the pattern has finished.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            vis();
                        }
                    });

                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the whole task is moved to the background.
        super.onBackPressed();

        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For the home key the task is moved back; every key still reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }
}
