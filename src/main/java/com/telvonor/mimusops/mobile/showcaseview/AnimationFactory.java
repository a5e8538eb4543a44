package com.telvonor.mimusops.mobile.showcaseview;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;

/**
 * The definition of Animation Factory class, which could be overridden
 * in order to produce different animation set.
 */
interface AnimationFactory {

    /**
     * An listener to be fired while the fading animation is started.
     */
    interface AnimationStartListener {
        /**
         * Callback will be run if the animation is started.
         */
        void onAnimationStart();
    }

    /**
     * An listener to be fired while the fading animation is ended.
     */
    interface AnimationEndListener {
        /**
         * Callback will be run if the animation is ended.
         */
        void onAnimationEnd();
    }

    /**
     * Fading in view, on which this method is called, with
     * specified listener and duration.
     *
     * @param view the View is to be faded in.
     * @param duration the length of animation.
     * @param listener callback listener before animation is started.
     */
    void fadeInView(View view, long duration, AnimationStartListener listener);

    /**
     * Fading ou view, on which this method is called, with
     * specified listener and duration.
     *
     * @param view the View is to be faded out.
     * @param duration the length of animation.
     * @param listener callback listener after animation is ended.
     */
    void fadeOutView(View view, long duration, AnimationEndListener listener);

    /**
     * move view(s) to specified destination point.
     *
     * @param showcaseView the ShowcaseView which will be moved to.
     * @param point the destination point.
     */
    void animateTargetToPoint(ShowcaseView showcaseView, Point point);
}
