/*
 * Custom View that draws an arc gauge: a static background of arc, coloured band and 0–100 tick
 * scale, with a needle redrawn on every onDraw. The background is rendered into either a shared
 * DrawingBuffer or a private bitmap. That rendering, through drawFrame, also sets arcRect and
 * radius, which drawNeedle reads. The needle angle is clamped to 0–100 and can be set directly,
 * animated with a ValueAnimator, or stepped through a queue that a Handler drains one step per
 * message.
 */
package com.yb.loc.core.wifiscan;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fkb.take.R;

import java.util.LinkedList;

public class SignalMeterView extends View implements Handler.Callback {

    private final DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Bound to the looper of the thread that constructs the view; messages with what 1 drive the
     * needle step queue in handleMessage.
     */
    private Handler handler = new Handler(this);

    private Paint arcPaint = new Paint();

    private Paint needleShadowPaint = new Paint();

    private Paint scaleTickPaint = new Paint();

    private Paint outerTickPaint = new Paint();

    private Paint textPaint = new Paint();

    private Paint hubPaint = new Paint();

    private Paint gradientPaint = new Paint();

    private Paint needlePaint = new Paint();

    /**
     * Pending needle angles, consumed oldest first, one per message.
     */
    private LinkedList<NeedleStep> needleQueue = new LinkedList<>();

    /**
     * Box whose bottom centre is the centre of the arc's circle; set by drawFrame and read by
     * drawNeedle.
     */
    private Rect arcRect;

    /**
     * Needle offset in degrees along the 100° arc, 0 at its left end, kept within 0–100.
     */
    private float needleAngle = 0.0f;

    private final int scaleLength;

    private final int scaleTextPadding;

    private final int frameBorder;

    private final int colorBandWidth;

    private final int colorBandPadding;

    private final int scaleIntervalMultiplier;

    private final float arcStrokeWidth;

    private final int hubRadius;

    private String legendText;

    private final float defaultValue = 35;

    /**
     * End value of the last animateNeedle call, used as the start value of the next animation.
     */
    private float lastTargetAngle = 0;

    private Bitmap cachedBitmap;

    private DrawingBuffer sharedBuffer;

    private int radius;

    public SignalMeterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        Resources resources = getResources();

        scaleLength = resources.getDimensionPixelSize(R.dimen.signalmeter_scale_length);
        scaleTextPadding = resources.getDimensionPixelSize(R.dimen.signalmeter_scaletext_padding);
        frameBorder = resources.getDimensionPixelSize(R.dimen.signalmeter_frame_border);
        colorBandWidth = resources.getDimensionPixelSize(R.dimen.signalmeter_colorband_width);
        colorBandPadding = resources.getDimensionPixelSize(R.dimen.signalmeter_colorband_padding);
        scaleIntervalMultiplier = resources.getInteger(R.integer.signalmeter_scale_interval_multiplier);
        arcStrokeWidth = resources.getDimension(R.dimen.signalmeter_arc_stroke_width);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setAntiAlias(true);

