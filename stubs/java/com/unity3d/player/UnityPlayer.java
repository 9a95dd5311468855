/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a FrameLayout with a
 * plain placeholder where the game would draw, which tells whether the game runs or is paused.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private final TextView game;

    public UnityPlayer(Context context) {
        super(context);
        game = new TextView(context);
        game.setGravity(Gravity.CENTER);
        game.setTextColor(Color.WHITE);
        game.setBackgroundColor(0xFF37474F);
        addView(game, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pause();
    }

    public void addViewToPlayer(View view, boolean requestFocus) {
        addView(view);
        if (requestFocus) {
            view.requestFocus();
        }
    }

    public void removeViewFromPlayer(View view) {
        removeView(view);
    }

    /**
     * Only the label changes; Unity's pause halts the running game.
     */
    public void pause() {
        game.setText("Unity 游戏（已暂停）");
    }

    public void resume() {
        game.setText("Unity 游戏（运行中）");
    }
}
