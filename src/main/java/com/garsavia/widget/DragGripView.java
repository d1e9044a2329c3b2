/*
 * Draws a grip made of dots in two columns, with as many rows as fit in the view's height. The
 * constructor reads gravity and color from XML attributes and reads the dot size and gap from
 * dimension resources. onSizeChanged stores the size that onDraw uses to place and center the
 * grid. onMeasure asks for enough width for two dots plus padding.
 */
package com.garsavia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.garsavia.R;

public class DragGripView extends View {

    public Paint paint;
    public int gravity = Gravity.LEFT;
    /**
     * Default ARGB color used when the layout sets no color attribute.
     */
    public int color = 0x33333333;

    public float ridgeSize;
    public float ridgeGap;
    public RectF bounds = new RectF();
    public int width, height;

    public static final int[] styleAttrs =
    {
        android.R.attr.gravity,
        android.R.attr.color,
    };

    public DragGripView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    
        // Values are read by index into styleAttrs, so 0 is gravity and 1 is color. Reordering
        // that array would swap them.
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs);
        gravity = a.getInteger(0, gravity);
        color = a.getColor(1, color);
        a.recycle();
        
        Resources res = getResources();
        ridgeSize = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_size);
        ridgeGap = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_gap);
        
        paint = new Paint();
        paint.setColor(color);
        
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The grid is two dots wide, so its width is two sizes plus one gap.
        int cols = 2;
        float width = (ridgeSize + ridgeGap) * cols - ridgeGap;
        
        float left;
        
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
        {
            case Gravity.CENTER_HORIZONTAL:
                // Centering uses the width stored by onSizeChanged, while RIGHT reads getWidth().
                left = (float) getPaddingLeft() + ((this.width - getPaddingLeft() - getPaddingRight() - width) / 2);
                break;
                
            case Gravity.RIGHT:
                left = getWidth() - getPaddingRight() - width;
                break;
                
            case Gravity.LEFT:
            default:
                left = getPaddingLeft();
                break;
        }
        
        float height = this.height - getPaddingTop() - getPaddingBottom();
        // Counts how many dots fit, allowing one extra gap. For example, height 30, size 4 and gap
        // 2 give (30 + 2) / 6 = 5 rows, a block of 5 × 6 − 2 = 28, and a top offset of padding +
        // 1.
        int rows = (int) ((height + ridgeGap) / (ridgeSize + ridgeGap));
        float centerHeight = (ridgeSize + ridgeGap) * rows - ridgeGap;
        float top = (float) getPaddingTop() + ((this.height - getPaddingTop() - getPaddingBottom() - centerHeight) / 2);
        
        for (int i=0; i < rows; i++)
            for (int j=0; j < cols; j++)
            {
                bounds.set(
                    left + (ridgeSize + ridgeGap) * j,
                    top + (ridgeSize + ridgeGap) * i,
                    left + (ridgeSize + ridgeGap) * j + ridgeSize,
                    top + (ridgeSize + ridgeGap) * i + ridgeSize
                );
                
                canvas.drawOval(bounds, paint);
            }
        
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The natural width fits both columns plus horizontal padding. The natural height is one
        // dot, and the parent's spec can override both.
        int naturalWidth = (int) ((ridgeSize + ridgeGap) * 2 - ridgeGap) + getPaddingLeft() + getPaddingRight();
        
        int width = View.resolveSize(naturalWidth, widthMeasureSpec);
        int height = View.resolveSize((int) (ridgeSize), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for onDraw, which lays out rows from this height.
        this.height = h;
        this.width = w;
    }
    
}
