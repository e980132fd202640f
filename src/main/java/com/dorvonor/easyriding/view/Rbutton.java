/*
 * Draws a clickable rounded rectangle, outlined normally or filled when selected, with an optional
 * drawable icon near the right and an optional white text label. onMeasure stores the view size
 * and the background rect that onDraw reads. Each setter stores its value and calls invalidate so
 * onDraw repaints from the fields.
 */
package com.dorvonor.easyriding.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class Rbutton extends View {
    private Paint paint;
    private String text;
    private Rect textBounds;
    private Drawable drawable;
    private RectF backgroundRect,iconRect;
    /**
     * setSelected and isSelected use only this field and do not call the View versions.
     */
    private boolean selected;
    private int viewWidth, viewHeight;

    public Rbutton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint = new Paint();
        backgroundRect = new RectF();
        textBounds = new Rect();
        iconRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();

        if (selected)
            paint.setStyle(Paint.Style.FILL);
        else
            paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The 3 px stroke straddles backgroundRect, which onMeasure insets by 2 px, so the outline
        // stays inside the view.
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#F85A04"));
        float width = 0;
        canvas.drawRoundRect(backgroundRect,20f,20f,paint);
        width=backgroundRect.right-backgroundRect.left;
        if(drawable!=null){
            // The icon is a square 0.2*viewWidth wide, spanning 0.67 to 0.87 of the width and
            // centred vertically. For example, width 500 and height 100 gives x 335 to 435 and y 0
            // to 100.
            iconRect.set(0.67f*viewWidth,0.5f*viewHeight-0.1f*viewWidth,0.87f*viewWidth,0.5f*viewHeight+0.1f*viewWidth);
            drawable.setBounds((int) iconRect.left, (int) iconRect.top, (int) iconRect.right, (int) iconRect.bottom);
            drawable.draw(canvas);
            // The label area is narrowed by the icon width so the text centres left of the icon.
            // For example, 496 - 100 = 396 gives a centre at x 198.
            width-=0.2f*viewWidth;
        }
        if (text != null) {
            paint.setTextSize(36);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Placing the baseline half the text height below the middle centres the glyphs
            // vertically.
            canvas.drawText(text, 0.5f * width, 0.5f * viewHeight + textBounds.height() * 0.5f, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        // Setup background rect.
        backgroundRect.set(2, 2, viewWidth - 2, viewHeight - 2);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }
    public void setString(String string) {
        this.text = string;
        invalidate();
    }

    public Drawable getDrawable() { return this.drawable; }
    public String getString() { return this.text; }
    @Override
    public boolean isSelected() { return this.selected; }
}
