/*
 * Shows each new bitmap in a fresh center-cropped ImageView and animates the change between at
 * most two children. The two-argument constructor reads the default preferences and starts with
 * fade in and out. On every switch, setBitmap asks getRandomAnimation for a new in-animation and,
 * when out_animations is on, turns the previous in-animation into the out-animation.
 * getRandomAnimation builds its animations and interpolators lists only while animations is empty
 * and reuses them afterwards, so the preferences it reads are sampled once per instance.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** MyImageSwitcher - (extends) ImageSwitcher 
 * Switches the ImageSwicherFactory between two images. 
 * Also sets the animations during the image transitions. 
 * cross - fades between the photos.
 */
public class MyImageSwitcher extends ImageSwitcher {
	static String TAG = "CWW MyImageSwitcher";
	/**
	 * Read by getRandomAnimation for the animation kinds and the bounce and combine choices;
	 * assigned in the two-argument constructor.
	 */
	SharedPreferences prefs; 
	/**
	 * Loaded animations, each treated as an AnimationSet whose first child is what gets picked;
	 * filled only while empty.
	 */
	List<Animation> animations = new ArrayList<Animation>();
	/**
	 * Four standard interpolators, plus bounce and overshoot when daydream_bounce is on; filled in
	 * the same pass as animations, and one is chosen at random for each set.
	 */
	List<Interpolator> interpolators = new ArrayList<Interpolator>();
	
	/**
	 * Used by setBitmap to create each ImageView; assigned in the two-argument constructor.
	 */
	private Context context;
    public MyImageSwitcher(Context context) {
        super(context);
    }

    /**
     * Fade in and out are set up front so the first switch is animated before getRandomAnimation
     * has run; a load failure is only logged.
     */
    public MyImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
            this.setInAnimation(animation);
            animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
            this.setOutAnimation(animation);
        }catch(Exception e){
        	Log.e(TAG, e.toString(), e);
        }
    }
    /**
     * Builds a new view for each bitmap, so the outgoing view keeps its picture while both
     * animations play; any exception is logged and the rest of the switch is dropped.
     */
    public void setBitmap(Bitmap b)
    {
    	try{
	    	ImageView image = new ImageView(context);
	    	image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	// Reuses the previous image's in-animation, when there is one, as this switch's
	    	// out-animation, replayed through ReverseInterpolator.
	    	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("out_animations", false) && getInAnimation() != null) {
	    		Animation anim = getInAnimation();
	    		anim.setInterpolator(new ReverseInterpolator());
	    		this.setOutAnimation(anim);
	    	}
	    	// Returns a new AnimationSet each time, or null after an error; a null in-animation
	    	// also keeps the reuse step above from running on the next switch.
	    	Animation anim = getRandomAnimation();
	    	this.setInAnimation(anim);
	    	image.setImageBitmap(b);
	    	// Keeps at most two children: the oldest is removed before the new view is added and
	    	// shown with showNext.
	    	if(this.getChildCount() == 2)
	    		this.removeViewAt(0);
	    	this.addView(image);
	    	this.showNext();
    	}catch(Exception e){
    		Log.e(TAG, e.toString(), e);
    	}
    }
    
    
    /**
     * Returns a new AnimationSet holding one or two picked animations whose classes differ, driven
     * by one randomly chosen interpolator.
     */
    private Animation getRandomAnimation() {
    	Animation anim = null;
    	try{
	    	if(animations.isEmpty()){
				// Kinds are matched by substring, so one stored value naming several of fade,
				// slide, zoom, stretch and rotate enables each of them; the default is fade only.
				String animationsList = prefs.getString("daydream_animations", "fade");
				// Loaded whether or not fade is chosen, but added only when it is. If no kind
				// matches, the list stays empty, the pick below throws, the catch returns null,
				// and the next call tries to fill the list again.
				anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
				if(animationsList.contains("fade")) {
					animations.add(anim);
				}
				if(animationsList.contains("slide")) {
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.right2left_enter);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.left2right_enter);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.top2bottom_enter);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.bottom2top_enter);
					animations.add(anim);
					
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.diagonal_enter1);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.diagonal_enter2);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.diagonal_enter3);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.diagonal_enter4);
					animations.add(anim);
				}
				if(animationsList.contains("zoom")) {
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_in);
					animations.add(anim);	
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_xy1);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_xy2);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_xy3);	
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_xy4);	
					animations.add(anim);
				}
				if(animationsList.contains("stretch")) {
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_x);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_y);
					animations.add(anim);
					
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_x_right);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_x_left);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_y_down);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_y_up);	
					animations.add(anim);
					
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_x_right_g);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_x_left_g);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_y_down_g);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.zoom_y_up_g);
					animations.add(anim);
				}
				if(animationsList.contains("rotate")) {
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_90ccw);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_90cw);
					animations.add(anim);

					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_902ccw);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_902cw);
					animations.add(anim);
					
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_180ccw1);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_180ccw2);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_180cw1);
					animations.add(anim);
					anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_180cw2);
					animations.add(anim);
				}
				
				Interpolator android_interpolator = new AccelerateDecelerateInterpolator();
				interpolators.add(android_interpolator);
				android_interpolator = new AccelerateInterpolator();
				interpolators.add(android_interpolator);
				android_interpolator = new DecelerateInterpolator();
				interpolators.add(android_interpolator);
				android_interpolator = new LinearInterpolator();
				interpolators.add(android_interpolator);
				
				
				if(prefs.getBoolean("daydream_bounce", false)) {
					android_interpolator = new BounceInterpolator();
					interpolators.add(android_interpolator);
					android_interpolator = new OvershootInterpolator();
					interpolators.add(android_interpolator);
				}
			}
	    	// The true argument makes the set's interpolator apply to every child it holds.
	    	AnimationSet set = new AnimationSet(true);
	    	// Math.random() is in [0,1), so this is 1 or 2 with even odds; for example 0.7 gives
	    	// 2.4, which is cast to 2.
	    	int num = (int) (Math.random()*2 + 1);
	    	// With fewer than two animation classes loaded, a second pick could never differ in
	    	// class and the retry loop below would not end.
	    	Set<Class<?>> kinds = new HashSet<Class<?>>();
	    	// Counts the distinct classes of the first children, which is the same thing the loop
	    	// below compares.
	    	for(Animation a : animations)
	    		kinds.add(((AnimationSet)a).getAnimations().get(0).getClass());
	    	// Combining defaults to on; with it off, or with only one class available, a single
	    	// animation is used.
	    	if(!prefs.getBoolean("daydream_combine", true) || kinds.size() <= 1) {
	    		num = 1;
			}
	    	Animation animtemp = null, prevAnim = null;
	    	// pick distinct animation kinds to combine
	    	for(int i=0; i<num; i++) {
	    		// A pick whose class equals the previous pick's is discarded and i-- repeats the
	    		// step, so a two-animation set always mixes two classes.
	    		animtemp = ((AnimationSet)(animations.get((int) (Math.random() * animations.size())))).getAnimations().get(0);
	    		if(prevAnim == null || !prevAnim.getClass().equals(animtemp.getClass())) {
	    			prevAnim = animtemp;
	    			set.addAnimation(animtemp);
	    		}else
	    			i--;
	    	}
			// Set on the whole set, so one random curve drives every child; with the four base
			// interpolators, each has a one in four chance.
			Interpolator interpolator = interpolators.get((int) (Math.random() * interpolators.size()));
			set.setInterpolator(interpolator);
	        anim = set;
    	}catch(Exception e){
    		Log.e(TAG, e.toString(), e);
    		anim = null;
    	}
      	return anim;
    }
}
