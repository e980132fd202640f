/*
 * Shows three mode buttons, each paired with a Lottie animation, and a toggle button that swaps a
 * modes panel with a details panel using two prebuilt animator sets. onCreate must run before any
 * click: it finds the views, registers this activity as the click listener for all four buttons,
 * puts the modes panel on screen and builds both AnimatorSets. The flags modesVisible and
 * animating are shared between onClick and the animator listeners. Start listeners set animating
 * and flip modesVisible, and end listeners clear animating, so onClick can choose which set to run
 * and ignore toggle taps while a swap is playing.
 */
package com.dorvonor.easyriding.car.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.neoline.easyriding.R;

import display.DimenUtils;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    LottieAnimationView normalModeView;
    LottieAnimationView proModeView;
    LottieAnimationView easyModeView;
    ImageView modeToggleButton;
    AnimatorSet toDetailsAnimator;
    AnimatorSet toModesAnimator;
    /**
     * modesVisible tells onClick which panel is on screen and so which set to start. animating
     * blocks the toggle during a swap. Both are written by the listeners built in onCreate.
     * modesVisible starts false as a field default, but onCreate sets it to true before any click
     * can arrive.
     */
    boolean modesVisible, animating = false;

    @Override
    public void onClick(View v) {
        // Every mode button makes the same three cancelAnimation() calls first, then calls
        // playAnimation() on its own view and sets the other two to progress 0.
        switch (v.getId()) {
            case R.id.button_mode_easy:
                easyModeView.cancelAnimation();
                normalModeView.cancelAnimation();
                proModeView.cancelAnimation();
                easyModeView.playAnimation();
                normalModeView.setProgress(0);
                proModeView.setProgress(0);
                break;
            case R.id.button_mode_normal:
                easyModeView.cancelAnimation();
                normalModeView.cancelAnimation();
                proModeView.cancelAnimation();
                easyModeView.setProgress(0);
                normalModeView.playAnimation();
                proModeView.setProgress(0);
                break;
            case R.id.button_mode_pro:
                easyModeView.cancelAnimation();
                normalModeView.cancelAnimation();
                proModeView.cancelAnimation();
                easyModeView.setProgress(0);
                normalModeView.setProgress(0);
                proModeView.playAnimation();
                break;
            case R.id.button_change:
                // A toggle tap during a swap is dropped, so both sets never animate the same
                // panels' alpha and translation at once.
                if (animating) break;
                // The last set's start listener flipped modesVisible, so it names the panel now
                // showing; right after onCreate it is true and the first tap runs
                // toDetailsAnimator.
                if (modesVisible) {
                    toDetailsAnimator.start();
                } else {
                    toModesAnimator.start();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_controller);
        easyModeView = findViewById(R.id.lottie_mode_easy);
        normalModeView = findViewById(R.id.lottie_mode_normal);
        proModeView = findViewById(R.id.lottie_mode_pro);
        modeToggleButton = findViewById(R.id.button_change);
        ConstraintLayout eco = findViewById(R.id.button_mode_easy);
        ConstraintLayout normal = findViewById(R.id.button_mode_normal);
        ConstraintLayout power = findViewById(R.id.button_mode_pro);
        ConstraintLayout details = findViewById(R.id.details);
        ConstraintLayout modes = findViewById(R.id.modes);
        // The starting state matches the end state of toModesAnimator: details hidden, modes
        // shown, flag true.
        details.setVisibility(View.INVISIBLE);
        modes.setVisibility(View.VISIBLE);
        modesVisible = true;
        modeToggleButton.setOnClickListener(this);
        normal.setOnClickListener(this);
        eco.setOnClickListener(this);
        power.setOnClickListener(this);

        //Animations
        toDetailsAnimator = new AnimatorSet();
        // ObjectAnimator finds each view property by name (alpha, translationY, rotation). Modes
        // fades out while moving from its current offset to 50 dp down. Details fades in while
        // moving from 100 dp below its current offset up to 0.
        ObjectAnimator modesAlphaOut = ObjectAnimator.ofFloat(modes, "alpha", 1, 0).setDuration(400),
                modesTranslateY = ObjectAnimator.ofFloat(modes, "translationY", modes.getTranslationY(), DimenUtils.dp2px(50)).setDuration(400),
                detailsAlphaIn = ObjectAnimator.ofFloat(details, "alpha", 0, 1).setDuration(400),
                detailsTranslateY = ObjectAnimator.ofFloat(details, "translationY", details.getTranslationY() + DimenUtils.dp2px(100), 0).setDuration(400),
                buttonRotate = ObjectAnimator.ofFloat(modeToggleButton, "rotation", 0, 180).setDuration(400);
        // The outgoing panel and the button rotation start together; the incoming panel starts 200
        // ms later. Each animator runs 400 ms, so a swap takes 600 ms.
        toDetailsAnimator.play(modesAlphaOut).with(modesTranslateY).with(buttonRotate);
        toDetailsAnimator.play(detailsAlphaIn).with(detailsTranslateY).after(200);
        // Details stays INVISIBLE until its fade-in actually starts, 200 ms into the swap, so it
        // cannot be seen or tapped before then.
        detailsAlphaIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                details.setVisibility(View.VISIBLE);
            }
        });
        // The start callback fires at once, so a tap during the 600 ms swap is ignored and the
        // next tap picks the reverse set. The end callback hides the faded-out modes panel and
        // re-enables the toggle.
        toDetailsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                modes.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
                modesVisible = false;
            }
        });

        // This is the reverse swap. The same local variables are reused, but the fade-out and
        // slide now target details, the fade-in and slide target modes, and the button turns back
        // from 180 to 0 degrees. Timing is the same as the forward set.
        toModesAnimator = new AnimatorSet();
        modesAlphaOut = ObjectAnimator.ofFloat(details, "alpha", 1, 0).setDuration(400);
        modesTranslateY = ObjectAnimator.ofFloat(details, "translationY", modes.getTranslationY(), DimenUtils.dp2px(50)).setDuration(400);
        detailsAlphaIn = ObjectAnimator.ofFloat(modes, "alpha", 0, 1).setDuration(400);
        detailsTranslateY = ObjectAnimator.ofFloat(modes, "translationY", details.getTranslationY() + DimenUtils.dp2px(100), 0).setDuration(400);
        buttonRotate = ObjectAnimator.ofFloat(modeToggleButton, "rotation", 180, 0).setDuration(400);
        toModesAnimator.play(modesAlphaOut).with(modesTranslateY).with(buttonRotate);
        toModesAnimator.play(detailsAlphaIn).with(detailsTranslateY).after(200);
        // Modes becomes VISIBLE only when its fade-in begins, 200 ms after the details fade-out
        // starts.
        detailsAlphaIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                modes.setVisibility(View.VISIBLE);
            }
        });
        // This mirrors the forward listener: start marks a swap as running and modes as shown, and
        // end hides details and lets the next toggle through.
        toModesAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                details.setVisibility(View.INVISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
                modesVisible = true;
            }
        });
    }
}
