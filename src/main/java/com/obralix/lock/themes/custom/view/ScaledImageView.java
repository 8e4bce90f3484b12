/*
 * Shows one icon resource in an inflated ImageView, rescaled by a percentage. The XML constructor
 * reads the srcIcon attribute, falls back to android:src, and reads scaleRatio with a default of
 * 90 before inflating. Raster icons are decoded and resized; other drawables are set unscaled.
 * setDrawableIcon replaces the image afterwards and falls back to the app's default icon for null.
 */
package com.obralix.lock.themes.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obralix.lock.themes.R;

public class ScaledImageView extends RelativeLayout {

    ImageView imageView;

    private int iconResId;
    private int scaleRatio;

    public ScaledImageView(Context context) {
        super(context);
        initView();
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ScaledImageView, 0, 0);
        try {
            iconResId = a.getResourceId(R.styleable.ScaledImageView_srcIcon, -1);
            // Without srcIcon, the standard android:src attribute is tried, so the view accepts
            // either.
            if (iconResId == -1) {
                iconResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
            }
            // A percentage: 90 shrinks the icon to nine tenths of its size.
            scaleRatio = a.getInt(R.styleable.ScaledImageView_scaleRatio, 90);
        } finally {
            // In finally, so the TypedArray is returned to the pool even if reading an attribute
            // throws.
            a.recycle();
        }

        initView();
    }

    public void setDrawableIcon(Drawable icon){
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon));
        }

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_scaled_imageview, this);
        imageView = (ImageView) findViewById(R.id.img_scaled_image_view);

        if (iconResId != -1) {
            Bitmap photo = BitmapFactory.decodeResource(getResources(), iconResId);
            if (photo == null) {
                // Non-raster drawables (vector, shape, selector) are shown unscaled.
                imageView.setImageResource(iconResId);
                return;
            }
            int scaleWidth = photo.getWidth();
            int scaleHeight = photo.getHeight();
            // Integer maths multiplies before dividing; a 150 by 100 bitmap at 90 becomes 135 by
            // 90. A ratio that yields a zero dimension makes createScaledBitmap throw, so the
            // ratio must be positive.
            Bitmap newBitmap = Bitmap.createScaledBitmap(photo, scaleWidth * scaleRatio/100, scaleHeight * scaleRatio/100, true);
            imageView.setImageBitmap(newBitmap);
        }
    }

    public void setColorFilter(int colorId){
        // The argument is applied as a colour value with ImageView's default SRC_ATOP mode; it is
        // not resolved as a resource id.
        imageView.setColorFilter(colorId);
    }
}
