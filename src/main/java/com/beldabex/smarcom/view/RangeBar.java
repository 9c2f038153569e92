/*
 * A ProgressBar whose positions stand for float values from minValue to maxValue in increments of
 * step. Bounds and step come from XML attributes or setters. Every change goes through
 * updateParameters, which recomputes the bar's integer maximum and the progress for the current
 * value.
 */
package com.beldabex.smarcom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.beldabex.smarcom.R;

public class RangeBar extends ProgressBar {
	
    private static final int DEFAULT_STEP     = 1;
    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;
    
    private float minValue = DEFAULT_MIN_VALUE;
    private float maxValue = DEFAULT_MAX_VALUE;
    private float step = DEFAULT_STEP;
    /**
     * Stored as given, without clamping; only the progress derived from it is shown.
     */
    private float value;
    /**
     * Number of whole steps between the bounds, used as the bar's max.
     */
    private int range;
    
    public RangeBar(Context context) {
    	this(context, null);
    }
    
    public RangeBar(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
	}
    
    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // Attributes missing from the XML keep the defaults of 0, 100 and 1.
            final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.com_beldabex_smarcom_view_RangeBar, defStyle, 0);
            minValue = arr.getFloat(R.styleable.com_beldabex_smarcom_view_RangeBar_minValue, DEFAULT_MIN_VALUE);
            maxValue = arr.getFloat(R.styleable.com_beldabex_smarcom_view_RangeBar_maxValue, DEFAULT_MAX_VALUE);
            step = arr.getFloat(R.styleable.com_beldabex_smarcom_view_RangeBar_step, DEFAULT_STEP);
            arr.recycle();
        }
        updateParameters();
    }
    
    private void updateParameters() {
		// The step count is rounded up. With min 0, max 10 and step 3, ceil(3.33) gives 4.
		range = (int) Math.ceil((maxValue - minValue) / step);
		setMax(range);
		setProgress(getProgressFromValue(value));
        invalidate();
    }

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
		updateParameters();
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		updateParameters();
	}

	public float getStep() {
		return step;
	}

	public void setStep(float step) {
		this.step = step;
		updateParameters();
	}
	
	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
		updateParameters();
	}

	private float getValueFromProgress(float progress) {
		// Maps progress back to a value and clamps it. With min 0, max 10 and step 3, progress 4
		// gives 12, which is clamped to 10.
		float result = minValue + step * progress;
		return Math.min(Math.max(minValue, result), maxValue);
	}
	
	private int getProgressFromValue(float value) {
		// The cast truncates toward zero, so value 7 with min 0 and step 3 gives progress 2.
		return (int) ((value - minValue) / step);
	}
}
