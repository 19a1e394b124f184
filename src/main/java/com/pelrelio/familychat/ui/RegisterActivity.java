/*
 * Collects a username and a password typed twice; when the two passwords match it returns them as
 * a RESULT_OK intent with action REGISTER_TAG and finishes. A mismatch sets an error on the repeat
 * field and keeps the screen open; empty values are not checked. Back presses first play a
 * circular reveal that shrinks the card toward the floating button, and the normal back handling
 * runs only when that animation ends.
 */
package com.pelrelio.familychat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.AppFonts;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Value placed under EXTRA_ACTION in the result intent.
     */
    public static String REGISTER_TAG = "register";

    CardView cardView;
    FloatingActionButton fab;
    private EditText usernameField;
    private EditText passwordField;
    private EditText repeatPasswordField;

    /**
     * The only check is that both password fields are equal; for example, two empty passwords pass
     * and are returned.
     */
    public void clickRegister(View v)
    {
        try {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String repeatpassword = repeatPasswordField.getText().toString();
            if (!password.equals(repeatpassword)) {
                repeatPasswordField.setError(getString(R.string.passwordsnomatch));
                return;
            }

            // Prepare result
            Intent data = new Intent();
            data.putExtra(AppFonts.EXTRA_USERNAME, username);
            data.putExtra(AppFonts.EXTRA_PASSWORD, password);
            data.putExtra(AppFonts.EXTRA_ACTION, REGISTER_TAG);

            // The fields go back to the caller as result extras and the activity closes at once.
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception ex) {
        }
    }

    /**
     * Back goes to animateClose, which calls the superclass back handling only from the
     * animation's end callback.
     */
    @Override
    public void onBackPressed() {
        try {
            animateClose();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        /* Standart initialization stuff */
        fab = (FloatingActionButton) findViewById(R.id.fab);
        cardView = (CardView) findViewById(R.id.cv_add);
        usernameField = (EditText) findViewById(R.id.et_username);
        passwordField = (EditText) findViewById(R.id.et_password);
        repeatPasswordField = (EditText) findViewById(R.id.et_repeatpassword);

        initViews();
    }

    public void initViews() {
    }

    /**
     * Circle centred at the top middle of the card, shrinking from the card height to half the
     * button width over 500 ms. For example, a 600 px high card and a 112 px wide button go from
     * radius 600 to 56.
     */
    public void animateClose() {
        try
        {
        /* Creates the anim */
        Animator anim = ViewAnimationUtils.createCircularReveal(cardView,    /* The view to be animated */
                /* The center of the circle where the anim initiates. */
                cardView.getWidth() / 2, 0,

                cardView.getHeight(),                  /* Initial radius. */
                fab.getWidth() / 2);                                  /* Final radius. */

        // AccelerateInterpolator starts slowly and speeds up toward the end of the shrink.
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());

        /* Anim callbacks */
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    super.onAnimationStart(animation);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // Hidden at the end because the card is drawn at full size again once the
                    // reveal animator finishes.
                    cardView.setVisibility(View.INVISIBLE);

                    super.onAnimationEnd(animation);
                    // The button icon is set to ic_signup before the activity goes back.
                    fab.setImageResource(R.drawable.ic_signup);
                    // Calls AppCompatActivity.onBackPressed directly; calling the overridden
                    // method would start animateClose again.
                    RegisterActivity.super.onBackPressed();
                } catch (Exception ex) {
                }
            }
        });

        /* Start Anim */
        anim.start();
        } catch (Exception ex) {
        }
    }
}
