/*
 * Robolectric tests of Second, observed only through its views, window brightness, background and
 * the shadow of its private camera. The screen modes hide the controls, set full brightness and
 * colour the background until a touch restores them. The LED modes flash the torch from a worker
 * thread that posts its steps to the main looper. Posted tasks wait until the test idles that
 * looper, so LED tests alternate real sleeps with idling, and waitFor polls a condition this way
 * against a deadline. Each test builds its own activity, set up to the resumed state.
 */
package com.app.srcecde.torchlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecondTest {

    /**
     * Every control that a screen mode hides and a touch shows again; assertControls requires all
     * of them to share one visibility.
     */
    private static final int[] CONTROLS = {R.id.minus, R.id.s_light, R.id.s_sos, R.id.s_morse,
            R.id.l_light, R.id.l_sos, R.id.l_morse};

    private final ActivityController<Second> controller =
            Robolectric.buildActivity(Second.class).setup();
    private final Second second = controller.get();
    private final View rel = second.findViewById(R.id.rel_sec);
    private final ImageButton sos = second.findViewById(R.id.sos);

    private void assertControls(int visibility) {
        for (int id : CONTROLS) {
            assertEquals(visibility, second.findViewById(id).getVisibility());
        }
    }

    private String nextStarted() {
        return shadowOf(second).getNextStartedActivity().getComponent().getClassName();
    }

    private float brightness() {
        return second.getWindow().getAttributes().screenBrightness;
    }

    /** The background colour, or 0 while it is the background image. */
    private int background() {
        Drawable d = rel.getBackground();
        if (d instanceof ColorDrawable) {
            return ((ColorDrawable) d).getColor();
        }
        // Any background other than a colour or the background image fails the test; 0 cannot be
        // mistaken for Color.WHITE or Color.DKGRAY, as both are non-zero.
        assertEquals(R.mipmap.background, shadowOf(d).getCreatedFromResId());
        return 0;
    }

    private void touch() {
        // A single ACTION_DOWN at the origin, with no matching ACTION_UP, is enough for Second to
        // end a screen mode.
        rel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private Camera camera() {
        return ReflectionHelpers.getField(second, "camera");
    }

    private String flashMode() {
        return camera().getParameters().getFlashMode();
    }

    private int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Lets a worker thread of Second work for a moment, then runs what it posted. */
    private void sleepAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // Posted tasks run only when the main looper is idled, so any steps the worker posted
        // during the sleep are applied here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Five-second deadline; each 20 ms poll also runs whatever the worker posted, which is
        // what lets the condition change.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleepAndIdle(20);
        }
    }

    /** Chooses LED SOS and taps sos, until the run is in its second step (torch off). */
    private void startSosRun() throws InterruptedException {
        second.findViewById(R.id.l_sos).performClick();
        sos.performClick();
        // Waiting for TORCH and then OFF leaves the run past its first lit step, so later checks
        // meet a run already under way.
        waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));
        waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(flashMode()));
    }

    @Test
    public void screenLightUntilTouched() {
        second.findViewById(R.id.s_light).performClick();
        assertControls(View.INVISIBLE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, brightness(), 0);
        assertEquals(Color.WHITE, background());

        touch();
        assertControls(View.VISIBLE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
        assertEquals(0, background());
    }

    @Test
    public void screenStrobeSwapsEverySecondUntilTouched() {
        second.findViewById(R.id.s_sos).performClick();
        // Runs the tasks due now, so the first step is drawn before the timed checks begin.
        shadowOf(Looper.getMainLooper()).idle();
        assertControls(View.INVISIBLE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, brightness(), 0);
        assertEquals(Color.WHITE, background());
        // White at 999 ms and dark grey at 1000 ms pin the swap period to exactly one second, and
        // the second swap shows it does not drift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Color.WHITE, background());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.DKGRAY, background());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Color.DKGRAY, background());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.WHITE, background());

        touch();
        // Three seconds would cover three swaps; the image background afterwards shows that the
        // touch stopped the strobe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertControls(View.VISIBLE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
        assertEquals(0, background());
    }

    @Test
    public void screenMorsePlaysPatternThenRestoresControls() throws InterruptedException {
        long start = System.currentTimeMillis();
        StringBuilder shown = new StringBuilder();
        second.findViewById(R.id.s_morse).performClick();
        // Runs what the worker thread posts one task at a time, so that no step goes unseen.
        while (shown.length() == 0 || rel.getBackground() instanceof ColorDrawable) {
            // The loop ends once a step has been seen and the background is back to the image; the
            // 20 s bound fails a run that never finishes.
            assertTrue("timed out", System.currentTimeMillis() - start < 20000);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            int color = background();
            // White counts as a lit step and any other colour as a dark one; 0, the image, is
            // never recorded.
            char step = color == Color.WHITE ? '1' : '0';
            // Only changes are appended, so three dark steps in a row show as one 0.
            if (color != 0 && (shown.length() == 0 || shown.charAt(shown.length() - 1) != step)) {
                shown.append(step);
            }
        }

        // 01010100010101000, each run of equal steps shown as one, at 500 ms a step.
        assertEquals("0101010101010", shown.toString());
        // 17 steps at 500 ms make 8500 ms; 100 ms of slack gives the 8400 ms lower bound.
        assertTrue(System.currentTimeMillis() - start >= 17 * 500 - 100);
        assertControls(View.VISIBLE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
    }

    @Test
    public void ledSosFlashesUntilTappedAgain() throws InterruptedException {
        startSosRun();
        // During an LED run the mode button is hidden, minus and sos stay visible, and sos shows
        // ON even on a dark step.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.l_sos).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.minus).getVisibility());
        assertEquals(View.VISIBLE, sos.getVisibility());
        assertEquals(R.mipmap.switch_on, image(sos));

        // A second tap ends the run at once: torch mode off, preview stopped and the OFF image,
        // all before any idling.
        sos.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertFalse(shadowOf(camera()).isPreviewing());
        assertEquals(R.mipmap.switch_off, image(sos));
        // The run ends: no later step lights the torch or shows ON again.
        sleepAndIdle(1200);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.mipmap.switch_off, image(sos));
    }

    @Test
    public void ledMorseStepsEvery500MsAndMinusStopsIt() throws InterruptedException {
        ImageButton morse = second.findViewById(R.id.morse);
        second.findViewById(R.id.l_morse).performClick();
        // Choosing l_morse reveals the morse button that starts the run.
        assertEquals(View.VISIBLE, morse.getVisibility());
        long start = System.currentTimeMillis();
        morse.performClick();
        // The pattern starts 0, 1: the torch stays off for one step, then lights.
        waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));
        // One dark 500 ms step comes before the first lit one; 50 ms of slack gives 450.
        assertTrue(System.currentTimeMillis() - start >= 450);
        waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(flashMode()));
        // The button keeps its ON image through the run's dark steps.
        assertEquals(R.mipmap.switch_on, image(morse));

        // Minus also stops a running pattern: torch off, OFF image, morse hidden. Because a mode
        // was chosen, it starts Second rather than MainActivity.
        second.findViewById(R.id.minus).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.mipmap.switch_off, image(morse));
        assertEquals(View.INVISIBLE, morse.getVisibility());
        assertEquals(Second.class.getName(), nextStarted());
        // 700 ms is longer than one step, so a pending step would have relit the torch by now if
        // the run had not ended.
        sleepAndIdle(700);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void minusAndLedLightOpenMainActivityUntilAModeIsChosen() {
        // With no mode chosen, minus and l_light both open MainActivity.
        second.findViewById(R.id.minus).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        second.findViewById(R.id.l_light).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());

        // Once l_sos is chosen, minus opens Second instead.
        second.findViewById(R.id.l_sos).performClick();
        second.findViewById(R.id.minus).performClick();
        assertEquals(Second.class.getName(), nextStarted());
    }

    @Test
    public void cameraReleasedOnPauseAndReopenedOnStart() throws InterruptedException {
        Camera first = camera();
        controller.pause().stop();
        // Pausing and stopping release the held camera and clear the field.
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());

        controller.restart().resume();
        // A run after the restart uses a newly opened camera.
        startSosRun();
        assertFalse(shadowOf(camera()).isReleased());
        sos.performClick();
        // Ends the run and lets any pending step pass before back is pressed.
        sleepAndIdle(1200);

        // Back sends the task to the background through moveTaskToBack.
        second.onBackPressed();
        assertTrue(shadowOf(second).isTaskMovedToBack());
    }

    @Test
    public void ledSosRunGoesOnWhenTheUserComesBack() throws InterruptedException {
        startSosRun();
        controller.pause().stop();
        // The run's next step comes while no camera is held.
        sleepAndIdle(1200);

        controller.restart().resume();
        // After the restart the run carries on with the reopened camera, lighting it and still
        // showing ON.
        waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));
        assertEquals(R.mipmap.switch_on, image(sos));
        sos.performClick();
        // Tapping sos still ends the resumed run at once.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }
}
