/*
 * Holds state for a grid of ten image slots: their view ids, a scale read from the scaleDiy
 * attribute (1.0 when absent), photo paths, indicator listeners, a theme and the selected slot
 * indices. The setters here only store or clear values; setListPhotos keeps the caller's list
 * itself, so later changes to that list show through.
 */
package com.obralix.lock.themes.custom.diy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.data.model.NumberTheme;

import java.util.ArrayList;

public class DiyView extends RelativeLayout {
    /**
     * Ten slots, one per id in diyImageIds, with index i matching img_diy_i.
     */
    CustomShapeImageView[] shapeViews = new CustomShapeImageView[10];
    ArrayList<IndicatorListener> items = new ArrayList<>();
    int[] diyImageIds = new int[] {
            R.id.img_diy_0,
            R.id.img_diy_1,
            R.id.img_diy_2,
            R.id.img_diy_3,
            R.id.img_diy_4,
            R.id.img_diy_5,
            R.id.img_diy_6,
            R.id.img_diy_7,
            R.id.img_diy_8,
            R.id.img_diy_9
    };
    float scale = 1.0f;
    private ArrayList<String> photoPaths = null;
    private NumberTheme theme;

    ArrayList<Integer> selectedIndices = new ArrayList<>();

    public DiyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DiyView,0,0);
        try{
            scale = a.getFloat(R.styleable.DiyView_scaleDiy,1.0f);
        }finally {
            a.recycle();
        }
    }


    public void setListPhotos(ArrayList<String> paths) {
        photoPaths = paths;
    }

    public void clearSelection() {
        selectedIndices.clear();
    }

    /**
     * Listeners accumulate; adding the same one twice stores it twice.
     */
    public void addItem(IndicatorListener item) {
        items.add(item);
    }

    public void setTheme(NumberTheme theme) {
        this.theme = theme;
    }
}
