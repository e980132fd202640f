/*
 * Draws a square gauge with a speed dial on a 270 degree arc and a battery level on an 80 degree
 * arc across the bottom. onMeasure must run before onDraw. It fixes size to the smaller offered
 * side and scale to size / 1080, and builds both arc rects and the three shaders that every onDraw
 * reads. setSpeed and setBattery store a value and call invalidate so the next onDraw repaints
 * from the fields. setMaxSpeed and setImperialUnits only store their value, so it shows at the
 * next redraw. onDraw resets its three paints and paints layer by layer, with later layers
 * covering earlier ones.
 */
package com.dorvonor.easyriding.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import java.text.DecimalFormat;

public class Meter extends View {
    /**
     * Pixel sizes in onDraw are laid out for a 1080 px view and multiplied by scale. For example,
     * size 540 gives scale 0.5, so a 24 px stroke becomes 12. battery is read as a percentage from
     * 0 to 100, and speed is clamped to maxSpeed when drawn.
     */
    private float scale = 1, speed = 0, battery = 0, maxSpeed = 25;
    private DecimalFormat decimalFormat;
    private Paint progressPaint, ringPaint, textPaint;
    private RectF arcBounds, batteryArcBounds;
    private Rect textBounds;
    private Path needlePath, speedNeedlePath, arcPath;
    private Shader sweepShader, linearShader, radialShader;
    private int size, gradientColors[];
    private float[] gradientPositions;
    private boolean imperialUnits;

    public Meter(Context context, AttributeSet attrs) {
        super(context, attrs);
        imperialUnits = false;
        initialize();
    }