        needleShadowPaint.setStyle(Paint.Style.STROKE);
        needleShadowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics));
        needleShadowPaint.setColor(Color.rgb(0xec, 0xec, 0xec));
        needleShadowPaint.setAntiAlias(true);

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(resources.getDimension(R.dimen.signalmeter_needle_stroke_width));
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);

        scaleTickPaint.setStyle(Paint.Style.STROKE);
        scaleTickPaint.setStrokeWidth(resources.getDimension(R.dimen.signalmeter_scale_stroke_width));
        scaleTickPaint.setColor(Color.WHITE);
        scaleTickPaint.setAntiAlias(true);

        outerTickPaint.setStyle(Paint.Style.STROKE);
        outerTickPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics));
        outerTickPaint.setColor(Color.WHITE);
        outerTickPaint.setAntiAlias(true);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(resources.getDimension(R.dimen.text_size_tiny));

        hubPaint.setStyle(Paint.Style.FILL);
        hubPaint.setColor(Color.WHITE);
        hubPaint.setAntiAlias(true);
        hubRadius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, metrics));

        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setStrokeWidth(colorBandWidth);
        gradientPaint.setAntiAlias(true);

        legendText = context.getString(R.string.text_dbm_legend);
    }

    /**
     * Only an empty queue with no step pending starts a new message chain. Otherwise the running
     * chain reaches the new step later. Each step is held for its 50 ms delay plus 5.
     */
    private void enqueueAngle(final float angle) {
        if (needleQueue.size() <= 0 && !handler.hasMessages(1)) {
            NeedleStep step = new NeedleStep(angle, 50);
            needleQueue.offer(step);
            handler.sendEmptyMessage(1);
        } else {
            NeedleStep step = new NeedleStep(angle, 50);
            needleQueue.offer(step);
        }
    }

    /**
     * Rotates about the arc centre and draws a needle that points left: a red segment radius/3
     * long starting 5 px inside the arc, and a shadow line from its inner end to the centre, with
     * the hub drawn after restore.
     */
    private void drawNeedle(final Canvas canvas, final float length, final Rect frame) {
        float centerX = frame.left + frame.width() / 2.0f;
        float centerY = frame.bottom;
        canvas.save();

        // The 40° offset lines the needle up with the arc: pointing left is 180°, so needleAngle 0
        // gives 220° (arc start) and 100 gives 320° (arc end).
        canvas.rotate(needleAngle + 40, centerX, centerY);
        canvas.drawLine(centerX - length + 5.0f + radius / 3, frame.bottom, centerX,
                centerY, needleShadowPaint);

        canvas.drawLine(centerX - length + 5.0f, frame.bottom, radius / 3 + centerX - length
                + 5.0f, centerY, needlePaint);
        canvas.restore();

        canvas.drawCircle(centerX, centerY, hubRadius, hubPaint);
    }

    /**
     * Draws ticks from -100 to 0 every scaleIntervalMultiplier units, one degree per unit; the
     * labels show m = i + 100, that is 0 to 100, and the legend sits beside the 0 label.
     */
    private void drawScale(final Canvas canvas, final Rect frame) {
        float centerX = arcRect.left + arcRect.width() / 2.0f;
        float centerY = arcRect.bottom;

        for (int i = -100; i <= 0; i += scaleIntervalMultiplier) {
            int m = i + 100;

            boolean majorScaling = ((i % 10) == 0);

            float tickEndY = arcRect.top;

            int length = majorScaling ? scaleLength * 2 : scaleLength;
            tickEndY -= length;

            // End ticks start at the stroke's inner edge, so they cross the whole arc line; the
            // rest start at its outer edge.
            float pivotY = i != -100 && i != 0 ? -arcStrokeWidth / 2.0f : arcStrokeWidth / 2.0f;

            // m 0 rotates to -50° and m 100 to +50° from vertical, matching the arc's 220°–320°
            // span.
            float rotateAngle = m * 1.0f - 50;
            float startY = arcRect.top + pivotY;
            canvas.save();
            canvas.rotate(rotateAngle, centerX, centerY);
            canvas.drawLine(centerX, startY, centerX, tickEndY, scaleTickPaint);
            if (m % 10 == 0) {
                float textY = arcRect.top - (float) scaleLength * 2 - scaleTextPadding;
                canvas.drawText(String.valueOf(m), centerX, textY, textPaint);
                if (m == 0) {
                    canvas.drawText(legendText, (float) (frame.width() / 2) + centerX, textY - frame.height()
                            - scaleTextPadding, textPaint);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Calls View.onDraw directly on an offscreen canvas, hence the lint suppression.
     */
    @SuppressLint("WrongCall")
    private void drawBaseLayer(final Canvas canvas, final int width, final int height) {
        super.onDraw(canvas);
        drawFrame(canvas, width, height);
    }

    /**
     * With a shared buffer, redraws only when prepare reports stale content, then copies the
     * view-sized top-left region, because the buffer may be larger than the view. Otherwise keeps
     * a private bitmap of exactly the view size, rebuilt only when the size changes.
     */
    private void drawCached(final Canvas canvas, final int width, final int height) {
        if (sharedBuffer != null) {
            // prepare and drawing layer
            if (!sharedBuffer.prepare(width, height, this)) {
                Canvas c = new Canvas();
                sharedBuffer.bindToCanvas(c);
                drawBaseLayer(c, width, height);
            }
            Rect source = new Rect(0, 0, width, height);
            Rect target = new Rect(0, 0, width, height);
            sharedBuffer.drawTo(canvas, source, target);
        } else {
            if (cachedBitmap == null || cachedBitmap.getWidth() != width || cachedBitmap.getHeight() != height) {
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                }
                cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bufferCanvas = new Canvas(cachedBitmap);
                drawBaseLayer(bufferCanvas, width, height);
            }
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        }
    }

    private void setNeedleAngleNotInvalidate(float angle) {
        this.needleAngle = angle < 0 ? 0 : angle;
        this.needleAngle = this.needleAngle > 100 ? 100 : this.needleAngle;
    }

    private float getAngle(float angle) {
        return angle < 0 ? 0 : angle > 100 ? 100 : angle;
    }

    /**
     * Frees only the private bitmap; the next draw without a shared buffer creates it again.
     */
    public void recycle() {
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public void show(int rssi) {
        // -100 dBm maps to 0 and 60 dB above that to 90: -70 gives 30 / 60 * 90 = 45, and values
        // from about -33 upward clamp to 100.
        enqueueAngle((rssi + 100) / 60f * 90f);
    }

    public void showAnim(int rssi) {
        // Maps rssi to rssi + 100, so -70 gives 30.
        animateNeedle((rssi + 100) / 100f * 100f);
    }

    public void animateNeedle(float newAngle) {
        // Starts from lastTargetAngle, not from the current needleAngle.
        ValueAnimator needleAnim = ValueAnimator.ofFloat(lastTargetAngle, getAngle(newAngle));
        needleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Rounds to hundredths: 45.678 becomes 4568 / 100 = 45.68.
                float result = Math.round(value * 100) / 100.0f;
                setNeedleAngle(result);
            }
        });
        needleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        needleAnim.setDuration(800);
        needleAnim.start();

        // Set as soon as the animation starts, so a call made mid-animation begins from this
        // target.
        lastTargetAngle = getAngle(newAngle);
    }

    /**
     * Lays out the arc from the view size and the text bounds of "-100", leaving room for the
     * labels, then draws arc, band and scale, storing arcRect and radius for the needle.
     */
    public void drawFrame(Canvas canvas, int w, int h) {
        Rect textBounds = new Rect();
        String minusStr = "-100";
        textPaint.getTextBounds(minusStr, 0, minusStr.length(), textBounds);

        // vertical space offset
        int verticalSpaceOffset = frameBorder + textBounds.height() + scaleLength * 2 + scaleTextPadding;

        // horizontal space offset
        int horizontalSpaceOffset = frameBorder + textBounds.width() + scaleTextPadding;

        // the width of the drawing frame which is derived from the old view
        // width.
        int frameWidth = w - horizontalSpaceOffset * 2;

        // radius is frameWidth divided by sqrt 2.5: frameWidth 500 gives sqrt(100000) ≈ 316, and
        // the frame is 316 high.
        radius = Math.round((float) Math.sqrt(frameWidth * frameWidth / 2.5f));
        int frameHeight = radius;

        if (frameHeight + verticalSpaceOffset <= h) {
            // Centres vertically when there is room: h 600, offset 80 and height 316 add (600 -
            // 316 - 80) / 2 = 102 to the offset.
            verticalSpaceOffset += (h - frameHeight - verticalSpaceOffset) / 2;
        }

        arcRect = new Rect(horizontalSpaceOffset, verticalSpaceOffset, horizontalSpaceOffset + frameWidth,
                frameHeight + verticalSpaceOffset);

        // Shifts the circle's box so its centre x is arcRect's centre and its centre y is
        // arcRect.bottom.
        float left = arcRect.left - (radius - frameWidth / 2);
        float top = arcRect.top;
        RectF arcRectF = new RectF(left, top, radius * 2 + left, radius * 2 + top);

        canvas.drawArc(arcRectF, 220.0f, 100.0f, false, arcPaint);

        int linePadding = colorBandWidth / 2 + colorBandPadding;
        RectF rectGradient = new RectF(arcRectF);
        rectGradient.left += linePadding;
        rectGradient.top += linePadding;
        rectGradient.right -= linePadding;
        rectGradient.bottom -= linePadding;

        // Sweep positions are fractions of a turn clockwise from 3 o'clock: 0.625 is 225°, 0.68
        // about 245°, 0.791 about 285° and 0.875 is 315°, so the colour changes along the band's
        // arc.
        Shader shader = new SweepGradient(rectGradient.centerX(), rectGradient.centerY(), new int[]{
                Color.rgb(0xcc, 0xcc, 0xcc), Color.rgb(0xcc, 0xcc, 0xcc), 0xffffff00, 0xffffff00, 0xff00ff00,
                0xff00ff00}, new float[]{0.625f, 0.679f, 0.68f, 0.79f, 0.791f, 0.875f});

        gradientPaint.setShader(shader);

        canvas.drawArc(rectGradient, 220.0f, 100.0f, false, gradientPaint);
        drawScale(canvas, textBounds);
    }

    /**
     * Drops pending needle steps and any queued step message.
     */
    public void release() {
        needleQueue.clear();
        handler.removeMessages(1);
    }

    public float getNeedleAngle() {
        return needleAngle;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            NeedleStep step = needleQueue.poll();
            if (step != null) {
                setNeedleAngleNotInvalidate(step.angle);
                invalidate();
                // When poll returns null, no message is sent, which ends the chain; enqueueAngle
                // then starts a new one.
                handler.sendEmptyMessageDelayed(1, step.delay + 5);
            }
        }

        return true;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        drawCached(canvas, getWidth(), getHeight());
        // Must follow drawCached, which sets radius and arcRect through drawFrame.
        drawNeedle(canvas, radius, arcRect);
    }

    public void setSharedDrawingBuffer(DrawingBuffer buffer) {
        // Frees the private bitmap, which the shared path does not use; passing null returns to a
        // newly built private bitmap.
        recycle();
        this.sharedBuffer = buffer;
        invalidate();
    }

    /**
     * Clamps to 0..100 and redraws. The step queue and lastTargetAngle are left unchanged.
     */
    public void setNeedleAngle(float angle) {
        setNeedleAngleNotInvalidate(angle);
        invalidate();
    }
}
