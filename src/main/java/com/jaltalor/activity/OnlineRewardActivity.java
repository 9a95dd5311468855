/*
 * Builds its screen in code, with no layout resource: a vertical, centred column that holds the
 * reward message and a back button. The button only finishes the activity, which returns to
 * whatever screen started it.
 */
package com.jaltalor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.R;

/**
 * The screen the reward claim opens: a message and a way back.
 */
public class OnlineRewardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText(R.string.a_online_reward);
        Button back = new Button(this);
        back.setText(R.string.a_back);
        // Finishing is the only action here, and no result is set for the caller.
        back.setOnClickListener(v -> finish());
        layout.addView(message);
        layout.addView(back);
        setContentView(layout);
    }
}
