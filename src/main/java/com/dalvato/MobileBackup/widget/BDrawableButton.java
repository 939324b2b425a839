package com.dalvato.MobileBackup.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dalvato.sync.MobileBackup2.R;

/**
 * A button whose background switches between three drawables: on while focused, off while
 * unfocused, and clicked while pressed by key or touch.
 */
public class BDrawableButton extends Button
                             implements View.OnFocusChangeListener
{
  private Drawable _drawableOn;
  private Drawable _drawableOff;
  private Drawable _drawableClicked;
  
  private int _resIdCenterOn;
  private int _resIdLeftOn;
  private int _resIdRightOn;
  
  private int _resIdCenterOff;
  private int _resIdLeftOff;
  private int _resIdRightOff;
  
  private int _resIdCenterClicked;
  private int _resIdLeftClicked;
  private int _resIdRightClicked;
  
  
  /**
   * No drawables are created here, so the focus listener sets a null background until
   * setRessources provides images.
   */
  public BDrawableButton(Context context)
  {
    super(context);
    
    setOnFocusChangeListener(this);
    setSingleLine();
  }

  /**
   * Creates a button with specified background images
   * 
   * @param a_Context The application context
   * @param a_BckOn the image to draw as background when the button is focused
   * @param a_BckOff the image to draw as background when the button is not focused
   * @param a_BckClick the image to draw as background when the button is clicked (key event or touch event)
   */
  public BDrawableButton( Context a_Context
                        , Bitmap a_BckOn
                        , Bitmap a_BckOff
                        , Bitmap a_BckClick)
  {
    super(a_Context);
    
    // creates the drawables
    _drawableOn = new BitmapDrawable(a_BckOn); 
    // These plain drawables are used as they are; they are not built from three pieces like the
    // ones from setRessources.
    _drawableOff = new BitmapDrawable(a_BckOff);
    _drawableClicked = new BitmapDrawable(a_BckClick);
    
    // sets the current background
    if (hasFocus()) {
      // on state
      setBackgroundDrawable(_drawableOn);
    } else {
      // off state
      setBackgroundDrawable(_drawableOff);
    }

    setOnFocusChangeListener(this);
    setSingleLine();
  }

  /**
   * Creates a button using xml declaration
   * 
   * @param context The application context
   * @param attrs The XML attributes
   */
  public BDrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Missing attributes read as resource id 0.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BDrawableButton);
    
    setRessources( a.getResourceId(R.styleable.BDrawableButton_srcCenterOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcCenterOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcCenterClicked, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftClicked, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightClicked, 0)
    );
    
    // Every attribute must be read before this call, because the TypedArray cannot be used after
    // it is recycled.
    a.recycle();
    
    setOnFocusChangeListener(this);
    setSingleLine();
  }

  /**
   * Creates a button using xml declaration
   * 
   * @param context The application context
   * @param attrs The XML attributes
   * @param defStyle The style to apply to this button. If 0, no style is applied
   */
  public BDrawableButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BDrawableButton);
    
    setRessources( a.getResourceId(R.styleable.BDrawableButton_srcCenterOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightOn, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcCenterOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightOff, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcCenterClicked, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcLeftClicked, 0)
                 , a.getResourceId(R.styleable.BDrawableButton_srcRightClicked, 0)
    );
    
    a.recycle();
    
    setOnFocusChangeListener(this);
    setSingleLine();
  }

  /**
   * Each state is built from three decoded bitmaps. BImageDrawable receives them as left, right,
   * centre with mix=true, and draws the centre repeated horizontally between the two ends. Each
   * call decodes all nine resources again and resets the background from the current focus.
   */
  public void setRessources( int resIdCenterOn
                           , int resIdLeftOn
                           , int resIdRightOn
                           , int resIdCenterOff
                           , int resIdLeftOff
                           , int resIdRightOff
                           , int resIdCenterClicked
                           , int resIdLeftClicked
                           , int resIdRightClicked
                           )
  {
    _resIdCenterOn = resIdCenterOn;
    _resIdLeftOn = resIdLeftOn;
    _resIdRightOn = resIdRightOn;
    
    _resIdCenterOff = resIdCenterOff;
    _resIdLeftOff = resIdLeftOff;
    _resIdRightOff = resIdRightOff;
    
    _resIdCenterClicked = resIdCenterClicked;
    _resIdLeftClicked = resIdLeftClicked;
    _resIdRightClicked = resIdRightClicked;
    
    _drawableOn = new BImageDrawable( BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftOn)
                                    , BitmapFactory.decodeResource(getContext().getResources(), _resIdRightOn)
                                    , BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterOn)
                                    , true
                                    );
    
    _drawableOff = new BImageDrawable( BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftOff)
        , BitmapFactory.decodeResource(getContext().getResources(), _resIdRightOff)
        , BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterOff)
        , true
        );
    
    _drawableClicked = new BImageDrawable( BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftClicked)
        , BitmapFactory.decodeResource(getContext().getResources(), _resIdRightClicked)
        , BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterClicked)
        , true
        );
    

    // sets the current background
    if (hasFocus()) {
      // on state
      setBackgroundDrawable(_drawableOn);
    } else {
      // off state
      setBackgroundDrawable(_drawableOff);
    }
  }

  /**
   * Every constructor registers this view as its own focus listener.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus)
  {
    // sets the current state
    if (hasFocus) {
      // on state
      setBackgroundDrawable(_drawableOn);
    } else {
      // off state
      setBackgroundDrawable(_drawableOff);
    }
  }

  /**
   * Only DPAD_CENTER and ENTER show the clicked image. The event is still passed to Button, so the
   * click behaviour is kept.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // checks if the center key is pressed
    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
      // sets the clicked background
      setBackgroundDrawable(_drawableClicked);      
    }

    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * The on image is restored instead of the off image, because key events go to the focused view.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // checks if the center key is pressed
    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
      // sets the on background
      setBackgroundDrawable(_drawableOn);      
    }

    return super.onKeyUp(keyCode, event);
  }
  
  /**
   * A touch can happen without focus, so the background is restored from the actual focus on
   * ACTION_UP or ACTION_CANCEL. Other actions leave the current background in place.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // switch the background when clicking on button
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // sets the clicked background
      setBackgroundDrawable(_drawableClicked);      
    } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
      // sets the current state (on/off)
      if (hasFocus()) {
        setBackgroundDrawable(_drawableOn);
      } else {
        setBackgroundDrawable(_drawableOff);
      }
    }
    
    return super.onTouchEvent(event);
  }
 
}
