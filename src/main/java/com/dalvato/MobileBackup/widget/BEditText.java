package com.dalvato.MobileBackup.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalvato.sync.MobileBackup2.R;

/**
 * An EditText that switches background and text/hint colours by focus. It does this only when both
 * the focused and unfocused backgrounds are defined.
 */
public class BEditText extends EditText
                       implements View.OnFocusChangeListener
{
  private BImageDrawable _backgroundOn;
  private BImageDrawable _backgroundOff;
  private int _textColor;
  private int _textColorOn;
  private int _hintTextColor;
  private int _hintTextColorOn;

  /**
   * No attributes are read, so both backgrounds stay null and set() never changes anything.
   */
  public BEditText(Context context) {
    super(context);
  }

  public BEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BEditText);
    int r;
    
    // Loads backgrounds
    r = a.getResourceId(R.styleable.BEditText_bckOff, -1);
    // bckOff is the unfocused background and bckOn the focused one. A value of -1 means the
    // attribute is absent.
    if (r != -1) {
      _backgroundOff = new BImageDrawable(BitmapFactory.decodeResource(context.getResources(), r));
    }

    r = a.getResourceId(R.styleable.BEditText_bckOn, -1);
    if (r != -1) {
      _backgroundOn = new BImageDrawable(BitmapFactory.decodeResource(context.getResources(), r));
    }
    
    // Gets colors
    _textColor = getCurrentTextColor();
    // textColorOn gives the focused text colour. It falls back to the current colour, so focus then
    // changes no colour.
    _textColorOn = a.getColor(R.styleable.BEditText_textColorOn, _textColor);
    
    a.recycle();

    // While focused, the hint uses the same colour as the text.
    _hintTextColorOn = _textColorOn;
    _hintTextColor = getCurrentHintTextColor();
    
    // applies the background and colors and sets FocusChangeListener if both backgrounds are defined
    if ((_backgroundOff != null) && (_backgroundOn != null)) {
      // The focus listener is added only when both backgrounds exist. With only one, that
      // background stays fixed whatever the focus.
      setOnFocusChangeListener(this);
      set(hasFocus());
    } else if (_backgroundOff != null) {
      super.setBackgroundDrawable(_backgroundOff);
    } else if (_backgroundOn != null) {
      super.setBackgroundDrawable(_backgroundOn);      
    }
  }

  /**
   * Unlike the two-argument constructor, this one reads no colours, applies no background and
   * registers no focus listener.
   */
  public BEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BEditText);
    int r;
    
    // Loads backgrounds
    r = a.getResourceId(R.styleable.BEditText_bckOff, -1);
    if (r != -1) {
      _backgroundOff = new BImageDrawable(BitmapFactory.decodeResource(context.getResources(), r));
    }

    r = a.getResourceId(R.styleable.BEditText_bckOn, -1);
    if (r != -1) {
      _backgroundOn = new BImageDrawable(BitmapFactory.decodeResource(context.getResources(), r));
    }

    a.recycle();
  }
  
  /**
   * Notifies the BEditText that the focus status has changed.
   * 
   * @param v The view whose state has changed.
   * @param hasFocus The new focus state of v.
   * 
   * @see View.OnFocusChangeListener#onFocusChange(View, boolean)
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus)
  {
    set(hasFocus);
  }
  
  /**
   * Returns true only when both backgrounds exist and the state was applied, so callers know
   * whether to redraw.
   */
  private boolean set(boolean hasFocus)
  {
    boolean result = false;
    
    if ((_backgroundOn != null) && (_backgroundOff != null)) {
      if (hasFocus) {
        super.setHintTextColor(_hintTextColorOn);
        super.setTextColor(_textColorOn);
        super.setBackgroundDrawable(_backgroundOn);      
      } else {
        super.setHintTextColor(_hintTextColor);
        super.setTextColor(_textColor);
        super.setBackgroundDrawable(_backgroundOff);
      }
      
      result = true;
    }
    
    return result;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // switch the background when releasing the touch
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // The view is redrawn only when set() actually applied a state.
      if (set(hasFocus())) {
        invalidate();
      }
    }
    
    return super.onTouchEvent(event);
  }

  /**
   * Returns the full text unchanged.
   */
  public String getTextWithOutPrefix() {
    String s = getText().toString();
    
    return s;
  }

}
