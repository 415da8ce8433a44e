// Stand-in for the fragment animations library's MoveAnimation, written for this app (not the
// library itself). A fragment slides in (enter) or out along the given direction:
// UP (1), DOWN (2), LEFT (3) or RIGHT (4), by a full width or height of the fragment's view.
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public final class MoveAnimation {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private MoveAnimation() {
    }

    /**
     * Moving LEFT, an entering view comes from the right edge and a leaving one goes out on the
     * left; the other directions work the same way.
     */
    public static Animation create(int direction, boolean enter, long duration) {
        float dx = 0f;
        float dy = 0f;
        switch (direction) {
            case UP:
                dy = -1f;
                break;
            case DOWN:
                dy = 1f;
                break;
            case LEFT:
                dx = -1f;
                break;
            case RIGHT:
            default:
                dx = 1f;
                break;
        }
        // Enter: from -move to 0. Exit: from 0 to +move.
        float fromX = enter ? -dx : 0f;
        float fromY = enter ? -dy : 0f;
        float toX = enter ? 0f : dx;
        float toY = enter ? 0f : dy;
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