    private void initialize() {
        progressPaint = new Paint();
        ringPaint = new Paint();
        textPaint = new Paint();
        arcBounds = new RectF();
        batteryArcBounds = new RectF();
        textBounds = new Rect();
        needlePath = new Path();
        speedNeedlePath = new Path();
        arcPath = new Path();
        gradientColors = new int[]{Color.parseColor("#2E0D0F"),
                Color.parseColor("#891308"),
                Color.parseColor("#ffb200"),
                Color.parseColor("#e51e01"),
                Color.parseColor("#2E0D0F")};
        // SweepGradient positions run clockwise from 3 o'clock. The first and last colors are the
        // same, so the gradient has no seam where 1 wraps back to 0.
        gradientPositions = new float[]{0, 0.125f, 0.375f, 0.625f, 1};
        // This pattern gives at least two integer digits and one decimal, rounding half-even. For
        // example, 7.25 formats as 07.2. onDraw splits the text after its second character.
        decimalFormat = new DecimalFormat("00.0");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each frame resets the paints because the previous frame leaves style, alpha and shader
        // on them. progressPaint in particular can still hold sweepShader.
        progressPaint.reset();
        ringPaint.reset();
        textPaint.reset();
        progressPaint.setAntiAlias(true);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        ringPaint.setColor(Color.parseColor("#5dfffc"));
        ringPaint.setStrokeWidth(3 * scale);
        // The radius is inset by 2*scale so the 3*scale stroke, which straddles the circle, stays
        // inside the view.
        canvas.drawCircle(0.5f * size, 0.5f * size, 0.5f * size - 2 * scale, ringPaint);

        ringPaint.setColor(Color.parseColor("#335aeeff"));
        ringPaint.setStrokeWidth(10 * scale);
        canvas.drawCircle(0.5f * size, 0.5f * size, 0.3f * size - 3 * scale, ringPaint);

        ringPaint.setColor(Color.parseColor("#664B5E65"));
        ringPaint.setStrokeWidth(125 * scale);
        // Android angles start at 3 o'clock and run clockwise, so 50 to 130 degrees is the bottom
        // of the circle. The 125*scale stroke straddles batteryArcBounds and forms the dim battery
        // band.
        canvas.drawArc(batteryArcBounds, 50, 80, false, ringPaint);

        canvas.save();
        canvas.translate(0.5f * size, 0.5f * size);
        ringPaint.setColor(Color.parseColor("#0739B3"));
        ringPaint.setStrokeWidth(3 * scale);
        // 72 ticks spaced 5 degrees apart cover the whole circle. Each is a 20*scale line running
        // inward from radius 0.25*size, and the canvas then turns 5 degrees for the next one.
        for (int i = 0; i < 72.0f; i++) {
            canvas.drawLine(0, 0.25f * size, 0, 0.25f * size - 20 * scale, ringPaint);
            canvas.rotate(5f);
        }
        canvas.restore();

        ringPaint.setColor(Color.parseColor("#4B5E65"));
        ringPaint.setStrokeWidth(24 * scale);
        arcPath.reset();
        // Sweep -80 from 130 builds the battery track so that it starts at the 0% end. The same
        // path is rebuilt later to carry the 0% and 100% labels.
        arcPath.addArc(arcBounds, 130f, -80);
        canvas.drawPath(arcPath, ringPaint);

        textPaint.setTextSize(36 * scale);
        textPaint.setColor(Color.parseColor("#5dffd7"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.getTextBounds("Current Speed", 0, 13, textBounds);
        // Adding half the measured text height to 0.35*size centres the label vertically on that
        // line. The units label below does the same at 0.65*size.
        canvas.drawText("Current Speed", 0.5f * size, 0.35f * size + (textBounds.bottom - textBounds.top) * 0.5f, textPaint);
        if (!imperialUnits) {
            textPaint.getTextBounds("km/h", 0, 4, textBounds);
            canvas.drawText("km/h", 0.5f * size, 0.65f * size + (textBounds.bottom - textBounds.top) * 0.5f, textPaint);
        } else {
            textPaint.getTextBounds("mi/h", 0, 4, textBounds);
            canvas.drawText("mi/h", 0.5f * size, 0.65f * size + (textBounds.bottom - textBounds.top) * 0.5f, textPaint);
        }

        ringPaint.setColor(Color.parseColor("#0123AB"));
        ringPaint.setStrokeWidth(24 * scale);
        // The speed track runs from 135 to 405 degrees, leaving the 90 degree gap at the bottom
        // for the battery arc.
        canvas.drawArc(arcBounds, 135f, 270f, false, ringPaint);

        ringPaint.setColor(Color.parseColor("#335aeeff"));
        ringPaint.setStrokeWidth(3 * scale);
        // The loop draws 271 spokes, one per degree from 135 through 405, each from radius
        // 0.33*size outward by 100*scale. Base and edge share one angle, so each spoke is radial.
        for (int i = 0; i <= 270.0f; i++) {
            double angle = Math.toRadians(i + 135);
            float baseX = (float) Math.cos(angle);
            float baseY = (float) Math.sin(angle);
            float edgeX = (float) Math.cos(angle);
            float edgeY = (float) Math.sin(angle);
            canvas.drawLine(baseX * 0.33f * size + 0.5f * size, baseY * 0.33f * size + 0.5f * size,
                    edgeX * (100 * scale + 0.33f * size) + 0.5f * size, edgeY * (100 * scale + 0.33f * size) + 0.5f * size, ringPaint);
        }

        ringPaint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(0.5f * size, 0.5f * size);
        // The needle is built pointing straight down, at 90 degrees. Rotating by 40 - battery*0.8
        // moves it to 130 degrees at 0%, to 90 at 50% and to 50 at 100%, which follows the battery
        // arc.
        canvas.rotate(40f - battery * 80 / 100f);
        ringPaint.setColor(Color.parseColor("#5dfffc"));
        needlePath.reset();
        needlePath.moveTo(0, 0.5f * size - 28 * scale);
        needlePath.lineTo(7.5f, 0.5f * size - 10 * scale);
        needlePath.lineTo(-7.5f, 0.5f * size - 10 * scale);
        needlePath.close();
        canvas.drawPath(needlePath, ringPaint);
        canvas.restore();

        // Thresholds pick one of three translucent fills, and the block below repeats them with
        // opaque colors for the thin arc. For example, battery 50 takes the middle branch, and
        // exactly 66 also takes the middle branch.
        if (battery > 66.0f)
            progressPaint.setColor(Color.parseColor("#99105acb"));
        else if (battery > 33.0f)
            progressPaint.setColor(Color.parseColor("#665dffd7"));
        else
            progressPaint.setColor(Color.parseColor("#66c01804"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(125 * scale);
        // The negative sweep fills from the 0% end toward 50 degrees. For example, battery 50
        // gives -40, which ends straight down at 90.
        canvas.drawArc(batteryArcBounds, 130f, battery * -80 / 100f, false, progressPaint);

        if (battery > 66.0f)
            progressPaint.setColor(Color.parseColor("#105acb"));
        else if (battery > 33.0f)
            progressPaint.setColor(Color.parseColor("#5dffd7"));
        else
            progressPaint.setColor(Color.parseColor("#c01804"));
        progressPaint.setStrokeWidth(24 * scale);
        arcPath.reset();
        arcPath.addArc(arcBounds, 130f, battery * -80 / 100f);
        canvas.drawPath(arcPath, progressPaint);

        // At speed 0 a solid color is used. Otherwise the sweep gradient colors the lit spokes,
        // the arc and the needle by their angle.
        if (speed == 0)
            progressPaint.setColor(Color.parseColor("#0123AB"));
        else
            progressPaint.setShader(sweepShader);
        progressPaint.setStrokeWidth(3 * scale);
        // The loop relights spokes from 135 degrees up to min(speed, maxSpeed) * 270 / maxSpeed.
        // With maxSpeed 25 and speed 10 that is 108, so 109 spokes are lit. Any speed above
        // maxSpeed stops at 270. At speed 0 the spoke i = 0 still draws.
        for (int i = 0; i <= Math.min(speed, maxSpeed) * 270f / maxSpeed; i++) {
            double angle = Math.toRadians(i + 135);
            float baseX = (float) Math.cos(angle);
            float baseY = (float) Math.sin(angle);
            float edgeX = (float) Math.cos(angle);
            float edgeY = (float) Math.sin(angle);
            canvas.drawLine(baseX * 0.33f * size + 0.5f * size, baseY * 0.33f * size + 0.5f * size,
                    edgeX * (100 * scale + 0.33f * size) + 0.5f * size, edgeY * (100 * scale + 0.33f * size) + 0.5f * size, progressPaint);
        }

        progressPaint.setStrokeWidth(24 * scale);
        canvas.drawArc(arcBounds, 135f, (Math.min(speed, maxSpeed)) * 270f / maxSpeed, false, progressPaint);

        progressPaint.setStyle(Paint.Style.FILL);
        // The needle is a thin triangle. Its tip is at the speed angle on radius 0.33*size, and
        // its two base corners are 1 degree either side at radius 0.5*size - 34*scale, so it
        // points inward.
        double speedNeedleAngle = Math.toRadians((Math.min(speed, maxSpeed)) * 270f / maxSpeed + 135f);
        speedNeedlePath.reset();
        speedNeedlePath.moveTo((float) Math.cos(speedNeedleAngle) * 0.33f * size + 0.5f * size, (float) Math.sin(speedNeedleAngle) * 0.33f * size + 0.5f * size);
        speedNeedleAngle = Math.toRadians((Math.min(speed, maxSpeed)) * 270f / maxSpeed + 136f);
        speedNeedlePath.lineTo((float) Math.cos(speedNeedleAngle) * (0.5f * size - 34 * scale) + 0.5f * size, (float) Math.sin(speedNeedleAngle) * (0.5f * size - 34 * scale) + 0.5f * size);
        speedNeedleAngle = Math.toRadians((Math.min(speed, maxSpeed)) * 270f / maxSpeed + 134f);
        speedNeedlePath.lineTo((float) Math.cos(speedNeedleAngle) * (0.5f * size - 34 * scale) + 0.5f * size, (float) Math.sin(speedNeedleAngle) * (0.5f * size - 34 * scale) + 0.5f * size);
        speedNeedlePath.close();
        canvas.drawPath(speedNeedlePath, progressPaint);

        textPaint.setColor(Color.parseColor("#FFFFFF"));
        // setColor also sets alpha, so alpha is applied afterwards: 153 of 255 is 60% opacity for
        // the percent labels.
        textPaint.setAlpha(153);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(24 * scale);
        arcPath.reset();
        arcPath.addArc(arcBounds, 130f, -80);
        // Both labels ride the rebuilt battery-track path and sit 30 px off it. 0% is left-aligned
        // 20 px in from the 130 degree start, and 100% is right-aligned and pulled 20 px back from
        // the far end.
        canvas.drawTextOnPath("0%", arcPath, 20, -30, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(24 * scale);
        canvas.drawTextOnPath("100%", arcPath, -20, -30, textPaint);

        // A vertical gradient from 0.4*size to 0.6*size colors the speed digits. Alpha is restored
        // to full after the labels' 60%.
        textPaint.setShader(linearShader);
        textPaint.setAlpha(255);

        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "numbers.ttf"));
        textPaint.setTextSkewX(-0.15f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        String speedText = decimalFormat.format(speed);

        textPaint.setTextSize(256 * scale);
        // Each part is measured at the size it is drawn with: the first two characters at
        // 256*scale, the rest at 128*scale. The two parts plus a 10*scale gap are centred as one
        // block.
        textPaint.getTextBounds(speedText, 0, 2, textBounds);
        float bigTextHeight = textBounds.bottom - textBounds.top;
        float bigTextWidth = textBounds.right - textBounds.left;
        textPaint.setTextSize(128 * scale);
        textPaint.getTextBounds(speedText, 2, speedText.length(), textBounds);
        float smallTextWidth = textBounds.right - textBounds.left;

        textPaint.setTextSize(256 * scale);
        // The large part starts half the block width left of centre, and the small part ends half
        // the block width right of it. Both share a baseline half the large text's height plus
        // 20*scale below centre.
        canvas.drawText(speedText.substring(0, 2), (0.5f * size - (bigTextWidth + 10 * scale + smallTextWidth) * 0.5f), (0.5f * size + bigTextHeight * 0.5f + 20 * scale), textPaint);
        textPaint.setTextSize(128 * scale);
        canvas.drawText(speedText.substring(2), (0.5f * size + (bigTextWidth + 10 * scale + smallTextWidth) * 0.5f - smallTextWidth), (0.5f * size + bigTextHeight * 0.5f + 20 * scale), textPaint);

        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setShader(radialShader);
        // Drawn last, the radial shader fades outward over everything beneath it.
        canvas.drawCircle(0.5f * size, 0.5f * size, 0.5f * size, ringPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller offered side becomes both measured dimensions, so the view is square and
        // 0.5*size is its centre on both axes.
        size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        scale = size / 1080f;
        // The 24*scale arc stroke straddles these bounds, which are inset 46*scale on every side.
        arcBounds.set(46 * scale, 46 * scale, size - 46 * scale, size - 46 * scale);
        // Each side is inset by 29*scale + 0.085*size. For example, at size 1080 that is 29 + 91.8
        // = 120.8 px, giving a radius of 419.2.
        batteryArcBounds.set(58 * scale / 2f + 0.17f * size / 2f, 58 * scale / 2f + 0.17f * size / 2f, size - 58f * scale / 2f - 0.17f * size / 2f, size - 58f * scale / 2f - 0.17f * size / 2f);
        // The shaders depend on size, so they are rebuilt on each measure rather than once in
        // initialize.
        sweepShader = new SweepGradient(0.5f * size, 0.5f * size, gradientColors, gradientPositions);
        linearShader = new LinearGradient(0.5f * size, 0.4f * size, 0.5f * size, 0.6f * size, Color.parseColor("#5dffd7"), Color.parseColor("#0230fb"), Shader.TileMode.CLAMP);
        radialShader = new RadialGradient(0.5f * size, 0.5f * size, 0.5f * size, Color.parseColor("#224D5E67"), Color.parseColor("#004D5E67"), Shader.TileMode.CLAMP);
        setMeasuredDimension(size, size);
    }


    @Keep
    public void setBattery(float value) {
        battery = value;
        invalidate();
    }

    @Keep
    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    public float getBattery() {
        return battery;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setImperialUnits(boolean imperial) {
        imperialUnits = imperial;
    }

    /**
     * maxSpeed is a divisor in onDraw: 0 turns the speed angle into NaN at speed 0 and into
     * infinity otherwise. The new value is not drawn until something else invalidates the view.
     */
    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
