package com.ellalor.file.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) ||
                dependency instanceof ScrollHideLayout;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0) {
            // User scrolled down -> hide the dependent layouts
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View view : dependencies) {
                if (view instanceof ScrollHideLayout) {
                    hide((ScrollHideLayout) view);
                }
            }

        } else if (dyConsumed < 0) {

            // User scrolled up -> show the dependent layouts
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View view : dependencies) {
                if (view instanceof ScrollHideLayout) {
                    show((ScrollHideLayout) view);
                }
            }
        }
    }

    // 0: idle, 1: hiding, 2: showing
    int visibilityState = 0;

    // Per-view state, using the same values as above
    private final Map<View, Integer> viewStates = new WeakHashMap<>();

    private int stateOf(View view) {
        Integer state = viewStates.get(view);
        return state == null ? 0 : state;
    }

    void show(final View view) {

        if (isAlreadyShown(view)) {
            return;
        }

        view.animate().cancel();

        if (canAnimate(view)) {
            viewStates.put(view, 2);
            if (view.getVisibility() != View.VISIBLE) {
                // If the view isn't visible currently, we'll animate it from zero size
                view.setAlpha(0f);
                view.setScaleY(0f);
                view.setScaleX(0f);
            }

            view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(200L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewStates.put(view, 0);
                        }
                    });
        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
            view.setScaleY(1f);
            view.setScaleX(1f);
        }
    }

    void hide(final View view) {

        if (isAlreadyHidden(view)) {
            return;
        }

        view.animate().cancel();

        if (canAnimate(view)) {

            viewStates.put(view, 1);

            view.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .alpha(0f)
                    .setDuration(200L)
                    .setListener(new AnimatorListenerAdapter() {
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            // Set cancelled to false on start
                            cancelled = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Set cancelled to true on cancel
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewStates.put(view, 0);
                            if (!cancelled) {
                                view.setVisibility(View.GONE);
                            }

                        }
                    });

        } else {
            view.setVisibility(View.GONE);
        }
    }

    boolean isAlreadyShown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // The view isn't visible, so it only counts as shown while animating in
            return stateOf(view) == 2;
        } else if (stateOf(view) == 1) {
            // The view is visible, but currently animating away
            return false;
        } else {
            // The view is visible and not animating away
            return true;
        }
    }

    private boolean canAnimate(View view) {
        return ViewCompat.isLaidOut(view) && !view.isInEditMode();
    }

    boolean isAlreadyHidden(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // The view is visible, so it only counts as hidden while animating away
            return stateOf(view) == 1;
        } else if (stateOf(view) == 2) {
            // The view is not visible, but currently animating in
            return false;
        } else {
            // The view isn't visible and we're not animating in, so the view is already hidden.
            return true;
        }
    }
}
