/*
 * Plays the window's entrance and exit: a 333 ms alpha fade for the dimmed background and, for the
 * panel, a scale, a fade, or a combined fade, scale and slide chosen by the configured "window"
 * animation style. The constructor builds all four animations once from the window size. animateIn
 * and animateOut then attach the caller's listener to the panel animation and start both
 * animations together, so that listener reports when the panel transition ends. setAnimation can
 * rebuild them with another style or duration.
 */
package im.getsocial.sdk.UI;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import im.getsocial.sdk.GetSocial;

public class ScreenAnimator {
	/**
	 * Used as the panel duration when the constructor picks the style, and always as the
	 * background fade's duration, whatever duration setAnimation receives.
	 */
	private static final int DEFAULT_DURATION = 333;
	
	private Animation backgroundAnimationIn;
	private Animation backgroundAnimationOut;
	private Animation animationIn;
	private Animation animationOut;

	/**
	 * Window size, used only to put the scale pivot at the window centre.
	 */
	private int windowWidth, windowHeight;

	/**
	 * Parameters of the last built animations; they are stored as fields but read only inside
	 * setAnimation.
	 */
	private float alphaFrom;
	private float alphaTo;

	private float scaleFromX;
	private float scaleToX;
	private float scaleFromY;
	private float scaleToY;
	private float scalePivotX;
	private float scalePivotY;

	private float translateFromX;
	private float translateToX;
	private float translateFromY;
	private float translateToY;
	
	public ScreenAnimator(int windowWidth, int windowHeight) {
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
		
		setAnimation(GetSocial.getInstance().getConfiguration().getAnimationStyle("window"), DEFAULT_DURATION);
	}
	
	/**
	 * Any style value other than the scale and fade constants falls through to the combined fade,
	 * scale and slide.
	 */
	public void setAnimation(int animation, int duration) {
		switch (animation) {
		case GetSocial.ANIMATION_SCALE: // zoom
			scaleFromX = 0;
			scaleToX   = 1;
            scaleFromY = 0;
            scaleToY   = 1;
            
            // Integer division before the float conversion: a 601 px wide window puts the pivot at
            // x = 300.
            scalePivotX = windowWidth / 2;
            scalePivotY = windowHeight / 2;
			
			animationIn = new ScaleAnimation(
					scaleFromX, scaleToX,
					scaleFromY, scaleToY,
					scalePivotX, scalePivotY);
			animationIn.setDuration(duration);
			animationIn.setInterpolator(new DecelerateInterpolator());
			
			// The out animation is the in animation reversed, with an accelerating interpolator so
			// the panel speeds up as it shrinks away.
			animationOut = new ScaleAnimation(
					scaleToX, scaleFromX,
					scaleToY, scaleFromY,
					scalePivotX, scalePivotY);
			animationOut.setDuration(duration);
			animationOut.setInterpolator(new AccelerateInterpolator());
			
			break;
		case GetSocial.ANIMATION_FADE: // fade
			alphaFrom = 0;
			alphaTo   = 1;

			animationIn = new AlphaAnimation(alphaFrom, alphaTo);
			animationIn.setDuration(duration);
			animationIn.setInterpolator(new AccelerateDecelerateInterpolator());
			
			animationOut = new AlphaAnimation(alphaTo, alphaFrom);
			animationOut.setDuration(duration);
			animationOut.setInterpolator(new AccelerateDecelerateInterpolator());
			
			break;
		default: // zoom, fade and slide
			alphaFrom = 0;
			alphaTo   = 1;
			AlphaAnimation alpha = new AlphaAnimation(alphaFrom, alphaTo);
			alpha.setDuration(duration);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());

			scaleFromX  = 0.5f;
			scaleToX    = 1.0f;
            scaleFromY  = 0.5f;
            scaleToY    = 1.0f;
            
            scalePivotX = windowWidth / 2;
            scalePivotY = windowHeight / 2;
			ScaleAnimation scale = new ScaleAnimation(
					scaleFromX, scaleToX,
					scaleFromY, scaleToY,
					scalePivotX, scalePivotY);
            scale.setInterpolator(new DecelerateInterpolator());
            
            translateFromX = 0.0f;
            translateToX   = 0.0f;
            // The panel starts a quarter of its own height below its place and slides up; on exit
            // it slides back down by the same amount.
            translateFromY = 0.25f;
            translateToY   = 0.0f;
            TranslateAnimation translate = new TranslateAnimation(
            		Animation.RELATIVE_TO_SELF, translateFromX,
            		Animation.RELATIVE_TO_SELF, translateToX,
            		Animation.RELATIVE_TO_SELF, translateFromY,
            		Animation.RELATIVE_TO_SELF, translateToY);
            
            // With shareInterpolator false, each child keeps its own interpolator, while the set's
            // duration is applied to all three children.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.setDuration(duration);
            animationSet.addAnimation(alpha);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(translate);
			
			animationIn = animationSet;

			alpha = new AlphaAnimation(alphaTo, alphaFrom);
			alpha.setDuration(duration);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());

			scale = new ScaleAnimation(
					scaleToX, scaleFromX,
					scaleToY, scaleFromY,
					scalePivotX, scalePivotY);
            scale.setInterpolator(new AccelerateInterpolator());
            
            translate = new TranslateAnimation(
            		Animation.RELATIVE_TO_SELF, translateToX,
            		Animation.RELATIVE_TO_SELF, translateFromX,
            		Animation.RELATIVE_TO_SELF, translateToY,
            		Animation.RELATIVE_TO_SELF, translateFromY);
            
            animationSet = new AnimationSet(false);
            animationSet.setDuration(duration);
            animationSet.addAnimation(alpha);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(translate);
			
			animationOut = animationSet;

			break;
		}

		// The background fade ignores the duration argument and always uses the default.
		backgroundAnimationIn = new AlphaAnimation(0, 1);
		backgroundAnimationIn.setDuration(DEFAULT_DURATION);
		backgroundAnimationIn.setInterpolator(new AccelerateDecelerateInterpolator());
		backgroundAnimationOut = new AlphaAnimation(1, 0);
		backgroundAnimationOut.setDuration(DEFAULT_DURATION);
		backgroundAnimationOut.setInterpolator(new AccelerateDecelerateInterpolator());
	}
	
	public void animateIn(View background, View screen) {
		animateIn(background, screen, null);
	}
	
	public void animateIn(View background, View screen, Animation.AnimationListener listener) {
		// The listener is set on the shared panel animation, so it replaces any listener from an
		// earlier call; passing null clears it.
		animationIn.setAnimationListener(listener);
		background.startAnimation(backgroundAnimationIn);
		screen.startAnimation(animationIn);
	}
	
	public void animateOut(View background, View screen) {
		animateOut(background, screen, null);
	}
	
	public void animateOut(View background, View screen, Animation.AnimationListener listener) {
		animationOut.setAnimationListener(listener);
		background.startAnimation(backgroundAnimationOut);
		screen.startAnimation(animationOut);
	}
}
