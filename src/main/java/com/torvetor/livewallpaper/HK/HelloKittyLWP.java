package com.torvetor.livewallpaper.HK;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;

public class HelloKittyLWP extends WallpaperService {
    
    public static final String SHARED_PREFS_NAME = "hksettings";

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public Engine onCreateEngine() {
        return new HKEngine();
    }

    class HKEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private final Handler mHandler = new Handler();
        private long mCurrentTime;
        private long mPreviousTime;
        private final Paint mPaint = new Paint();
        private int quality = 1;
        private float mTouchX = -1;
        private float mTouchY = -1;
        private boolean mVisible;
        private Bitmap mHK = null;
        private Bitmap mHKplane = null;
        private Bitmap mHKsun = null;
        private Bitmap mHKcloud = null;
        private Bitmap mBackground = null;
        /**
         * The drawing scales for the three cloud layers. The wrap checks in update() use width
         * times scale.
         */
        private float cloud1scale = (float) 1.1,cloud2scale=(float) 0.8,cloud3scale=(float) 0.5;
        private VelocityTracker speed;
        private boolean mGrabbed = false;
        private float mGrabbedx;
        private float mGrabbedy;
        private int _xPixels = 0;
        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        private float HKx,HKy,HKdx,HKdy,HKddx,HKddy; //positions and velocities and accelerations of Hello Kitty
        private float planex,planey,planedt; //plane info
        private float sunx,suny,sundt; //sun info
        private float cloud1x,cloud1y,cloud1dt,cloud2x,cloud2y,cloud2dt,cloud3x,cloud3y,cloud3dt; //cloud info

        private SharedPreferences mPrefs;
        private int screenWidth;

        HKEngine() {
            // The host sizes the wallpaper's surface; the scene is laid out for 960 by 800, the
            // size of the background image and the bounds used in update().
            // Create a Paint to draw with
            mPaint.setColor(0xff000000);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(2);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);
            screenWidth = 960;

            // load the bitmaps 

            mHK = BitmapFactory.decodeResource(getResources(),R.drawable.hk);
            mHKplane = BitmapFactory.decodeResource(getResources(),R.drawable.hkplane);
            mHKsun = BitmapFactory.decodeResource(getResources(),R.drawable.hksun);
            mHKcloud = BitmapFactory.decodeResource(getResources(),R.drawable.hkcloud);
            mBackground = BitmapFactory.decodeResource(getResources(),R.drawable.hkbackground960x800);

            //start positions and velocities
            //need to make some of these relative to screen size?
            HKx = 0;
            HKy = 0;
            HKdx = 5;
            HKdy = -5;
            HKddx = 0;
            HKddy = 0;

            planex = 0-mHKplane.getWidth(); //something better than hardcoding
            planey = 250;
            // The frames needed to cross one screen width: 15 s at 30 fps.
            planedt = 15*30; // frames per screen width

            // This is integer math: 960 / 3 * 2 = 640.
            sunx = screenWidth/3*2;
            suny = 50;
            sundt = 100*30; 

            cloud1x = screenWidth/4;
            cloud1y = 500;
            cloud1dt = 10*30;

            cloud2x = screenWidth/2;
            cloud2y = 300;
            cloud2dt = 25*30;

            cloud3x = screenWidth/3;
            cloud3y = 200;
            cloud3dt = 75*30;
            
