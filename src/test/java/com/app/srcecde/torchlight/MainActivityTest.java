/*
 * Robolectric tests that drive MainActivity through an ActivityController and check the torch
 * through the shadow of its camera. JUnit builds a new test instance for each test method, so the
 * field initialisers give every test its own activity, already set up to the resumed state. The
 * private camera field is read by reflection. The switch's state is read from the resource id its
 * drawable was loaded from.
 */
package com.app.srcecde.torchlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();
    private final ImageButton btnSwitch = main.findViewById(R.id.btnSwitch);

    private Camera camera() {
        // Reads the activity's private field by reflection; it is null once the activity has
        // released the camera.
        return ReflectionHelpers.getField(main, "camera");
    }

    private int image() {
        // getCreatedFromResId gives the resource the drawable came from, so comparing it with
        // R.mipmap.switch_on or switch_off tells which image is shown.
        return shadowOf(btnSwitch.getDrawable()).getCreatedFromResId();
    }

    /** Starts the app as a launcher does: the manifest's MAIN / LAUNCHER activity. */
    @Test
    public void launcherIntentStartsMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // Starting the resolved class with the launcher intent must give MainActivity showing the
        // OFF image.
        Activity started = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(started instanceof MainActivity);
        assertEquals(R.mipmap.switch_off, shadowOf(
                ((ImageButton) started.findViewById(R.id.btnSwitch)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchTurnsTorchOnThenOff() {
        btnSwitch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(R.mipmap.switch_on, image());

        btnSwitch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(shadowOf(camera()).isPreviewing());
        assertEquals(R.mipmap.switch_off, image());
    }

    @Test
    public void pauseReleasesCameraAndSwitchShowsOff() {
        btnSwitch.performClick();
        // Kept so the released camera can still be checked after the activity clears its field.
        Camera lit = camera();

        controller.pause().stop();
        assertTrue(shadowOf(lit).isReleased());
        // onPause reset isFlashOn, so the switch shows OFF even though the torch was lit.
        assertEquals(R.mipmap.switch_off, image());

        controller.restart().resume();
        // The restart reopened the camera in onStart, and isFlashOn is false, so this tap lights
        // the new camera instead of turning it off.
        btnSwitch.performClick();
        assertFalse(shadowOf(camera()).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void plusOpensSecond() {
        main.findViewById(R.id.plus).performClick();
        // The intent that the plus listener handed to startActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Second.class.getName(), next.getComponent().getClassName());
    }
}
