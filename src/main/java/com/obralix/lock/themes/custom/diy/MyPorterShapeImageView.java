/*
 * Image view that masks its picture with a shape drawable, drawn into the mask canvas that the
 * PorterImageView base asks for. The shape comes from the siShape attribute or from setShape.
 * Bitmap shapes are scaled to fit inside the view and centred, keeping their aspect ratio, while
 * other drawables are stretched to the full width and height. onSizeChanged shrinks the sizes it
 * passes to the base class and swallows any errors the base class throws.
 */
package com.obralix.lock.themes.custom.diy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.github.siyamed.shapeimageview.mask.PorterImageView;

public class MyPorterShapeImageView extends PorterImageView {
    private Drawable shape;
    private Matrix scaleMatrix;
    private Matrix cachedMatrix;

    public MyPorterShapeImageView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public MyPorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MyPorterShapeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray attr = context.obtainStyledAttributes(attrs, com.github.siyamed.shapeimageview.R.styleable.ShaderImageView, defStyle, 0);
            shape = attr.getDrawable(com.github.siyamed.shapeimageview.R.styleable.ShaderImageView_siShape);
            attr.recycle();
        }

        // Reused on every mask paint; cachedMatrix points at it only when a fit transform applies.
        scaleMatrix = new Matrix();
    }

    @Override
    protected void paintMaskCanvas(Canvas canvas, Paint paint, int width, int height) {
        if (shape == null || canvas == null) return;

        if (shape instanceof BitmapDrawable) {
            applyFitScale(width, height);
            // cachedMatrix is null when the bitmap already matches the view size or lacks an
            // intrinsic size, and then drawing falls through to stretching.
            if (cachedMatrix != null) {
                // Restoring to the saved count undoes the concat, so the base class draws
                // afterwards without the scale.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                canvas.concat(scaleMatrix);
                shape.draw(canvas);
                canvas.restoreToCount(saveCount);
                return;
            }
        }

        shape.setBounds(0, 0, width, height);
        shape.draw(canvas);
    }

    private void applyFitScale(int width, int height) {
        cachedMatrix = null;
        int shapeWidth = shape.getIntrinsicWidth();
        int shapeHeight = shape.getIntrinsicHeight();

        if (shapeWidth <= 0 || shapeHeight <= 0) return;

        boolean fits = width == shapeWidth && height == shapeHeight;
        if (!fits) {
            shape.setBounds(0, 0, shapeWidth, shapeHeight);
            float widthRatio = (float) width / shapeWidth;
            float heightRatio = (float) height / shapeHeight;
            // Example: a 200x100 view and a 50x50 shape give ratios 4 and 2, so the scale is 2 and
            // the shape becomes 100x100. The offsets round to (200-100)*0.5+0.5 = 50 and
            // (100-100)*0.5+0.5 = 0, which centres it horizontally.
            float scale = Math.min(widthRatio, heightRatio);
            scaleMatrix.setScale(scale, scale);
            scaleMatrix.postTranslate((int) ((width - shapeWidth * scale) * 0.5f + 0.5f), (int) ((height - shapeHeight * scale) * 0.5f + 0.5f));
            cachedMatrix = scaleMatrix;
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("ShapeView", "w : "+ w + " h : "+ h);
        // Halve the sizes until both sides are at most 200px to keep the mask bitmap small
        while (w > 200 || h > 200){
            // Both sides halve together, so 1080x720 becomes 540x360, then 270x180, then 135x90.
            w /= 2;
            h /= 2;
            oldw /= 2;
            oldh /= 2;
        }
        Log.d("ShapeView", "w : "+ w + " h : "+ h);
        try{
            super.onSizeChanged(w, h, oldw, oldh);
        }catch (Exception|OutOfMemoryError e){
            e.printStackTrace();
        }

    }

    public void setShape(int shapeId) {
        shape = getResources().getDrawable(shapeId);
    }
}
