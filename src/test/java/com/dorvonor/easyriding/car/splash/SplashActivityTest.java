/*
 * Checks the splash screen's three mode animations and the round button that swaps the modes and
 * details views, on Robolectric's paused main looper. A fresh activity is built for each test,
 * because JUnit makes a new test object per test method.
 */
package com.dorvonor.easyriding.car.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.neoline.easyriding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void eachModeButtonPlaysItsAnimationAndResetsTheOthers() throws Exception {
        LottieAnimationView easy = activity.findViewById(R.id.lottie_mode_easy);
        LottieAnimationView normal = activity.findViewById(R.id.lottie_mode_normal);
        LottieAnimationView pro = activity.findViewById(R.id.lottie_mode_pro);
        // The Lottie compositions load off the main thread, so this waits up to 200 rounds of a 10
        // ms sleep and a 10 ms idle until all three are loaded.
        for (int i = 0; i < 200 && (easy.getComposition() == null || normal.getComposition() == null || pro.getComposition() == null); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // shown, as on a device: Robolectric leaves the window GONE, so Lottie would wait to play
        for (LottieAnimationView mode : new LottieAnimationView[]{easy, normal, pro}) {
            mode.getDrawable().setVisible(true, false);
        }
        activity.findViewById(R.id.button_mode_easy).performClick();
        assertTrue(easy.isAnimating());
        assertFalse(normal.isAnimating());
        // 100 ms of looper time move the playing animation past its start.
        idle(100);
        assertTrue(easy.getProgress() > 0);

        activity.findViewById(R.id.button_mode_pro).performClick();
        // Choosing pro stops easy and winds easy and normal back to progress 0 while pro plays.
        assertFalse(easy.isAnimating());
        assertEquals(0f, easy.getProgress(), 0f);
        assertEquals(0f, normal.getProgress(), 0f);
        assertTrue(pro.isAnimating());
    }

    @Test
    public void theRoundButtonSwapsModesAndDetailsIgnoringTapsMidSwap() {
        View modes = activity.findViewById(R.id.modes);
        View details = activity.findViewById(R.id.details);
        View change = activity.findViewById(R.id.button_change);
        assertEquals(View.INVISIBLE, details.getVisibility());

        // The second click falls during the swap and is ignored, so after 1000 ms one swap has
        // happened: details fully shown and the button turned 180°.
        change.performClick();
        change.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(View.INVISIBLE, modes.getVisibility());
        assertEquals(1f, details.getAlpha(), 0f);
        assertEquals(180f, change.getRotation(), 0f);

        // A further click swaps back and turns the button back to 0°.
        change.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, modes.getVisibility());
        assertEquals(View.INVISIBLE, details.getVisibility());
        assertEquals(0f, change.getRotation(), 0f);
    }
}
