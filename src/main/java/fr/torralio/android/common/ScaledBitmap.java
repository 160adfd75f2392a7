package fr.torralio.android.common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * This class creates a bitmap with a resource id given its desired height. When created it can be retrieved
 * using the getBitmap method of this class in order to have a bitmap of the height and of a width propertional to the image.
 */
public class
ScaledBitmap
{
    protected final Bitmap
    mBitmap;
        
    public final Bitmap
    getBitmap()
    { return mBitmap;
    }

    public
    ScaledBitmap(Context context, int resId, int heightInDisplayPixels)
    { this(context, resId, heightInDisplayPixels, false);
    }

    /**
     * originalHeight is in dp unless originalHeightIsLDPI, in which case it is used as pixels.
     * Example: 48 at density 1.5 gives 72 pixels. Fractions are truncated.
     */
    public 
    ScaledBitmap(Context context, int resId, int originalHeight, boolean originalHeightIsLDPI)
    { final float scale = (originalHeightIsLDPI)	? 1.0f
      											: context.getResources().getDisplayMetrics().density;
      final int heightInPix = (int) (originalHeight * scale);

      final Bitmap bmp = BitmapUtils.loadDensityBitmap(context, resId);
      
      // getBitmap() returns null when the resource could not be loaded.
      if (bmp == null) mBitmap = null;
      else
      { final int sources_height = bmp.getHeight();
      
        // When the height already matches, the loaded bitmap is kept without scaling.
        if (sources_height == heightInPix) mBitmap = bmp;
        else
        { mBitmap = BitmapUtils.scaleToHeight(bmp, heightInPix);
        }
      }
    }
}
