/*
 * A TextView whose default movement method is scrolling, so long text set on it can scroll inside
 * the view without setting a movement method in code.
 */
package com.zallenex.learne;

import android.content.Context;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class TxtView extends TextView {

    public TxtView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TxtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TxtView(Context context) {
        super(context);
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ScrollingMovementMethod.getInstance();
    }

}
