package com.lansatec.lwwp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.TreeSet;

public class Service extends WallpaperService implements ParentService {
	static final String TAG = "CWW Service";
	static float FONT_SIZE_PX = 20;
	
	final static int ACTION_NOTHING = 0;
	final static int ACTION_OPTIONS = 1;
	final static int ACTION_CHANGE = 2;
	final static int ACTION_CHANGE_ALL = 3;
	final static int ACTION_VIEW = 4;
	final static int ACTION_SHOW_ORIG = 5;
	
	/**
	 * Static paints are shared by every engine the service creates.
	 */
	static Paint particlePaint = null, leftPaint = null, rightPaint = null, bitmapPaint = null;
	WallpaperUtils wallpaperUtils = null;
	
	@Override
	public void onCreate() {
		try {
			// context must be set before WallpaperUtils is built from it.
			context = this;
			wallpaperUtils = new WallpaperUtils(context);
			// Text size is 16 dp converted to pixels for this display.
			FONT_SIZE_PX = Utils.convertDpToPixel(16, wallpaperUtils.metrics);
			Log.w(TAG, "*** wu: " + wallpaperUtils);
			prefs = wallpaperUtils.prefs;
			matrix = new Matrix();
			
			particlePaint = new Paint();
		    particlePaint.setStyle(Paint.Style.FILL);
		    particlePaint.setAntiAlias(true);
		    particlePaint.setDither(true);
		    
			leftPaint = new Paint();
			rightPaint = new Paint();
		    
		    // Unfiltered drawing for the plain, non-fading photo path.
		    bitmapPaint = new Paint(); // No anti-aliasing
		    bitmapPaint.setAntiAlias(false);
		    bitmapPaint.setDither(false);
		    bitmapPaint.setFilterBitmap(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);			
		}
		super.onCreate();
	}

	//Variables
	WallpaperEngine engine = null, enginePreview = null;
	public SharedPreferences prefs = null;
	Context context = null;
	public final Handler handler = new Handler();
	
	@Override
	public Engine onCreateEngine() {
        WallpaperEngine engine =  new WallpaperEngine();
        engine.setTouchEventsEnabled(true);
        Log.i(TAG, "*** Creating engine: " + engine);
        return engine;
	}
		
	@Override
	public void postChange() {
		// Marks both the live and the preview engine for a redraw when settings change.
		if (engine != null) {
			engine.redrawFlag = true;
			handler.post(engine.drawRunner);
		}
		if (enginePreview != null) {
			enginePreview.redrawFlag = true;
			handler.post(enginePreview.drawRunner);
		}
	}
	
	/////////// Engine class ///////////
	public class WallpaperEngine extends Engine {
        int gravity;
        public int gravity_x, prev_gravity_x;
        public float offset, offsetStep;
        public int pixelOffset = 0;
        public GestureDetector doubleTapDetector = null;
        public ScaleGestureDetector twoFingerTapDetector = null;
        public long lastOffsetChange = 0;

        boolean user_scrolling = false;
        float free_scrolling_increment = .4f;

