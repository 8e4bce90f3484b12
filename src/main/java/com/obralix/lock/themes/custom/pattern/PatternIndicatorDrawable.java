/*
 * Draws one pattern node as a bitmap centred on its PatternPoint. The constructor decodes the
 * normal and active icon resources and derives radii from size. When initDotShape is true it also
 * builds a small oval dot around the centre. setIndicatorState sets the colour on fillPaint and on
 * the dot, and picks which bitmap the next draw() paints, based on the state and on whether
 * LockSettings is enabled. setIndicatorState writes to dotShape, so it requires a drawable built
 * with initDotShape true.
 */
package com.obralix.lock.themes.custom.pattern;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.obralix.lock.themes.data.prefs.LockSettings;

public class PatternIndicatorDrawable extends Drawable {
    /**
     * Indexed directly by the indicator state in setIndicatorState, so states 0 to 4 map to these
     * entries; state 5 does not read this table.
     */
    public static final int[] colors = new int[] {
            0x22999999,
            0xFF00CC00,
            0xFF00CCCC,
            0xFF1111FF,
            0xFFDD1111,
            0xFF999999,
    };
    /**
     * Only index 2 is read in this class: it gives the dot its initial colour in the constructor.
     */
    public static final int[] indicatorColors = new int[] {
            PatternIndicatorDrawable.colors[0],
            0,
            0x22FFFFFF,
    };

    protected float innerRadius;
    protected float glowRadius;
    protected float ringWidth;
    protected PatternPoint center;
    protected int state;
    protected int color;
    protected Paint fillPaint;
    protected float ratio;
    ShapeDrawable dotShape;
    Context context;
    private Resources resources;
    private Bitmap normalBitmap;
    private Bitmap activeBitmap;
    float size;

    private final Paint bitmapPaint;
    private Bitmap currentBitmap;


    public PatternIndicatorDrawable(
            Context context, Resources resources,
            float size, PatternPoint center,
            boolean initDotShape,
            int resNormalIcon, int resActiveIcon) {
        this.center = center;
        this.resources = resources;
        this.state = 0;
        this.ratio = Float.NaN;

        this.fillPaint = new Paint();
        this.fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setStyle(Paint.Style.FILL);
        this.context = context;

        this.size = size;

        normalBitmap = BitmapFactory.decodeResource(this.resources, resNormalIcon);
        activeBitmap = BitmapFactory.decodeResource(this.resources, resActiveIcon);


        // Radius is a tenth of size, truncated to int; for size 200 it is 20, giving a 40 by 40
        // box centred on the point.
        int dotRadius = (int) (0.2f * size / 2f);
        if (initDotShape) {
            dotShape = new ShapeDrawable(new OvalShape());
            dotShape.setBounds(
                    center.posX - dotRadius,
                    center.posY - dotRadius,
                    center.posX + dotRadius,
                    center.posY + dotRadius);
            Paint dotPaint = dotShape.getPaint();
            dotPaint.setColor(indicatorColors[2]);
            dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        // All three radii are fractions of a quarter of size; for size 200, outerRadius is 100,
        // glowRadius 45, innerRadius 30 and ringWidth 15.
        float outerRadius = 0.5f * size;
        glowRadius = 0.9f * (outerRadius / 2f);
        innerRadius = 0.6f * (outerRadius / 2f);
        ringWidth  = 0.3f * (outerRadius / 2f);

        bitmapPaint = new Paint();

        // Until setIndicatorState runs, draw() shows the normal icon.
        currentBitmap = normalBitmap;
        bitmapPaint.setColor(Color.RED);
    }

    @Override
    public void draw(Canvas canvas) {
        // The half-width is subtracted from both x and y, so the bitmap is centred on the point
        // only when it is square.
        float leftOffset = (float) (currentBitmap.getWidth() / 2.0);
        canvas.drawBitmap(currentBitmap,center.posX - leftOffset,center.posY - leftOffset,bitmapPaint);


    }

    public PatternPoint getCenter() {
        return center;
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * The state must be a valid index into colors (0 to 5). State 5 skips the lookup and reuses
     * the color field.
     */
    public void setIndicatorState(int state) {
        int color = this.color;
        if (state != 5)
            color = PatternIndicatorDrawable.colors[state];
        this.dotShape.getPaint().setColor(color);
        this.fillPaint.setColor(color);
        this.state = state;

        // Use the active image for any state other than the default one
        if (LockSettings.getInstance(context).isEnabled()) {
            if (state == 0) {
                currentBitmap = normalBitmap;
            } else {
                currentBitmap = activeBitmap;
            }
        }else {
            // While LockSettings is disabled, the normal icon is shown whatever the state.
            currentBitmap = normalBitmap;
        }
    }
}