            // set up the shared prefs stuff
            mPrefs = HelloKittyLWP.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this); // listen for settings changes
            // A null key makes this reload every preference. It replaces the default bitmaps
            // decoded above with ones decoded at the chosen quality.
            onSharedPreferenceChanged(mPrefs, null); // do initial set

        }

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            String hk_hk      = prefs.getString("hk_hk", "hk");
            String hk_airplane      = prefs.getString("hk_airplane", "hkplane");
            String hk_cloud      = prefs.getString("hk_cloud", "hkcloud");
            String hk_bg      = prefs.getString("hk_background", "hkbackground960x800");
            String SIZE  = prefs.getString("quality", "1");
            // quality becomes inSampleSize, so 2 decodes at half width and height. drawObjects
            // scales the background, plane and HK by the same quality, so they still cover the
            // same screen area.
            quality = Integer.parseInt(SIZE);
            BitmapFactory.Options option=new BitmapFactory.Options();
            option.inSampleSize=quality;
            // getIdentifier returns 0 when no drawable has that name, and the current bitmap is
            // then kept.
            int hkid = getResources().getIdentifier(hk_hk, "drawable", getPackageName());
            int jetid = getResources().getIdentifier(hk_airplane, "drawable", getPackageName());
            int cloudid = getResources().getIdentifier(hk_cloud, "drawable", getPackageName());
            int bgid = getResources().getIdentifier(hk_bg, "drawable", getPackageName());
            if(hkid!=0){
                // The old bitmap is recycled first and can no longer be drawn, so the field is
                // reassigned right after.
                clearBitmap(mHK);
                mHK= BitmapFactory.decodeResource(getResources(),hkid,option);
            }
            if(jetid!=0){
                clearBitmap(mHKplane);
                mHKplane= BitmapFactory.decodeResource(getResources(),jetid,option);
            }
            if(cloudid!=0){
                clearBitmap(mHKcloud);
                mHKcloud= BitmapFactory.decodeResource(getResources(),cloudid,option);
            }
            if(bgid!=0){
                clearBitmap(mBackground);
                mBackground= BitmapFactory.decodeResource(getResources(),bgid,option);
            }
        }

        /**
         * bitmap must not be null.
         */
        public void clearBitmap(Bitmap bitmap){
            bitmap.recycle();
            System.gc();
        }

        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true); // let the surface know we want to receive touch events
        }

        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawFrame);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                // Only drawFrame reposts the loop, and only while mVisible is true, so hiding the
                // wallpaper stops it.
                mHandler.removeCallbacks(mDrawFrame);
            }
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            drawFrame();
        }

        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // With mVisible false, a frame that is already running does not post another.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            // Added to every x in drawObjects, so the scene pans as the home screen scrolls.
            _xPixels = xPixels;
            drawFrame();
        }

        /*
         * Store the position of the touch event so we can use it for drawing later
         */
        public void onTouchEvent(MotionEvent event) {
            mTouchX = event.getX();
            mTouchY = event.getY();
            int eventAction = event.getAction();

            switch (eventAction) {
                case MotionEvent.ACTION_DOWN: // grab Hello Kitty if the touch is on her.
                    // Subtracting _xPixels turns the screen touch into scene coordinates, because
                    // every sprite is drawn shifted by _xPixels. HK is drawn scaled by quality.
                    if ((mTouchX-_xPixels>=HKx)&&(mTouchX-_xPixels<=HKx+mHK.getWidth()*quality)&&(mTouchY>=HKy)&&(mTouchY<=HKy+mHK.getHeight()*quality)) {
                        speed = VelocityTracker.obtain();
                        mGrabbed = true;
                        // A throw's acceleration in ACTION_UP is timed from the grab.
                        mPreviousTime = SystemClock.elapsedRealtime();
                        // This offset keeps the grabbed point under the finger as it moves.
                        mGrabbedx = HKx - mTouchX; //offset between finger and corner of Kitty
                        mGrabbedy = HKy - mTouchY;
                        HKddx = 0; // cancel acceleration when Hello Kitty is touched
                        HKddy = 0;
                        HKdx = 0; //cancel velocity when Hello Kitty is touched
                        HKdy = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: // she moves with the finger!
                    if (mGrabbed) {
                        // speed is null if another action recycled it after the grab. A new
                        // tracker is then obtained, and this movement is not recorded.
                        try {
                            speed.addMovement(event);
                        } catch (NullPointerException e) {
                            speed = VelocityTracker.obtain();
                        }
                        HKx = mTouchX + mGrabbedx;
                        HKy = mTouchY + mGrabbedy;
                    }
                    break;
                case MotionEvent.ACTION_UP: // release the Hello Kitty
                    mTouchX = -1;
                    mTouchY = -1;

                    if (mGrabbed) {
                        mCurrentTime = SystemClock.elapsedRealtime();

                        try {
                            // Pixels per 30 ms is about one frame at 30 fps, so this velocity can
                            // be added to the position once per frame in update().
                            speed.computeCurrentVelocity(30); // pixels per 30 ms
                        } catch (NullPointerException e) {
                            speed = VelocityTracker.obtain();
                            speed.computeCurrentVelocity(30);
                        }
                        // The tracker velocity is in pixels per 30 ms and the time gap is in ms,
                        // so the gap is multiplied by 30. For example, a finger velocity of 12
                        // with HKdx at 0 (zeroed on grab) and a 100 ms gap gives 12 / 3000 = 0.004
                        // per frame.
                        HKddx = (speed.getXVelocity()-HKdx) / ((mCurrentTime-mPreviousTime)*30); // finger acceleration
                        HKddy = (speed.getYVelocity()-HKdy) / ((mCurrentTime-mPreviousTime)*30);
                        HKdx = speed.getXVelocity(); // set HK speed to finger speed
                        HKdy = speed.getYVelocity();
                        speed.recycle();
                        speed = null;
                    }

                    mGrabbed = false;
                    // mTouchX and mTouchY were just set to -1, so both offsets become -1.
                    mGrabbedx = mTouchX; // reset to -1
                    mGrabbedy = mTouchY;
                    break;
                default:
                    // release velocity tracker to save memory
                    if (speed != null) {
                        speed.recycle();
                        speed = null;
                    }
                    break;
            }
            super.onTouchEvent(event);
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    // draw something
                    update();
                    drawObjects(c);
                }
            } finally {
                // Unlock only a canvas that was actually locked.
                if (c != null) holder.unlockCanvasAndPost(c);
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFrame);
            if (mVisible) {
                // 1000 / 30 is 33 ms in integer math, about 30 frames per second.
                mHandler.postDelayed(mDrawFrame, 1000 / 30);
            }
        }

        // Update positions, velocities and accelerations based on their prior values
        // No friction or drag on Hello Kitty!
        void update() {
            // Position advances with the old velocity before velocity takes the old acceleration.
            HKx = HKx+HKdx;
            HKy = HKy+HKdy;
            HKdx = HKdx+HKddx;
            HKdy = HKdy+HKddy;

            // planedt is a float, so this is float division. 960 / 450 is about 2.13 px per frame,
            // so the plane crosses the screen in 15 s at 30 fps.
            planex = planex + screenWidth/(planedt); //sloooow
            sunx = sunx - screenWidth/(sundt); //slow
            cloud1x = cloud1x + screenWidth/(cloud1dt); //slow
            cloud2x = cloud2x - screenWidth/(cloud2dt); //slow
            cloud3x = cloud3x + screenWidth/(cloud3dt); //slow



            // Each frame shrinks the acceleration by 0.1% of the current speed. For example, with
            // HKdx at 10 it changes by 0.01.
            if (HKddx != 0) { //decelerate!
                if (HKddx>0)
                    HKddx = (float) (HKddx - Math.abs(HKdx)*0.001);
                else
                    HKddx = (float) (HKddx + Math.abs(HKdx)*0.001);
            }
            if (HKddy != 0) { //decelerate!
                if (HKddy>0)
                    HKddy = (float) (HKddy - Math.abs(HKdy)*0.001);
                else
                    HKddy = (float) (HKddy + Math.abs(HKdy)*0.001);
            }

            // Velocity and acceleration both flip, so a throw keeps accelerating in the new
            // direction. The 960 by 800 bounds match the background image. HK and the plane are
            // drawn scaled by quality.
            if (HKx < 0) { //bounce off left side of screen
                HKx = 0;
                HKdx = HKdx * -1;
                HKddx = HKddx * -1;
            }
            if (HKx+mHK.getWidth()*quality > screenWidth) { //bounce off right side of screen
                HKx = screenWidth-mHK.getWidth()*quality;
                HKdx = HKdx * -1;
                HKddx = HKddx * -1;
            }
            if (HKy < 0) { //bounce off top of screen
                HKy = 0;
                HKdy = HKdy * -1;
                HKddy = HKddy * -1;
            }
            if (HKy+mHK.getHeight()*quality > 800) { //bounce off bottom of screen
                HKy = 800-mHK.getHeight()*quality;
                HKdy = HKdy * -1;
                HKddy = HKddy * -1;
            }
            if (planex > screenWidth) { // move plane back to left side of screen
                planex = 0-mHKplane.getWidth()*quality; //something else better than hardcoding
            }
            if (sunx + mHKsun.getWidth() < 0) { // move sun back on to screen on right
                sunx = screenWidth;
            }
            if (cloud1x > screenWidth) { // move cloud back on to screen on left
                // Clouds are drawn scaled, so they restart a full scaled width off the left edge.
                // At scale 1.1, a 100 px cloud starts at -110.
                cloud1x = 0-mHKcloud.getWidth()*cloud1scale;
            }
            if (cloud2x+mHKcloud.getWidth()*cloud2scale < 0) { // move cloud back on to screen on right
                cloud2x = screenWidth;
            }
            if (cloud3x > screenWidth) { // move cloud back on to screen on left
                cloud3x = 0-mHKcloud.getWidth()*cloud3scale;
            }
        }

        // Move all objects on canvas and draw
        // Order of drawing needs to be from back to front - background, sun, cloud, plane, cloud, HK, cloud
        // Moves objects for screen position
        void drawObjects(Canvas c) {
            c.save();
            // background first - drawn at screen 0,0 plus screen position
            moveBitmap(c, mBackground, _xPixels, 0, 0, quality);
            // The sun is drawn without moveBitmap, so it gets no quality or cloud scale.
            c.drawBitmap(mHKsun,sunx+_xPixels,suny,null);
            moveBitmap(c, mHKcloud, cloud3x+_xPixels, cloud3y, 0, cloud3scale);
            moveBitmap(c, mHKplane, planex+_xPixels, planey, 0, quality);
            moveBitmap(c, mHKcloud, cloud2x+_xPixels, cloud2y, 0, cloud2scale);
            moveBitmap(c, mHK, HKx+_xPixels, HKy, 0, quality);
            moveBitmap(c, mHKcloud, cloud1x+_xPixels, cloud1y, 0, cloud1scale);
            c.restore();
        }

        // Set up a move to a position
        void moveBitmap(Canvas c, Bitmap source, float x, float y, float degrees, float scale) {
            c.save();
            c.translate(x, y);
            c.rotate(degrees);
            c.scale(scale, scale);
            c.drawBitmap(source, 0, 0, null);
            c.restore();
        }
    }
}
