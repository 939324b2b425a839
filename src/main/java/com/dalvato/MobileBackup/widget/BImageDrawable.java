/*
 * Draws a background from up to five bitmaps and a fill colour, sized to the drawable's bounds.
 * Each constructor sets a different group of fields, and draw uses the first layout whose bitmaps
 * are present: tiled top and bottom strips, a top and bottom frame with a repeated centre or a
 * colour band, left and right ends with a repeated centre, a bottom strip under colour, a top
 * strip over colour, or a centre bitmap repeated across the width. Bitmaps are drawn at their own
 * size, with a new Paint on every call.
 */
package com.dalvato.MobileBackup.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BImageDrawable extends Drawable
{
  private Bitmap _topBitmap;
  private Bitmap _bottomtBitmap;
  private Bitmap _centerBitmap;
  private Bitmap _leftBitmap;
  private Bitmap _rightBitmap;
  private int _color;
  private boolean _single;
  
  /**
   * With mix true, the top and bottom fields stay null, so draw uses the left/right branch;
   * BDrawableButton always passes true.
   */
  public BImageDrawable(Bitmap top, Bitmap bottom, Bitmap center, boolean mix)
  {
    // mix: the first two bitmaps are used as left and right parts instead of top and bottom
    if(mix == true)
    {
      _leftBitmap = top;
      _rightBitmap = bottom;
    }
    else
    {
      _topBitmap = top;
      _bottomtBitmap = bottom;
    }
    
    _centerBitmap = center;
  }
  
  public BImageDrawable(Bitmap top, Bitmap bottom, int color)
  {
    _topBitmap = top;
    _bottomtBitmap = bottom;
    
    _color = color;
  }
  
  public BImageDrawable(Bitmap bottom, int color)
  {
    _bottomtBitmap = bottom;   
    _color = color;
  }
  
  public BImageDrawable(Bitmap top, int color, boolean traverse)
  {
    _topBitmap = top;
    
    _color = color;
  }
  
  public BImageDrawable(Bitmap top, Bitmap bottom, int color, boolean single)
  {
    _topBitmap = top;
    _bottomtBitmap = bottom;
    
    _color = color;  
    _single = single;
  }
  
  public BImageDrawable(Bitmap center)
  {
    _centerBitmap = center;
  }

  @Override
  public void draw(Canvas canvas)
  {
    // Only the width and height of the bounds are used, and every layout draws from the canvas
    // origin rather than from the bounds' left and top.
    Rect r = getBounds();
    
    // single: top and bottom bitmaps repeated horizontally
    if(_single && _topBitmap != null && _bottomtBitmap != null)
    {
      Paint paint = new Paint();
      // Puts the bottom strip against the bottom edge: a height of 40 and an 8-pixel bitmap give
      // an offset of 32.
      int offset = r.height() - _bottomtBitmap.getHeight();
      
      // Draws each bitmap once per pixel column, each copy one pixel to the right of the last.
      for(int i = 0; i < r.width(); ++i)
      {
        canvas.drawBitmap(_topBitmap, i, 0, paint);
        canvas.drawBitmap(_bottomtBitmap, i, offset, paint);
      }
    }
    else if(_topBitmap != null && _bottomtBitmap != null)
    {
      Paint paint = new Paint();
      
      canvas.drawBitmap(_topBitmap, 0, 0, paint);
      canvas.drawBitmap(_bottomtBitmap, 0, r.height() - _bottomtBitmap.getHeight(), paint);
    
      // This is the height left between the strips: a 40-pixel height with 10- and 8-pixel strips
      // gives 22, filled from y 10 to 31.
      int middle = r.height() - _topBitmap.getHeight() - _bottomtBitmap.getHeight();
      
      if(_centerBitmap != null)   
      {
        for(int i = 0; i < middle; ++i)
        {
          canvas.drawBitmap(_centerBitmap, 0, _topBitmap.getHeight() + i, paint);       
        }   
      }
      else
      {
        paint.setColor(_color);
        // The colour band is only as wide as the top bitmap, not as wide as the bounds.
        canvas.drawRect(0, _topBitmap.getHeight(), _topBitmap.getWidth(), _topBitmap.getHeight() + middle, paint);
      }
    }
    else if(_rightBitmap != null && _leftBitmap != null)
    {
      Paint paint = new Paint();
      // This is the width left between the ends: a 100-pixel width with two 12-pixel ends gives
      // 76, so centre copies start at x 12 through 87.
      int middle = r.width() - _rightBitmap.getWidth() - _leftBitmap.getWidth();
      
      canvas.drawBitmap(_leftBitmap, 0, 0, paint);
      canvas.drawBitmap(_rightBitmap, r.width() - _rightBitmap.getWidth(), 0, paint);
      
      for(int i = 0; i < middle; ++i)
      {
        canvas.drawBitmap(_centerBitmap, _leftBitmap.getWidth() + i, 0, paint);       
      }   
    }
    else if(_bottomtBitmap != null)
    {
      Paint paint = new Paint();
      int w = r.width();
      int offset = r.height() - _bottomtBitmap.getHeight();
      
      for(int i = 0; i < w; ++i)
      {
        canvas.drawBitmap(_bottomtBitmap, i, offset, paint);       
      }
      
      paint.setColor(_color);
      // Fills the whole area above the bottom strip with the colour.
      canvas.drawRect(0, 0, w, offset, paint);
    }
    else if(_topBitmap != null)
    {
      Paint paint = new Paint();
      int w = r.width();
      int middle = r.height() - _topBitmap.getHeight();
      
      for(int i = 0; i < w; ++i)
      {
        canvas.drawBitmap(_topBitmap, i, 0, paint);
      }
      
      paint.setColor(_color);
      // The band ends at the top height plus middle, which is the full bounds height.
      canvas.drawRect(0, _topBitmap.getHeight(), w, _topBitmap.getHeight() + middle, paint);
    }
    else
    {
      Paint paint = new Paint();
      int w = r.width();
      
      for(int i = 0; i < w; ++i)
      {
        canvas.drawBitmap(_centerBitmap, i, 0, paint);        
      }      
    }
    
  }

  @Override
  public int getOpacity()
  {
    return 0;
  }

  @Override
  public void setAlpha(int alpha)
  {
    
  }

  @Override
  public void setColorFilter(ColorFilter cf)
  {
    
  }

}
