/*
 * Gives a view a separate look while activated: a theme-accent background and, on API 21 and
 * later, a raise animator, swapped in for the view's own background and animator. The constructor
 * builds the activated pair and captures the view's current background and animator as the normal
 * pair. setActivated only forwards to the view, while updateActivatedState does the swap, and only
 * when the tracked flag changes. The setters let callers replace either background, applying it at
 * once when it matches the current state.
 */
package com.belvitro.view.state;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.R;

public class StateListDelegate extends ViewDelegate implements StateTarget {
    /**
     * Shown while activated; by default a state list that draws the accent color only in the
     * activated state.
     */
    private Drawable activatedBackground;
    private StateListAnimator activatedAnimator;
    private Drawable normalBackground;
    private StateListAnimator normalAnimator;

    /**
     * Last state handled by updateActivatedState, starting false, so the setters know which
     * background is currently on the view.
     */
    private boolean activated;
    private MultiSelector listener;

    public StateListDelegate(View view, MultiSelector listener) {
        super(view, listener);
        this.listener = listener;
        if (Build.VERSION.SDK_INT >= 21) {
            Context context = view.getContext();
            this.activatedAnimator = Build.VERSION.SDK_INT >= 21 ? AnimatorInflater
                    .loadStateListAnimator(context, R.anim.raise) : null;
            // Captured before anything replaces it, so deactivating restores the animator the view
            // had at construction.
            this.normalAnimator = view.getStateListAnimator();
        }
        // Accent color background, shown only in the activated state
        Context context = view.getContext();
        TypedValue color = new TypedValue();
        // Resolves the accent attribute through the theme, following references, so color.data
        // holds the final ARGB value given to the ColorDrawable.
        context.getTheme().resolveAttribute(R.attr.colorAccent, color, true);
        Drawable background = new ColorDrawable(color.data);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { android.R.attr.state_activated }, background);
        // A state list uses its first matching entry and the wildcard matches every state, so it
        // must come after the activated entry; its null drawable leaves nothing drawn outside the
        // activated state.
        stateList.addState(StateSet.WILD_CARD, null);
        this.setActivatedBackground(stateList);
        // Because activated is still false here, the setter above only stored the state list,
        // while this call reapplies the view's existing background as the normal one.
        this.setNormalBackground(view.getBackground());
    }

    /**
     * Set the background used when {@link #setActivated(boolean) activated}.
     * @param background the new background
     * @see #setNormalBackground(Drawable)
     */
    public final void setActivatedBackground(Drawable background) {
        this.activatedBackground = background;
        if (this.activated) {
            // Applied only if currently activated; otherwise it waits for the next switch in
            // updateActivatedState.
            this.view.setBackgroundDrawable(background);
        }
    }

    /**
     * Set the normal (unactivated) background.
     * @param background the new background
     * @see #setActivatedBackground(Drawable)
     */
    public final void setNormalBackground(Drawable background) {
        this.normalBackground = background;
        if (!this.activated) {
            this.view.setBackgroundDrawable(normalBackground);
        }
    }

    /**
     * Clear the state list animator used when activated.
     * @see #clearNormalAnimator()
     */
    public final void clearActivatedAnimator() {
        // Takes effect at the next state change: activating then sets no animator on the view.
        this.activatedAnimator = null;
    }

    /**
     * Clear the state list animator used when not activated.
     * @see #clearActivatedAnimator()
     */
    public final void clearNormalAnimator() {
        this.normalAnimator = null;
    }

    @Override
    public final void setActivated(boolean activated) {
        // Changes only the view's state; the background and animator swap happens in
        // updateActivatedState.
        this.view.setActivated(activated);
    }

    /**
     * Swap the background and state list animator when the activation status changes.
     * @see #setActivated(boolean)
     */
    @Override
    public void updateActivatedState(boolean activated) {
        // Comparing with the stored flag makes repeated calls with the same value do nothing, e.g.
        // a second updateActivatedState(true) leaves the current background and animator in place.
        boolean sync = activated != this.activated;
        this.activated = activated;
        if (sync) {
            Drawable background = activated ? this.activatedBackground : this.normalBackground;
            this.view.setBackgroundDrawable(background);
            if (background != null) {
                // Jumps straight to the drawable's current state so the swap shows without a
                // transition; the animator below gets the same treatment.
                background.jumpToCurrentState();
            }
            if (Build.VERSION.SDK_INT >= 21) {
                StateListAnimator animator = activated ? this.activatedAnimator
                        : this.normalAnimator;
                this.view.setStateListAnimator(animator);
                if (animator != null) {
                    animator.jumpToCurrentState();
                }
            }
        }
    }
}
