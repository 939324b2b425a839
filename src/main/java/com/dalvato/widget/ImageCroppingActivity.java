package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCroppingActivity extends Activity {

    private static final String TAG = ImageCroppingActivity.class.getSimpleName() + " - ";
    public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";
    public static final String EXTRA_CIRCLE = "EXTRA_CIRCLE";
    public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";
    /**
     * Result code returned when the cropped bitmap cannot be allocated, even after a second
     * attempt.
     */
    public static final int RESULT_MEMORY_ISSUE = 2;
    /**
     * Border width in dp; multiplied by mDensity, it lets the OK handler inset the extracted
     * region so the drawn border is left out.
     */
    public static final int STROKE_WIDTH = 3;
    
    
    private View mCropZone;
    private ImageView mHandle;
    
    /**
     * Pixel size of the decoded bitmap, set in onCreate and needed by initImageValues.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;
    
    /**
     * On-screen size of the ImageView, readable only once layout has run.
     */
    private int mImageWidth;
    private int mImageHeight;
    
    private double mDrawableRatio;
    private double mImageRatio;
    /**
     * Screen pixels per bitmap pixel when the whole bitmap fits inside the view with its ratio
     * kept.
     */
    private double mScaleFactor;
    private float mDensity;
    /**
     * Width of the empty band above and below (mTopMargin) or left and right (mLeftMargin) of the
     * fitted bitmap; used both to clamp the zone and to convert screen positions back to bitmap
     * pixels.
     */
    private int mTopMargin;
    private int mLeftMargin;
    /**
     * These params objects are changed in place and reapplied with setLayoutParams on every move
     * or resize.
     */
    private FrameLayout.LayoutParams mHandleLayoutParams;
    private FrameLayout.LayoutParams mCropZoneLayoutParams;
    private int mHandleWidth;
    
    /**
     * Window focus can change many times, so this flag limits the layout-dependent setup to the
     * first call.
     */
    private boolean mFirstTime;
    private ImageView mImage;
    private Uri mOutputUri;
    /**
     * -1 when the intent has no EXTRA_RESIZE_WIDTH, meaning the crop keeps its native size.
     */
    private int mResizeWidth;
    private boolean mCircle;
    
    /**
     * Container whose size bounds where the zone may move or grow.
     */
    private ViewGroup mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropping);
        mFirstTime = true;
        mParent = (ViewGroup) findViewById(R.id.container);
        mDensity = getResources().getDisplayMetrics().density;

        Intent intent = getIntent();
        Uri imageUri = intent.getData();
        // A missing source or output URI is a caller error and throws instead of finishing
        // quietly.
        if (imageUri == null) {
            throw new IllegalArgumentException("data must be set");
        }
        mOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT);
        if (mOutputUri == null) {
            throw new IllegalArgumentException(
                    EXTRA_OUTPUT + " must be set");
        }
        // The output is written through java.io.File on the URI's path, so only file URIs can
        // work.
        if (!"file".equals(mOutputUri.getScheme())) {
            throw new IllegalArgumentException(
                    EXTRA_OUTPUT + " must be a file:// uri");
        }

        mImage = (ImageView) findViewById(R.id.image);
        Bitmap bitmap;
        try {
            bitmap = ImageTools.retryDecodeUri(getContentResolver(), imageUri);
        } catch (FileNotFoundException e) {
            Log.e("MOBILEBACKUP", TAG + "Cannot open file", e);
            throw new IllegalArgumentException("data");
        }
        // An undecodable image finishes without setResult, so the caller receives the default
        // RESULT_CANCELED and none of the views are wired.
        if (bitmap == null) {
            Log.d("MOBILEBACKUP", TAG + "File doesn't contain photo");
            finish();
        } else {
           
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mBitmapWidth=" + mBitmapWidth);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mBitmapHeight=" + mBitmapHeight);
            mImage.setImageBitmap(bitmap);
            mResizeWidth = intent.getIntExtra(EXTRA_RESIZE_WIDTH, -1);
            mCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false);
            // Must run before the first focus change, which reads mCropZoneLayoutParams and the
            // handle width.
            initCropZoneAndHandle();
            Button buttonOk = (Button) findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(mButtonOkOnClickListener);
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(mButtonCancelOnClickListener);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Example: density 2 gives a 200px zone; in a 1080x1500 view it is sized first, then moved
        // to (440, 650), and moveCropZone clamps it into the bitmap area.
        if(mFirstTime) {
            initImageValues();
            final int SIZE = (int) (100 * mDensity);
            resizeCropZone(SIZE, SIZE);
            moveCropZone((mImageWidth - SIZE) / 2, (mImageHeight - SIZE) / 2);
            mFirstTime = false;
        }
        
    }


    private void initCropZoneAndHandle() {
        // Only the chosen zone view is kept and listened to; the other is set GONE so it takes no
        // space or touches.
        if(mCircle) {
            mCropZone = findViewById(R.id.CirCropZone);
            findViewById(R.id.RectCropZone).setVisibility(View.GONE);
        } else {
            mCropZone = findViewById(R.id.RectCropZone);
            findViewById(R.id.CirCropZone).setVisibility(View.GONE);
        }
        
        mCropZoneLayoutParams = (FrameLayout.LayoutParams) mCropZone.getLayoutParams();
        mCropZone.setOnTouchListener(mCropZoneOnTouchListener);
        mHandle = (ImageView) findViewById(R.id.handle);
        mHandleLayoutParams = (FrameLayout.LayoutParams) mHandle.getLayoutParams();
        // The handle's intrinsic width is used for both axes to centre it on the zone's corner.
        mHandleWidth = mHandle.getDrawable().getIntrinsicWidth();
        mHandle.setOnTouchListener(mHandleOnTouchListener);
    }
                
    private void initImageValues() {
        
        
        mImageWidth = mImage.getWidth();
        mImageHeight = mImage.getHeight();
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mImageWidth=" + mImageWidth);
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mImageHeight=" + mImageHeight);
        
        mDrawableRatio = (double) mBitmapWidth / mBitmapHeight;
        mImageRatio = (double) mImageWidth / mImageHeight;
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "drawableRatio=" + mDrawableRatio);
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "imageRatio=" + mImageRatio);
        
        // Whichever side fills the view decides the scale. Example: bitmap 1000x2000 (ratio 0.5)
        // in a 1080x1500 view (0.72) gives scale 0.75, a fitted width of 750 and mLeftMargin
        // (1080-750)/2 = 165.
        if (mDrawableRatio < mImageRatio) {
            mScaleFactor = (double) mImageHeight / mBitmapHeight;
            mTopMargin = 0;
            mLeftMargin = (int) ((mImageWidth - (mScaleFactor * mBitmapWidth)) / 2);
        } else {
            mScaleFactor = (double) mImageWidth / mBitmapWidth;
            mLeftMargin = 0;
            mTopMargin = (int) ((mImageHeight - (mScaleFactor * mBitmapHeight)) / 2);
        }
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mScaleFactor=" + mScaleFactor);
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mTopMargin=" + mTopMargin);
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mLeftMargin=" + mLeftMargin);
    }
    
    void moveCropZone(int x, int y) {
        int xx = x;
        int yy = y;
        // Clamps the top-left corner to stay between the near band and parent size minus far band
        // minus zone size minus 1. Example: parent width 1080, band 165, zone 200 gives x in [165,
        // 714].
        if (xx < mLeftMargin)
            xx = mLeftMargin;
        if (yy < mTopMargin)
            yy = mTopMargin;
        if (x >= mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width)
            xx = mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width - 1;
        if (y >= mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height)
            yy = mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height - 1;
        
        mCropZoneLayoutParams.leftMargin = xx;
        mCropZoneLayoutParams.topMargin = yy;
        mCropZone.setLayoutParams(mCropZoneLayoutParams);
        
        // The handle is moved after the zone so it stays on the zone's new corner.
        updateHandlePosition();
    }

    

    void resizeCropZone(int width, int height) {
        // A size that would reach the far band is dropped entirely rather than clamped, so the
        // zone keeps its previous size.
        if (mCropZoneLayoutParams.leftMargin + width < mParent.getWidth() - mLeftMargin
                && mCropZoneLayoutParams.topMargin + height < mParent.getHeight() - mTopMargin) {
            
            mCropZoneLayoutParams.width = width;
            mCropZoneLayoutParams.height = height;
            mCropZone.setLayoutParams(mCropZoneLayoutParams);

            updateHandlePosition();
        }
        
    }

    private void updateHandlePosition() {
        if(mCircle) {
            // the circular zone puts its handle at 0.8 of its width and height
            mHandleLayoutParams.leftMargin = (int) (mCropZoneLayoutParams.leftMargin
                    + (mCropZoneLayoutParams.width * 0.8) - mHandleWidth / 2);
            mHandleLayoutParams.topMargin = (int) (mCropZoneLayoutParams.topMargin
                    + (mCropZoneLayoutParams.height * 0.8) - mHandleWidth / 2);
        } else {
            // The rectangular handle is centred exactly on the zone's bottom-right corner.
            mHandleLayoutParams.leftMargin = mCropZoneLayoutParams.leftMargin
                    + mCropZoneLayoutParams.width - mHandleWidth / 2;
            mHandleLayoutParams.topMargin = mCropZoneLayoutParams.topMargin
                    + mCropZoneLayoutParams.height - mHandleWidth / 2;
        }
        mHandle.setLayoutParams(mHandleLayoutParams);

    }

    private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {

        // Offset from the zone's top-left corner to the finger, captured on ACTION_DOWN so the
        // zone does not jump to the finger when dragging starts.
        private int mDragOriginX;
        private int mDragOriginY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eventaction = event.getAction();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used, so the offset stays valid while the zone
                    // view itself moves under the finger.
                    mDragOriginX = ((int) event.getRawX() - mCropZoneLayoutParams.leftMargin);
                    mDragOriginY = ((int) event.getRawY() - mCropZoneLayoutParams.topMargin);
                    break;

                case MotionEvent.ACTION_MOVE:
                    //get the current location of the touch event
                    int x = (int) event.getRawX() - mDragOriginX;
                    int y = (int) event.getRawY() - mDragOriginY;
                    // Returning true for every event keeps the later MOVE events coming to this
                    // view.
                    moveCropZone(x, y);
                    break;
            }
            //notify that we handled this event
            return true;
        }
    };
    
    private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {
        
        // Offset from the finger to the zone's bottom-right corner, captured on ACTION_DOWN.
        private int mDragHandleOriginX;
        private int mDragHandleOriginY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eventaction = event.getAction();
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    //the position of the point of touch relative to the zone's bottom-right corner
                    mDragHandleOriginX = ((int) event.getRawX() - mCropZoneLayoutParams.leftMargin
                            - mCropZoneLayoutParams.width);
                    mDragHandleOriginY = ((int) event.getRawY() - mCropZoneLayoutParams.topMargin
                            - mCropZoneLayoutParams.height);
                    break;

                case MotionEvent.ACTION_MOVE:
                    //get the current location of the touch event
                    int x = (int) event.getRawX() - mDragHandleOriginX;
                    int y = (int) event.getRawY() - mDragHandleOriginY;
                    
                        // The axis with the larger proposed extent wins and the other is matched
                        // to it, so the zone stays square. Example: corner at left+300, top+200
                        // gives ratio 1.5, so y becomes top+300 and the size is 300x300.
                        if ((double) (x - mCropZoneLayoutParams.leftMargin)
                                / (y - mCropZoneLayoutParams.topMargin) > 1) {
                            //We are trying to resize on the x axis
                            y = x - mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.topMargin;
                        } else {
                            //We are trying to resize on the y axis
                            x = y - mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.leftMargin;
                        }
                        
                        // Sizes of 15 raw pixels or less on either axis are ignored, which keeps
                        // the zone from collapsing.
                        if( x > mCropZoneLayoutParams.leftMargin + 15
                                && y > mCropZoneLayoutParams.topMargin + 15) {

                            resizeCropZone(x - mCropZoneLayoutParams.leftMargin,
                                    y - mCropZoneLayoutParams.topMargin);    
                        }
                    break;
            }
            //notify that we handled this event
            return true;
        }
    };

    private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // This is the same bitmap set in onCreate, so the coordinates must be in its pixel
            // space.
            Bitmap bitmap = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
            Bitmap finalBitmap = null;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "bitmapWidth=" + bitmapWidth);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "bitmapHeight=" + bitmapHeight);
            
            // Screen to bitmap: drop the band, step inside the border by two stroke widths, then
            // divide by the scale. Example: density 2 gives a 12px inset; zone left 265, band 165,
            // scale 0.75 give X = (265-165+12)/0.75 = 149.
            final int X = (int) ((mCropZoneLayoutParams.leftMargin - mLeftMargin + 2 * STROKE_WIDTH
                    * mDensity) / mScaleFactor);
            final int Y = (int) ((mCropZoneLayoutParams.topMargin - mTopMargin + 2 * STROKE_WIDTH
                    * mDensity) / mScaleFactor);
            // Width and height lose the inset on both sides (4 strokes); Math.max keeps
            // createBitmap from being asked for zero size. Example: a 200px zone gives
            // (200-24)/0.75 = 234.
            final int WIDTH = Math.max(1, (int) ((mCropZoneLayoutParams.width - 4 * STROKE_WIDTH * mDensity) / mScaleFactor));
            final int HEIGHT = Math.max(1, (int) ((mCropZoneLayoutParams.height - 4 * STROKE_WIDTH * mDensity) / mScaleFactor));
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "extractX=" + X);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "extractY=" + Y);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "extractWidth=" + WIDTH);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "extractHeight=" + HEIGHT);
            
            Matrix matrix = null;
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "mResizeWidth=" + mResizeWidth);
            // One factor on both axes makes the output exactly mResizeWidth wide and keeps the
            // aspect. Example: 234 pixels to 300 gives a factor of about 1.28.
            if (mResizeWidth != -1) {
                matrix = new Matrix();
                float resizeFactor = (float) mResizeWidth / WIDTH;
                if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "resizeFactor=" + resizeFactor);
                matrix.preScale(resizeFactor, resizeFactor);
            }

            // On OutOfMemoryError a garbage collection is requested and the extraction is tried
            // once more; a second failure ends with RESULT_MEMORY_ISSUE.
            try {
                finalBitmap = Bitmap.createBitmap(bitmap, X, Y, WIDTH, HEIGHT, matrix, false);
            } catch (OutOfMemoryError error) {
                Log.w("MOBILEBACKUP", TAG + "Couldn't extract bitmap: retrying once", error);
                System.gc();
                
                try {
                    finalBitmap = Bitmap.createBitmap(bitmap, X, Y, WIDTH, HEIGHT, matrix, false);
                } catch (OutOfMemoryError errorBis) {
                    Log.w("MOBILEBACKUP", TAG + "Couldn't extract bitmap after trying twice: giving up",
                            errorBis);
                    ImageCroppingActivity.this.setResult(RESULT_MEMORY_ISSUE);
                    ImageCroppingActivity.this.finish();
                    return;
                }
            }
            try {
                // The output path comes straight from the file URI, and its parent directories are
                // created before the stream is opened.
                File outputFile = new File(mOutputUri.getPath());
                File outputDir = outputFile.getParentFile();
                outputDir.mkdirs();
                FileOutputStream out = new FileOutputStream(outputFile);
                // Written as JPEG at quality 85.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("MOBILEBACKUP", TAG + "close", e);
                }
            } catch (FileNotFoundException e) {
                Log.e("MOBILEBACKUP", TAG + "Cannot create FileOutputStream", e);
                ImageCroppingActivity.this.setResult(RESULT_CANCELED);
                ImageCroppingActivity.this.finish();
                return;
            }
            // RESULT_OK is set only after the compressed image has been written and the stream
            // closed.
            ImageCroppingActivity.this.setResult(RESULT_OK);
            ImageCroppingActivity.this.finish();
        }
    };

    private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Cancel returns RESULT_CANCELED without writing anything.
            ImageCroppingActivity.this.setResult(RESULT_CANCELED);
            ImageCroppingActivity.this.finish();
        }
        
    };
}
