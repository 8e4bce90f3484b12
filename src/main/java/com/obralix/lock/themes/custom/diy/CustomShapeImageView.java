/*
 * Shows a photo clipped by a shape, with a separate mask image view alongside it, both children
 * inflated from one layout. The attribute constructor first reads a margin for each side, each
 * falling back to a shared diyMargin, and only then inflates, so applyMargins sees the loaded
 * values on the background child. The content setters write into the inflated children, so they
 * depend on initViews having run in the constructor.
 */
package com.obralix.lock.themes.custom.diy;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obralix.lock.themes.R;

public class CustomShapeImageView extends RelativeLayout {
    MyPorterShapeImageView backgroundView;
    ImageView maskView;

    private int defaultMargin = 0;
    /**
     * Pixel margins for the background child; they stay -1 unless loadAttributes reads them, as
     * happens with the code-only constructor.
     */
    private int marginBottom = -1;
    private int marginLeft = -1;
    private int marginRight = -1;
    private int marginTop = -1;

    public CustomShapeImageView(Context context) {
        super(context);
        initViews();
    }

    public CustomShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_shape_image_view, this);
        backgroundView = (MyPorterShapeImageView) findViewById(R.id.img_custom_shape_view_background);
        applyMargins();
        maskView = (ImageView) findViewById(R.id.img_custom_shape_mask);
    }

    private void applyMargins() {
        // The cast requires the background child's layout params to be RelativeLayout ones, as
        // given by a RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) backgroundView.getLayoutParams();
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        backgroundView.setLayoutParams(layoutParams);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomShapeImageView, 0, 0);
        try {
            defaultMargin = (int) a.getDimension(R.styleable.CustomShapeImageView_diyMargin, 0);
            // getDimension converts to pixels and the cast truncates, so 7.9px becomes 7; a
            // missing side attribute takes diyMargin, which is itself 0 when absent.
            marginBottom = (int) a.getDimension(R.styleable.CustomShapeImageView_diyMarginBottom, defaultMargin);
            marginTop = (int) a.getDimension(R.styleable.CustomShapeImageView_diyMarginTop, defaultMargin);
            marginLeft = (int) a.getDimension(R.styleable.CustomShapeImageView_diyMarginLeft, defaultMargin);
            marginRight = (int) a.getDimension(R.styleable.CustomShapeImageView_diyMarginRight, defaultMargin);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
        // Inflating after the try block means the children exist even when reading an attribute
        // threw.
        initViews();
    }

    public void setShape(int shapeId) {
        backgroundView.setShape(shapeId);
    }

    public void setPhoto(String path) {
        // The raw filesystem path becomes a file URI, so /sdcard/a.jpg becomes file:/sdcard/a.jpg.
        // The photo loads into the shape-clipped background so the shape crops it, and RESULT
        // keeps the transformed image in Glide's disk cache.
        Glide.with(getContext())
                .fromUri()
                .load(Uri.parse("file:" + path))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(backgroundView);
    }

    public void setMask(int maskId) {
        maskView.setImageDrawable(getResources().getDrawable(maskId));
    }

    public void setBackgroundDrawable(int drawable) {
        backgroundView.setImageDrawable(getResources().getDrawable(drawable));
    }
}
