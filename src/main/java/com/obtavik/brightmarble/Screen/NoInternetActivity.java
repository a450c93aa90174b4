/*
 * Shows a screen for when there is no network connection, with a retry action. The fade animation
 * is loaded once in onCreate and replayed on the tapped view on each check. When
 * Constant.isNetworkAvailable reports a connection, the screen opens MainActivity and closes
 * itself.
 */
package com.obtavik.brightmarble.Screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavik.brightmarble.MainActivity;
import com.obtavik.brightmarble.R;
import com.obtavik.brightmarble.Utils.Constant;

public class NoInternetActivity extends AppCompatActivity {

    private Animation mAlphaAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation);
    }

    /**
     * Its public signature with a single View parameter is the form Android requires for a layout
     * onClick handler.
     */
    public void checkInternet(View view) {
        view.startAnimation(mAlphaAnimation);
        if (Constant.isNetworkAvailable(this)) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish();
        }
    }
}