        public WallpaperEngine() {
            super();
            doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.i(TAG, "Double tap: " + e.getX() + " " + e.getY());
                    String defaultDoubleTapAction = "0";
                    // With "touch" on, the fallback action becomes 1 (options). An explicit
                    // "doubletap_action" value still overrides it.
                    boolean touch = prefs.getBoolean("touch", false);
                    if (touch) {
                    	defaultDoubleTapAction = "1";
                    }
    				int action = Integer.parseInt(prefs.getString("doubletap_action", defaultDoubleTapAction));
                    doubleTapX(e.getX(), e.getY(), action);
                    return false;
                }

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
            });

            twoFingerTapDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            });

            mShaker = new ShakeListener(context);
            mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
    				int action = Integer.parseInt(prefs.getString("shake_action", "2"));
                    doubleTapX(0, 0, action);
                }
            });

            mGravity = new GravityListener(context);
            mGravity.setOnEventListener(new GravityListener.OnGravityListener() {
                @Override
                public void onEvent(SensorEvent event) {
                    // Low-pass filter: each reading moves the smoothed value 5% of the way, which
                    // damps sensor jitter.
                    gravity_values[0] = gravity_values[0]*(0.95f) + (1 - 0.95f)*event.values[0];
                    gravity_values[1] = gravity_values[1]*(0.95f) + (1 - 0.95f)*event.values[1];

                    if (wallpaperUtils.width < wallpaperUtils.height){
                        // Tilt scaled to screen pixels and squared by the gravity setting. E.g.
                        // gravity 2, x acceleration 4.9 (half of 9.81), width 1080: 0.5*1080/4*4 =
                        // 540. Landscape uses the negated y axis.
                        gravity_x = (int)((gravity_values[0]/9.81)*wallpaperUtils.width/4*Math.pow(gravity, 2));
                    } else {
                        gravity_x = -(int)((gravity_values[1]/9.81)*wallpaperUtils.width/4*Math.pow(gravity, 2));
                    }
                    // A redraw is requested only when the whole-pixel offset actually changes.
                    if (gravity_x != prev_gravity_x){
                        prev_gravity_x = gravity_x;
                        handler.post(drawRunner);
                    }
                }
            });

            try {
                Method m = getClass().getMethod("setOffsetNotificationsEnabled", boolean.class);
                if (m != null) {
                    m.invoke(this, true);
                }
            } catch (Exception e) {
            }

        } // WallpaperEngine()

	    private ShakeListener    mShaker;
	    private GravityListener  mGravity;
	    
	    private void doubleTapX(float x, float y, int action) {
	        if (action != ACTION_NOTHING) {
                Log.d(TAG, "TAP!");
	            // Double or deep-double tap
	        	Photo photoRct = null;
	        	int photoIndex = 0;
	            // Screen index from the scroll offset; it is only used for type 3.
	            int screen = Math.abs(Math.round(offset/offsetStep));
                int type = Integer.parseInt(prefs.getString("type", "1"));
	            if (type == 1) {
	            	if (wallpaperUtils.currentPics != null && wallpaperUtils.currentPics.size() > 0) {
	            		photoRct = wallpaperUtils.currentPics.get(0).photo;
					}
	            } else if (type == 3) {
	            	if (wallpaperUtils.currentPics != null && wallpaperUtils.currentPics.size() > screen) {
	            		photoRct = wallpaperUtils.currentPics.get(screen).photo;
	            		photoIndex = screen;
					}
	            } else {
	            	if (wallpaperUtils.currentPics != null && wallpaperUtils.currentPics.size() > 0) {
		            	float width = wallpaperUtils.desiredMinimumWidth;
		            	int collage_width = Integer.parseInt(prefs.getString("collage_width", "0"));
		            	// Converts the tap into collage coordinates by adding the scroll. A
		            	// collage one screen wide (1) does not scroll; 0 means the collage spans
		            	// desiredMinimumWidth.
		            	if (collage_width != 1) x += Math.abs(pixelOffset);
		            	if (collage_width != 0) width = wallpaperUtils.width*collage_width;
		            	PicInfo info = wallpaperUtils.currentPics.get(0);
		            	for (int i = 0; i < info.rcts.size() && info.photos != null && info.photos.size() != 0; i++) {
			            	Rct rct = info.rcts.get(i);
			            	float gap = Integer.parseInt(prefs.getString("gap", "8"));
			            	float edge = prefs.getBoolean("has_border", true) ? gap : 0;	
			            	rct = PhotoUtils.getActualRct(rct, gap, edge, width, wallpaperUtils.height);
			            	// The hit box is enlarged by the gap on every side, so taps in the
			            	// gutter still pick a photo.
			            	if (rct.x - gap <= x && rct.y - gap <= y && rct.x + rct.w + gap >= x && rct.y + rct.h + gap >= y) {
			            		photoRct = info.photos.get(i);
			            		photoIndex = i;
			            		break;
			            	}
		            	}
	            	}	            	
	            }
	            // When nothing is hit, photoRct stays null and photoIndex 0; the intents then go
	            // out without image extras.
	            if (action == ACTION_OPTIONS) {
	                Intent intent = new Intent(context, OptionsDialog.class);
	                if (photoRct != null) {
                        intent.putExtra("image_path", photoRct.path);
                        intent.putExtra("image_title", photoRct.title);
                        intent.putExtra("image_id", photoRct.id);
                        intent.putExtra("double_tap", true);
                        intent.putExtra("photoIndex", photoIndex);
	                }
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                context.startActivity(intent);
	            } else if (action == ACTION_CHANGE) {
                    Intent intent = new Intent("CWW_ACTION_CHANGE_SINGLE_PHOTO");
                    intent.putExtra("photoIndex", photoIndex);
	                context.sendBroadcast(intent);
	            } else if (action == ACTION_CHANGE_ALL) {
                    Intent intent = new Intent("CWW_ACTION_CHANGE_PHOTOS");
	                context.sendBroadcast(intent);
	            } else if (action == ACTION_SHOW_ORIG) {
                    Intent intent = new Intent("CWW_ACTION_SHOW_ORIG");
	                context.sendBroadcast(intent);
	            } else if (action == ACTION_VIEW) {
	                Intent intent = new Intent(context, PhotoFullScreen.class);
	                if (photoRct != null) {
	                	intent.putExtra("image_path", photoRct.path);
	                	intent.putExtra("image_title", photoRct.title);
	                    intent.putExtra("image_id", photoRct.id);
	                }
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                context.startActivity(intent);
	            }
	        }
	    }

	    long lastThreeFingerTap = 0;
	    
	    public boolean redrawFlag = false;
	    int redrawDelay = 0;
	    int redrawNum = 0;
	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
	        try {
		        // The preview becomes the shared engine only while no live engine exists. The live
		        // engine always takes over.
		        if (isPreview()) {
		        	enginePreview = this;
		        	if (wallpaperUtils.engine == null) {
		        		wallpaperUtils.engine = this;
		        	}
		        } else {
		        	engine = this;
		        	wallpaperUtils.engine = this;
		        }
	        } catch (Exception e) {
				Log.e(TAG, e.toString(), e);			
			}
	    }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight);
            Log.d(TAG, "onDesiredSizeChanged: " + desiredWidth);
            wallpaperUtils.desiredMinimumWidth = desiredWidth;
            // Keeps desiredMinimumWidth above the screen width (e.g. 1080 → 1620), so the scroll
            // ratio's denominator stays positive.
            if (wallpaperUtils.desiredMinimumWidth <= wallpaperUtils.width) {
            	wallpaperUtils.desiredMinimumWidth = (int) (wallpaperUtils.width*1.5f);
            }
        } // onDesiredSizeChanged()

        @Override
        public void onDestroy() {
        	if (isPreview()) {
        		enginePreview = null;
	        }
            super.onDestroy();
            handler.removeCallbacks(drawRunner);
            Log.i(TAG, "Engine destroyed");
        } // onDestroy()

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
	        // Preview and live engine share wallpaperUtils. Only the live surface decides
	        // visibility.
	        if (!isPreview()) {
		        wallpaperUtils.visible = false;
	        }
            handler.removeCallbacks(drawRunner);
        } // onSurfaceDestroyed()

        @Override
        public void onTouchEvent(MotionEvent event) {
            try {
                // Both detectors see every event, before the pointer count is checked.
                doubleTapDetector.onTouchEvent(event);
                twoFingerTapDetector.onTouchEvent(event);
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i(TAG, "UP! Pointer id:" + event.getPointerId(event.getActionIndex()) + " Pointer count: " + event.getPointerCount()
                                    + " " + twoFingerTapDetector.getTimeDelta() + " " + twoFingerTapDetector.getScaleFactor());
                        if (event.getPointerCount() > 1) {
                            int action = ACTION_NOTHING;
                            // A three-finger lift also passes through a two-pointer POINTER_UP.
                            // The 500 ms window after a three-finger tap stops that from firing
                            // the two-finger action. The time-delta test accepts only taps whose
                            // scale-detector delta is ≤100 ms or >2000 ms.
                            if (event.getPointerCount() == 2 && System.currentTimeMillis() - lastThreeFingerTap > 500
                                    && (twoFingerTapDetector.getTimeDelta() > 2000 || twoFingerTapDetector.getTimeDelta() <= 100)) {
                                Log.i(TAG, "Two finger tap: " + event.getX() + " " + event.getY());
                                action = Integer.parseInt(prefs.getString("twofingertap_action", "0"));
                            } else if (event.getPointerCount() > 2) {
                                Log.i(TAG, "Three finger tap: " + event.getX() + " " + event.getY());
                                action = Integer.parseInt(prefs.getString("threefingertap_action", "0"));
                                lastThreeFingerTap = System.currentTimeMillis();
                            }
                            doubleTapX(event.getX(), event.getY(), action);
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        } // onTouchEvent()

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(TAG, "onVisibilityChanged: " + visible);
            wallpaperUtils.visible = visible;
            try {
                // The gravity setting is read again each time the wallpaper becomes visible.
                // Sensors are resumed only when their feature is enabled, and both are paused
                // while hidden.
                gravity = Integer.parseInt(prefs.getString("gravity1", "0"));
                if (visible) {
                    if (gravity != 0) mGravity.resume();
                    // "0" means no shake action, so the listener stays off.
                    if (!prefs.getString("shake_action", "2").equals("0")) mShaker.resume();
                    handler.post(drawRunner);
                    wallpaperUtils.checkChangedPrefsOrTimes();
                } else {
                    handler.removeCallbacks(drawRunner);
                    mGravity.pause();
                    mShaker.pause();
                }
            } catch (Exception e) {
    			Log.e(TAG, e.toString(), e);
            }
        } // onVisibilityChanged()

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            wallpaperUtils.width = width;
            wallpaperUtils.height = height;
            wallpaperUtils.desiredMinimumWidth = wallpaperUtils.wallpaperManager.getDesiredMinimumWidth();
            if (wallpaperUtils.desiredMinimumWidth <= wallpaperUtils.width) {
            	wallpaperUtils.desiredMinimumWidth = (int) (wallpaperUtils.width*1.5f);
            }
            Log.d(TAG, "onSurfaceChanged: w:" + width + " h:" + height + " desiredMinimumWidth:" + wallpaperUtils.desiredMinimumWidth);
            try {
                handler.post(drawRunner);
                wallpaperUtils.runx(wallpaperUtils.rebuildRunner);
                if (prefs.getBoolean("changeOnRotate", false)) {
                    wallpaperUtils.runx(wallpaperUtils.getNextRunner);
                }
            } catch (Exception e) {
    			Log.e(TAG, e.toString(), e);
            }
        } // onSurfaceChanged()

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        	lastOffsetChange = System.currentTimeMillis();
        	pixelOffset = xPixelOffset;
        	offsetStep = xOffsetStep;
        	offset = xOffset;
            if (offsetStep > 0 && Integer.parseInt(prefs.getString("force", "0")) == 0) {
            	// Screen count from the step: a step of 0.25 gives round(4 + 1) = 5 screens. The
            	// value is only adopted when "force" is 0.
            	int num = Math.round(1/xOffsetStep + 1);
            	if (num != wallpaperUtils.numScreens) {
            		wallpaperUtils.numScreens = num;
            		Log.w(TAG, "Num screens changed:" + num + ", offsetStep=" + xOffsetStep);
            		// In type 3 each screen has its own photo, so a new screen count triggers a
            		// fetch.
            		if (wallpaperUtils.type == 3) {
                        wallpaperUtils.runx(wallpaperUtils.getNextRunner);
            		}
            	}
            } else {
            	if (Integer.parseInt(prefs.getString("force", "0")) != 0) {
            		// With "force" set, the step is derived from the configured screen count
            		// instead; e.g. 5 screens gives 0.25.
            		offsetStep = 1f/(wallpaperUtils.numScreens - 1); 
            	}
            }
            // Starts the draw loop once per drag; draw() keeps reposting itself while
            // user_scrolling is true.
            if (!user_scrolling) {
            	user_scrolling = true;
            	handler.post(drawRunner);
            }
        } // onOffsetsChanged()
                
    float[] gravity_values = new float[3];
    /**
     * Maps the launcher's pixel offset onto a bitmap wider than the screen. The ratio is (bitmap
     * width − screen width)/(desired width − screen width); e.g. screen 1080, desired 1620, bitmap
     * 2160 gives 1080/540 = 2, so the launcher's range of 0..−540 becomes 0..−1080 = width −
     * bwidth. Only called when the bitmap is wider than the screen, and desiredMinimumWidth is
     * kept above width, so the ratio is positive.
     */
    public float calculateXPixelOffset(int bwidth) {
    	float ratio = (bwidth-wallpaperUtils.width)/(wallpaperUtils.desiredMinimumWidth-wallpaperUtils.width);
    	// Autoscroll drift in launcher pixels per frame, divided by ratio so the on-screen speed
    	// does not depend on bitmap width. E.g. increment .4, autoscroll 1, width 1080, ratio 2:
    	// 0.4*1080/1000/2 = 0.216, which moves the bitmap 0.432 px per frame.
    	wallpaperUtils.free_scrolling += (free_scrolling_increment*wallpaperUtils.autoscroll)/(1000f/wallpaperUtils.width)/ratio;
    	float xPixelOffset = (pixelOffset - wallpaperUtils.free_scrolling)*ratio;

    	if (wallpaperUtils.autoscroll > 0) {
    		// Reaching the left edge clamps to 0, makes the drift positive, and resets
    		// free_scrolling so the next frame starts from this edge. The 500 ms delay pauses the
    		// bounce there.
    		if (xPixelOffset > 0) {
    			if (free_scrolling_increment < 0) free_scrolling_increment = -free_scrolling_increment;
    			wallpaperUtils.free_scrolling = pixelOffset;
    			redrawDelay = 500;
    			xPixelOffset = 0;
    		} else if (bwidth + xPixelOffset < wallpaperUtils.width) {
    			xPixelOffset = wallpaperUtils.width - bwidth;
    			if (free_scrolling_increment > 0) free_scrolling_increment = -free_scrolling_increment;
    			wallpaperUtils.free_scrolling = pixelOffset - xPixelOffset/ratio;
    			redrawDelay = 500;
    		}
    	}

    	// Tilt is applied after autoscroll and clamped again, so the bitmap never exposes a gap on
    	// either side.
    	if (wallpaperUtils.gravity != 0) {
            xPixelOffset += -gravity_x * ratio;
            if (xPixelOffset > 0) {
                        xPixelOffset = 0;
            } else if (bwidth + xPixelOffset < wallpaperUtils.width) {
                        xPixelOffset = wallpaperUtils.width - bwidth;
                        wallpaperUtils.free_scrolling = pixelOffset - xPixelOffset/ratio;
            }
    	}
    	
    	// Autoscroll keeps the draw loop running only while visible and not being dragged.
    	if (wallpaperUtils.autoscroll > 0 && !user_scrolling && wallpaperUtils.visible) redrawFlag = true;
    	
    	return xPixelOffset;
    }
    
	Bitmap prevBitmap = null, prevBitmapCheck = null;
	boolean ongoing_transition = false;
	int transition_timer = 0, transitionIterations = 0;
        public void draw() {
        	redrawDelay = 0;
            SurfaceHolder holder = null;
            Canvas canvas = null;
            if (user_scrolling) redrawFlag = true;
            else redrawFlag = false;
            try {
                holder = getSurfaceHolder();
            	canvas = holder.lockCanvas();
            	if (canvas != null) {
                	canvas.save();
                	boolean loading = false;
                	int screen = 0;
                	float transitionPos = 0;
                	// Splits the offset into a whole screen and a fraction. E.g. offset 0.375,
                	// step 0.25 gives screen 1 and transitionPos 0.5.
                	if (offsetStep != 0) {
                		screen = (int)(offset/offsetStep);
                    	transitionPos = (offset-screen*offsetStep)/offsetStep;
            		}
                	// After 200 ms with no offset change, the drag is treated as finished. If the
                	// offset is within 0.01 of a whole screen it snaps there, so no sliver of the
                	// next photo stays visible.
                	if (user_scrolling && System.currentTimeMillis() - lastOffsetChange > 200) {
                		if (Math.abs(offset/offsetStep - Math.round(offset/offsetStep)) < 0.01f) {
                        	screen = Math.abs(Math.round(offset/offsetStep));
                        	transitionPos = 0;
                		}
                		user_scrolling = false;
                		redrawNum = 0;
    		            if (wallpaperUtils.autoscroll > 0 && wallpaperUtils.visible) {
    		            	redrawFlag = true;
    		            }
                	}
                    float translateYOffset = 0, translateXOffset;
                    if (prefs.getString("type", "1").equals("3") && !isPreview()) {
                    	int numBitmaps = wallpaperUtils.currentPics.size();
                    	if (numBitmaps < 2) {
                    		canvas.drawColor(Color.BLACK);
            				wallpaperUtils.textPaint.setTextSize(FONT_SIZE_PX);
            				canvas.drawText("Loading wallpaper "+wallpaperUtils.getProgressString(), wallpaperUtils.width/2, wallpaperUtils.height/2, wallpaperUtils.textPaint);
            				redrawDelay = 500;
    	        			redrawFlag = true;
    	        			loading = true;
                    	} else {
                    		// Type 3 pairs each screen with the next photo, wrapping at the end,
                    		// so the last screen slides into the first photo.
                    		int leftInd = (screen)%numBitmaps;
                    		int rightInd = (leftInd + 1)%numBitmaps;
                    		PicInfo picInfoLeft = wallpaperUtils.getBitmapFromArray(leftInd);
                        	Bitmap left = picInfoLeft.b;
                        	PicInfo picInfoRight = wallpaperUtils.getBitmapFromArray(rightInd);
                        	Bitmap right = picInfoRight.b;
                        	if (left != null && right != null) {
                        		int dominantColorLeft = picInfoLeft.bgColor;
                        		int dominantColorRight = picInfoRight.bgColor;
                        		int transition = Integer.parseInt(prefs.getString("transition", "1"));
                        		// The slide distance is the fraction of a screen scrolled. E.g.
                        		// transitionPos 0.5 on a 1080 wide screen gives 540.
                        		int pixelOffsetX = Math.round((wallpaperUtils.width)*transitionPos);
                        		int pixelOffsetY = Math.round((wallpaperUtils.height)*transitionPos);
                        		int realXOffsetLeft = Math.round((wallpaperUtils.width - left.getWidth())/2f);
                        		int realXOffsetRight = Math.round((wallpaperUtils.width - right.getWidth())/2f);
                        		int realYOffsetLeft = Math.round((wallpaperUtils.height - left.getHeight())/2f);
                        		int realYOffsetRight = Math.round((wallpaperUtils.height - right.getHeight())/2f);
		                        	                        
                        		// Letterboxed photos are backed with their dominant colour so the
                        		// bars are not left unpainted.
                        		if (left.getWidth() < wallpaperUtils.width || left.getHeight() < wallpaperUtils.height) {
                        			canvas.drawColor(dominantColorLeft);
                        		}
                        		// 1 slides both photos, 2 crossfades, 3 slides the next photo over
                        		// a fixed one, 11 and 33 are the vertical forms of 1 and 3. Any
                        		// other value draws only the background fill.
                        		switch (transition) {
                        		case 1:
                        			realXOffsetLeft = Math.round(realXOffsetLeft - pixelOffsetX); 
                        			realXOffsetRight = Math.round(realXOffsetRight + wallpaperUtils.width - pixelOffsetX);
                        			canvas.drawBitmap(left, realXOffsetLeft, realYOffsetLeft, null);
                        			if (right.getWidth() < wallpaperUtils.width || right.getHeight() < wallpaperUtils.height) {
                                		wallpaperUtils.backgroundPaint.setColor(dominantColorRight);
		                        		// Only the strip uncovered by the incoming photo is filled
		                        		// with its colour.
		                        		Rect rect = new Rect(Math.round(wallpaperUtils.width - pixelOffsetX), 0, (int)wallpaperUtils.width, (int)wallpaperUtils.height);
		                        		canvas.drawRect(rect, wallpaperUtils.backgroundPaint);
                        			}
                        			canvas.drawBitmap(right, realXOffsetRight, realYOffsetRight, null);

                        			break;
                        			
                        		case 2:
                            		leftPaint.setAlpha((int)(255*(1 - transitionPos)));
		                        	canvas.drawBitmap(left, realXOffsetLeft, realYOffsetLeft, leftPaint);
                            		rightPaint.setAlpha((int)(255*transitionPos));
		                        	canvas.drawBitmap(right, realXOffsetRight, realYOffsetRight, rightPaint);
		                        	break;

                        		case 3:
                        			realXOffsetRight = Math.round(realXOffsetRight + wallpaperUtils.width - pixelOffsetX);
		                        	canvas.drawBitmap(left, realXOffsetLeft, realYOffsetLeft, null);
                        			if (right.getWidth() < wallpaperUtils.width || right.getHeight() < wallpaperUtils.height) {
                                		wallpaperUtils.backgroundPaint.setColor(dominantColorRight);
		                        		Rect rect = new Rect(Math.round(wallpaperUtils.width - pixelOffsetX), 0, (int)wallpaperUtils.width, (int)wallpaperUtils.height);
		                        		canvas.drawRect(rect, wallpaperUtils.backgroundPaint);
                        			}
                        			canvas.drawBitmap(right, realXOffsetRight, realYOffsetRight, null);
		                        	break;

                        		case 11:
		                        	realYOffsetLeft = Math.round(realYOffsetLeft + pixelOffsetY);
		                        	realYOffsetRight = Math.round(realYOffsetRight + pixelOffsetY - wallpaperUtils.height);
		                        	canvas.drawBitmap(left, realXOffsetLeft, realYOffsetLeft, null);
                        			if (right.getWidth() < wallpaperUtils.width || right.getHeight() < wallpaperUtils.height) {
                                		wallpaperUtils.backgroundPaint.setColor(dominantColorRight);
		                        		Rect rect = new Rect(0, 0, (int)wallpaperUtils.width, pixelOffsetY);
		                        		canvas.drawRect(rect, wallpaperUtils.backgroundPaint);
                        			}
                        			canvas.drawBitmap(right, realXOffsetRight, realYOffsetRight, null);
		                        	break;

                        		case 33:
		                        	realYOffsetRight = Math.round(realYOffsetRight + pixelOffsetY - wallpaperUtils.height);
		                        	canvas.drawBitmap(left, realXOffsetLeft, realYOffsetLeft, null);
                        			if (right.getWidth() < wallpaperUtils.width || right.getHeight() < wallpaperUtils.height) {
                                		wallpaperUtils.backgroundPaint.setColor(dominantColorRight);
		                        		Rect rect = new Rect(0, 0, (int)wallpaperUtils.width, pixelOffsetY);
		                        		canvas.drawRect(rect, wallpaperUtils.backgroundPaint);
                        			}
                        			canvas.drawBitmap(right, realXOffsetRight, realYOffsetRight, null);
		                        	break;
                        		}
                        	} else {
                        		Log.w(TAG, "Bitmaps empty! Offset=" + offset + " offsetStep=" + offsetStep);
                        	}
                    	}
                    } else {
                		if (wallpaperUtils.currentPics.size() != 0) {
                    		PicInfo picInfo = wallpaperUtils.currentPics.get(0);
                    		Bitmap b = picInfo.b;
                    		// A photo exactly the screen width does not move while dragging, so
                    		// after 10 frames redraws during the drag are skipped. Transitions
                    		// still run.
                    		if (b.getWidth() != wallpaperUtils.width || !user_scrolling || redrawNum < 10 || ongoing_transition) {
    	                    	boolean bgColorFlag = false;
    	                    	if (b.getHeight() <= wallpaperUtils.height) {
    	                    		translateYOffset = Math.round((wallpaperUtils.height - b.getHeight())/2f);
    	                    		bgColorFlag = true;
    	                    	}
    	                    	if (b.getWidth() <= wallpaperUtils.width) {
    	                    		translateXOffset = Math.round((wallpaperUtils.width - b.getWidth())/2f);
                                    bgColorFlag = true;
    	                    	} else {
                                translateXOffset = calculateXPixelOffset(b.getWidth());
    	                    	}
                                // transitions
                                if (wallpaperUtils.change_transition != 0 && !ongoing_transition && prevBitmapCheck != b) {
                                    if (prevBitmapCheck != null) {
                                    	ongoing_transition = true;
                                    	// Fade length in frames: change_transition 1 gives
                                    	// 20*2^1.5 ≈ 56, and 2 gives 20.
                                    	transitionIterations = (int) (20 * Math.pow((3 - wallpaperUtils.change_transition), 1.5));
                                    } else {
                                        prevBitmapCheck = b;
                                        try {
                                        	// Errors such as running out of memory are swallowed
                                        	// here. prevBitmap then stays null, the fade draw
                                        	// throws, the exception is caught, and the timer still
                                        	// runs out.
                                        	prevBitmap = Bitmap.createBitmap(b);
                                        } catch (Error e) { }
                                    }
                                }
                                if (ongoing_transition && transition_timer < transitionIterations) {
                                    transition_timer++;
                                    try {
                                        float translateYOffsetPrev = 0, translateXOffsetPrev;
                                        if (prevBitmap.getHeight() <= wallpaperUtils.height) {
                                            translateYOffsetPrev = Math.round((wallpaperUtils.height - prevBitmap.getHeight())/2f);
                                        }
                                        if (prevBitmap.getWidth() <= wallpaperUtils.width) {
                                            translateXOffsetPrev = Math.round((wallpaperUtils.width - prevBitmap.getWidth())/2f);
                                        } else {
                                            // The autoscroll drift advances once a frame, with the new photo.
                                            float free_scrolling = wallpaperUtils.free_scrolling;
                                            translateXOffsetPrev = calculateXPixelOffset(prevBitmap.getWidth());
                                            wallpaperUtils.free_scrolling = free_scrolling;
                                        }
                                        // Old photo fades out while the new one fades in, in equal
                                        // steps of 255/transitionIterations.
                                        leftPaint.setAlpha(Math.round(255*(1 - 1f*transition_timer/transitionIterations)));
                                        canvas.drawBitmap(prevBitmap, translateXOffsetPrev, translateYOffsetPrev, leftPaint);
                                        rightPaint.setAlpha(Math.round(255f*(transition_timer)/transitionIterations));
                                        canvas.drawBitmap(b, translateXOffset, translateYOffset, rightPaint);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception",e);
                                    }
                                    redrawFlag = true;
                                    // At the end of the fade the old copy is recycled and replaced
                                    // by a copy of the current bitmap, ready for the next change.
                                    if (transition_timer >= transitionIterations) {
                                        ongoing_transition = false;
                                        transition_timer = 0;
    		                			redrawNum = 0;
                                        prevBitmapCheck = b;
                                        if (prevBitmap != null) {
                                            prevBitmap.recycle();
                                            prevBitmap = null;
                                        }
                                        try {
                                            prevBitmap = Bitmap.createBitmap(b);
                                        } catch (Error e) { }
                                    }
                                } else {
	                                // No transitions
                                    if (bgColorFlag) {
                                        canvas.drawColor(picInfo.bgColor);
                                    }
                                	canvas.drawBitmap(b, translateXOffset, translateYOffset, bitmapPaint);
                                }
                                	
                        		drawParticles(canvas, translateXOffset, b.getWidth(), wallpaperUtils.width, wallpaperUtils.height, wallpaperUtils.numScreens);
                                redrawNum++;
                    		}
                		} else {
                    		canvas.drawColor(Color.BLACK);
            				wallpaperUtils.textPaint.setTextSize(FONT_SIZE_PX);
            				canvas.drawText("Loading wallpaper "+wallpaperUtils.getProgressString(), wallpaperUtils.width/2, wallpaperUtils.height/2, wallpaperUtils.textPaint);
    	        			redrawFlag = true;
        					redrawDelay = 500;
    	        			loading = true;
                		}
                	}
                	// The progress text is drawn over the photo only while a background runner is
                	// active, and it keeps redrawing until they finish.
                	if (prefs.getBoolean("indicator", true) && !loading && !user_scrolling) {
                		if (wallpaperUtils.getNextRunner.running || wallpaperUtils.fetchPhotoIdsRunner.running || wallpaperUtils.rebuildRunner.running || wallpaperUtils.getNextRunnerSingle.running) {
            				wallpaperUtils.textPaint.setTextSize(FONT_SIZE_PX);
            				canvas.drawText(wallpaperUtils.getProgressString(), wallpaperUtils.width/2, wallpaperUtils.height/2, wallpaperUtils.textPaint);
            				redrawFlag = true;	    					
                		}                 		
                	}
                }
                // Clearing pending runs before reposting keeps at most one draw queued per engine.
                handler.removeCallbacks(drawRunner);
                if (redrawFlag) {
                    handler.postDelayed(drawRunner, redrawDelay);
                }
                if (canvas != null) canvas.restore();
            } catch (Throwable e) {
        		Log.e(TAG, "Exception", e);
            } finally {
                try {
                    // The canvas is always posted back, even after an exception; otherwise the
                    // surface would stay locked.
                    if (canvas != null && holder != null) holder.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } // draw()

        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() { draw(); }
        };
        
        ///// Bubbles and falling objects ////////////
	    public String[] particleFilenames = {"sf", "bubble", "dand", "ladybug", "butterfly", "golfball", "bird", "leaf", "balloon", "flower", "fish", "sphere"};
	    public void prepareParticle() {
	    	if (wallpaperUtils.particle != 0) {
	    		// particle is 1-based into particleFilenames; 0 means no particles.
	    		String particleFilename = particleFilenames[wallpaperUtils.particle-1];
	    	
	    		switch(wallpaperUtils.particle) {
	    		case 0:
	    			return; // Nothing
	    		case 1: // "sf"
	    			// These four fields must be set before generateParticles(), which reads
	    			// rotateParticle and tintParticle when it builds each particle.
	    			rotateParticle = 0;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 0;
	    			break;
	    		case 2: // Bubble
	    			rotateParticle = 360;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 360;
	    			break;
	    		case 3: // "dand"
	    			rotateParticle = 30;
	    			mirrorParticle = true;
	    			skewParticle = false;
	    			tintParticle = 0;
	    			break;
	    		case 4: // Ladybug
	    			rotateParticle = 360;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 60;
	    			break;
	    		case 5: // Butterfly
	    			rotateParticle = 360;
	    			mirrorParticle = true;
	    			skewParticle = true;
	    			tintParticle = 360;
	    			break;

	    		case 6: // Golfball
	    			rotateParticle = 0;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 0;
	    			break;
	    		case 7: //Bird
	    			rotateParticle = 360;
	    			mirrorParticle = true;
	    			skewParticle = true;
	    			tintParticle = 0;
	    			break;
	    		case 8: // Leaf
	    			rotateParticle = 360;
	    			mirrorParticle = true;
	    			skewParticle = true;
	    			tintParticle = 60;
	    			break;
	    		case 9: // Balloon
	    			rotateParticle = 30;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 360;
	    			break;
	    		case 10: // Flower
	    			rotateParticle = 360;
	    			mirrorParticle = false;
	    			skewParticle = true;
	    			tintParticle = 90;
	    			break;
	    		case 11: // Fish
	    			rotateParticle = 0;
	    			mirrorParticle = true;
	    			skewParticle = false;
	    			tintParticle = 90;
	    			break;
	    		case 12: // Sphere
	    			rotateParticle = 0;
	    			mirrorParticle = false;
	    			skewParticle = false;
	    			tintParticle = 360;
	    			break;
	
	    		}
	    		try {
	    			InputStream is = getAssets().open(particleFilename + ".png");
	    			particleBitmap = BitmapFactory.decodeStream(is);
	    			is.close();
	    		    generateParticles();
	    		} catch (IOException e) {
	    			 e.printStackTrace();
	    		}
	    	}
        } // prepareParticle()
	}
	
	TreeSet<Particle> particles = null;
	Bitmap particleBitmap = null;
	Matrix matrix = null;
	float rotateParticle = 0;
	boolean mirrorParticle = false, skewParticle = false;
	float tintParticle = 0;
	
	private void drawParticles(Canvas canvas, float xOffset, float bwidth, float swidth, float sheight, int numScreens) {
		// Particles are drawn only in type 1.
		if (wallpaperUtils.type == 1 && wallpaperUtils.particle != 0 && particles != null && particles.size() != 0) {
	    	for (Particle p : particles) {
	    	    p.draw(canvas, xOffset, bwidth, swidth, sheight, numScreens);
	    	}
		}
    } // drawParticles()
    
    /**
     * Ordered by depth only. The TreeSet iterates from far (small z) to near, so nearer, larger
     * particles are drawn on top. Two particles with exactly equal z count as one, and the second
     * is not added.
     */
    private class Particle implements Comparator<Particle>,Comparable<Particle> {
   		public float x, y, z;
		public float rotate;
   		public float skewx, skewy, mirror;
   		public ColorFilter colorFilter;

   		@Override
        public int compareTo(Particle another) {
   			return (int) Math.signum(z - another.z);
        }

        @Override
    	public int compare(Particle lhs, Particle rhs) {
    		return (int) Math.signum(lhs.z - rhs.z);
    	}
    	
        public void draw(Canvas canvas, float xOffset, float bwidth, float swidth, float sheight, int numScreens) {
            // Parallax factor: how far the full scroll range spreads relative to the bitmap. E.g.
            // 5 screens of 1080 over a 2160 bitmap gives k = 2.5. At z = 0.5 the position is
            // multiplied by 1.75, so near particles move faster than the background.
            float k = numScreens*swidth/bwidth;
            // A bitmap wider than all screens together would give k < 1. Parallax is then switched
            // off and the particle field is centred.
            if (k < 1) {
            	k = 1;
            	xOffset = (swidth-bwidth)/2;
         	}
            float xpx = x*bwidth + xOffset;
            float xzpx = xpx * (((k - 1)*z + 1));
            if (particleBitmap == null) {
	        	// Without a particle bitmap, only circles whose shifted x falls inside the screen
	        	// are drawn.
	        	if (xzpx > 0 && xzpx < swidth) {
            		canvas.drawCircle(xzpx, y*sheight, 5 + z*50, wallpaperUtils.textPaint);
	        	}
            } else {
            	// Scale comes first and translate last, so rotation, mirroring and skew all act
            	// about the bitmap's own origin. With z in [0, 0.667) the scale lies between 0.2
            	// and about 0.87.
            	matrix.setScale(z+0.2f, z+0.2f);
            	if (rotateParticle != 0) matrix.postRotate(rotate);
            	if (tintParticle != 0) particlePaint.setColorFilter(colorFilter);
            	if (mirrorParticle) matrix.postScale(mirror, 1);
            	if (skewParticle) matrix.postSkew(skewx, skewy);
            	matrix.postTranslate(xzpx, y*sheight);
            	canvas.drawBitmap(particleBitmap, matrix, particlePaint);            	
            }
        } // draw()
    }

	private void generateParticles() {
	    if (particles != null) {
	    	particles.clear();
	    } else {
	    	particles = new TreeSet<Particle>();
	    }
	    // Between 30 and 59 particles; equal depths can make the set smaller.
	    int num = (int)(Math.random()*30 + 30); 
		for (int i = 0; i < num; i++) {
            Particle p = new Particle();
    	    p.x =(float)(Math.random());
    	    p.y =(float)(Math.random());
    	    // Depth in [0, 0.667); it drives draw order, size and parallax.
    	    p.z =(float)Math.random()/1.5f;
    	    // Rotation in degrees within ±rotateParticle/2; zero when the type has no rotation.
    	    p.rotate = (float) ((Math.random() - .5)*rotateParticle);
    	    p.skewx = (float)(Math.random() - .5);
    	    p.skewy = (float)(Math.random() - .5);
    	    // Either −1 or 1, used as a horizontal flip factor.
    	    p.mirror = (float)Math.signum(Math.random() - .5);
        	// Hue shift within ±tintParticle/2 degrees.
        	if (tintParticle != 0) p.colorFilter = Utils.adjustHue((float) (tintParticle*(Math.random() - .5)));
            particles.add(p);
		}
    } // generateParticles()
}
