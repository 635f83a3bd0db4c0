package com.galdador.android.shell.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

public class Wave {
    private static final String TAG = "Wave";
    /**
     * About 60 frames per second.
     */
    public static final long WAVE_TIMER_DELAY = 16L;
    private int NUM_POINTS; // number of points to draw the wave
    private static final int NUM_BACKGROUND_WAVES = 4;
    private static final int BACKGROUND_WAVE_MAX_HEIGHT = 3;
    // x offset coefficients for each background sine wave
    private double[] sineOffsets;
    private double[] sineOffsets2;

    // amplitude coefficients for each background sine wave
    private double[] sineAmplitudes;
    private double[] sineAmplitudes2;

    // stretch coefficients for each background sine wave
    private double[] sineStretches;
    private double[] sineStretches2;

    // stretch coefficients applied to the moving offset
    private double[] offsetStretches;
    private double[] offsetStretches2;

    private static final double DAMPING = 0.99; // wave damping
    private static final double SPRING_CONSTANT = 0.003; // wave spring constant
    private static final double SPRING_CONSTANT_BASELINE = 0.005; // return to
                                                                  // baseline
                                                                  // spring
                                                                  // constant
    private static final int ITERATIONS = 6; // number of iterations per
                                             // animation frame
    private int WIDTH = 1080;
    // offset compression coefficient for the background waves
    private static double BACKGROUND_WAVE_COMPRESSION = BACKGROUND_WAVE_MAX_HEIGHT / 3.0 / 150.0;
    private static double Y_OFFSET = 0f; // baseline y offset
    private static double Y_OFFSET2 = 4f; // baseline y offset
    private int offset = 0; // displacement of points on background waves to
                            // give the illusion of movement
    private int offset2 = 0; // displacement of points on background waves to
                             // give the illusion of movement
    private int mWidth;
    private int mHeight = 0;
    private float mDensity = 1.0f;
    private Path mPath;
    private Path mPath2;
    
    private boolean mWaveInitFlag = false;
    private WavePoint[] mWavePoints;
    private WavePoint[] mWavePoints2;
    
    Paint mBoldWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mTinyWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mWaterBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mUnderWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Wave(Context context) {
        L.t(TAG);
        
        init(context);
    }
    
    public Wave(Context context, int height, float flexBarDelta) {
        L.t(TAG);
        init(context);
        setParams(height, flexBarDelta);
    }
    
    public void setParams(int height, double flexBarDelta) {
        L.t(TAG, "height = %d, delta = %f", height, flexBarDelta);
        mHeight = height;
        // Widens the span by flexBarDelta on each side plus 2 px. For example, width 1080, delta
        // 10 and density 3 give WIDTH 1102 and NUM_POINTS 367, about one point per 3 px.
        WIDTH = (int) (mWidth+(2*flexBarDelta)) + 2;
        NUM_POINTS = (int) (WIDTH / mDensity);
        offset = offset2 = 0;
        // The arrays are rebuilt on every call, so any wave motion restarts from rest. This must
        // precede initData, which sets x on these arrays and marks the wave ready.
        makeWavePoint(NUM_POINTS);
        initPaint();
        initData();
    }
    
    private void makeWavePoint(int size) {
        mWavePoints = new WavePoint[size];
        mWavePoints2 = new WavePoint[size];
        for (int i = 0; i < size; i++) {
            WavePoint point = new WavePoint();
            point.y = Y_OFFSET;
            point.spd = 0f;
            point.mass = 1f;
            mWavePoints[i] = point;
            WavePoint point2 = new WavePoint();
            point2.y = Y_OFFSET2;
            point2.spd = 0f;
            point2.mass = 1f;
            mWavePoints2[i] = point2;
        }
    }
    
    private void initWavePoint() {
        final int size = mWavePoints.length;
        for (int i = 0; i < size; i++) {
            // Spreads points over [0, WIDTH), so the last point sits one spacing short of WIDTH.
            // For example, 1102 * 366 / 367 is about 1099.
            mWavePoints[i].x = ((double) i / size) * WIDTH;

            mWavePoints2[i].x = ((double) i / size) * WIDTH;
        }
        mWaveInitFlag = true;
    }
    
    /**
     * Both callers pass equal bounds, so this returns a uniform random value in [lower, lower +
     * 1). For example, random(0.12, 0.12) lies in [0.12, 1.12) and random(0.52, 0.52) lies in
     * [0.52, 1.52).
     */
    private double random(double lowerbounds, double upperbounds) {
        return Math.random() * ((upperbounds - lowerbounds) + 1) + lowerbounds;
    }
    
    private void initData() {
        for (int i = 0; i < NUM_BACKGROUND_WAVES; i++) {
            sineOffsets[i] = 2.0 * random(0.12, 0.12);
            sineAmplitudes[i] = 3 * random(0.52, 0.52);
            // With the random factor in [0.62, 1.62), the stretch falls between roughly 0.004 and
            // 0.011 radians per pixel.
            sineStretches[i] = BACKGROUND_WAVE_COMPRESSION * random(0.62, 0.62);
            offsetStretches[i] = BACKGROUND_WAVE_COMPRESSION * random(0.052, 0.052);

            sineOffsets2[i] = 2.0 * random(0.1, 0.1);
            sineAmplitudes2[i] = 3 * random(0.52, 0.52);
            sineStretches2[i] = BACKGROUND_WAVE_COMPRESSION * random(0.62, 0.62);
            offsetStretches2[i] = BACKGROUND_WAVE_COMPRESSION * random(0.05, 0.05);
        }

        initWavePoint();
    }
    
    public void initPaint() {
        // semi-transparent white outline for the upper wave
        mTinyWavePaint.setStyle(Paint.Style.STROKE);
        mTinyWavePaint.setStrokeWidth(2);
        mTinyWavePaint.setColor(0x88FFFFFF);
        // semi-transparent outline for the water border
        mWaterBorderPaint.setStyle(Paint.Style.STROKE);
        mWaterBorderPaint.setStrokeWidth(2);
        mWaterBorderPaint.setColor(0x44CFE5FF);

        // Set shader
        L.i(TAG, "mHeight "+mHeight);
        Shader series1 = new LinearGradient(0, 0, 0, 15*mDensity, new int[] { 0x88FFFFFF, 0x66CFE5FF, 0x46596F },
                new float[] { 0, 0.25f, 1 }, Shader.TileMode.CLAMP);
        // The middle stop divides by mHeight, which is why setParams assigns mHeight before
        // calling this. The first colour has no alpha byte, so this fill starts fully transparent,
        // as series1 ends.
        Shader series2 = new LinearGradient(0, 0, 0, 0.35f*mHeight, new int[] { 0xCFE5FF, 0x664A75A0, 0x66294058 },
                new float[] { 0, (0.15f * mDensity) / mHeight, 1 }, Shader.TileMode.CLAMP);
        mBoldWavePaint.setShader(series1);
        mUnderWavePaint.setShader(series2);
    }
    
    /**
     * Must run before setParams. It allocates the coefficient arrays and sets mDensity and
     * Y_OFFSET2, which makeWavePoint reads.
     */
    private void init(Context ctx) {
        sineOffsets = new double[NUM_BACKGROUND_WAVES];
        sineAmplitudes = new double[NUM_BACKGROUND_WAVES];
        sineStretches = new double[NUM_BACKGROUND_WAVES];
        offsetStretches = new double[NUM_BACKGROUND_WAVES];

        sineOffsets2 = new double[NUM_BACKGROUND_WAVES];
        sineAmplitudes2 = new double[NUM_BACKGROUND_WAVES];
        sineStretches2 = new double[NUM_BACKGROUND_WAVES];
        offsetStretches2 = new double[NUM_BACKGROUND_WAVES];

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mDensity = dm.density;
        // Y_OFFSET2 is static, so every Wave shares it and the most recently constructed one sets
        // it.
        Y_OFFSET2 = (int) (4 * mDensity);
        
        mPath = new Path();
        mPath2 = new Path();
    }

    /**
     * Implements the superposition of sines
     */
    private double overlapSines(int x) {
        int len = sineOffsets.length;
        double sum = 0;
        for (int i = 0; i < len; i++) {
            sum += sineOffsets[i] + sineAmplitudes[i] * Math.sin(x * sineStretches[i] + offset * offsetStretches[i]);
        }
        return sum;
    }

    /**
     * Implements the superposition of sines
     */
    private double overlapSines2(int x) {
        int len = sineOffsets2.length;
        double sum = 0;
        for (int i = 0; i < len; i++) {
            sum += sineOffsets2[i] + sineAmplitudes2[i] * Math.sin(x * sineStretches2[i] + offset2 * offsetStretches2[i]);
        }
        return sum;
    }

    /**
     * apply 1-d wave equation to the wave points
     */
    private void updateWavePoints(WavePoint[] points) {
        int size = 0;
        try {
            size = points.length;
            // Points are updated in place across six passes per frame, so within a pass each point
            // already sees its left neighbour's new y. The two ends wrap to each other, which
            // makes the chain a ring with no fixed edge.
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                for (int i = 0; i < size; i++) {
                    WavePoint p = points[i];
                    double sum = 0;

                    // spring force from point at left
                    if (i == 0) // left hand endpoint
                        sum += SPRING_CONSTANT * (points[size - 1].y - p.y);
                    else
                        sum += SPRING_CONSTANT * (points[i - 1].y - p.y);

                    // spring force from point at right
                    if (i == size - 1) // right hand endpoint
                        sum += SPRING_CONSTANT * (points[0].y - p.y);
                    else
                        sum += SPRING_CONSTANT * (points[i + 1].y - p.y);

                    // spring force towards baseline
                    // (SPRING_CONSTANT_BASELINE is higher than
                    // SPRING_CONSTANT,
                    // so that points don't go too far above/below the wave--
                    // sort of like the points are tied to the wave with ropes)
                    sum += SPRING_CONSTANT_BASELINE * (Y_OFFSET - p.y);

                    // update acceleration
                    sum /= p.mass;

                    // update velocity -- times damping
                    p.spd = p.spd * DAMPING + sum;

                    // update position
                    p.y = p.y + p.spd;
                }
            }
        } catch (NullPointerException e) {
            // Reached when the array or one of its elements is null. Returning here leaves the
            // previous path untouched for draw().
            Log.e(TAG, "point is cleared");
            return;
        }
        // Locks the same object that draw() copies under, so draw never snapshots a half-built
        // path.
        synchronized (mPath) {
            mPath.rewind(); // clear path
            // Starting at (0, mHeight) and ending at (WIDTH, mHeight) makes the path enclose the
            // area between the curve and mHeight. draw() clips its fill to that area.
            mPath.moveTo(0, mHeight);

            // update the sine waves and fill in the path object
            for (int i = 0; i < size; i++) {
                WavePoint p = points[i];
                // x is truncated to whole pixels before the sine sum.
                int x = (int) p.x;
                // The sine sum is added into the stored y rather than only drawn. The next frame's
                // spring terms therefore act on it and pull it back toward the baseline.
                p.y += overlapSines(x);
                mPath.lineTo((float) p.x, (float) p.y);
            }

            mPath.lineTo(WIDTH, mHeight);
        }
    }

    /**
     * apply 1-d wave equation to the wave points
     */
    private void updateWavePoints2(WavePoint[] points) {
        int size = 0;
        try {
            size = points.length;
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                for (int i = 0; i < size; i++) {
                    WavePoint p = points[i];
                    double sum = 0;

                    // spring force from point at left
                    if (i == 0) // left hand endpoint
                        sum += SPRING_CONSTANT * (points[size - 1].y - p.y);
                    else
                        sum += SPRING_CONSTANT * (points[i - 1].y - p.y);

                    // spring force from point at right
                    if (i == size - 1) // right hand endpoint
                        sum += SPRING_CONSTANT * (points[0].y - p.y);
                    else
                        sum += SPRING_CONSTANT * (points[i + 1].y - p.y);

                    // spring force towards baseline
                    // (SPRING_CONSTANT_BASELINE is higher than
                    // SPRING_CONSTANT,
                    // so that points don't go too far above/below the wave--
                    // sort of like the points are tied to the wave with ropes)
                    sum += SPRING_CONSTANT_BASELINE * (Y_OFFSET2 - p.y);

                    // update acceleration
                    sum /= p.mass;

                    // update velocity -- times damping
                    p.spd = p.spd * DAMPING + sum;

                    // update position
                    p.y = p.y + p.spd;
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "point is cleared");
            return;
        }
        synchronized (mPath2) {
            mPath2.rewind(); // clear path
            mPath2.moveTo(0, mHeight);

            // update the sine waves and fill in the path object
            for (int i = 0; i < size; i++) {
                WavePoint p = points[i];
                int x = (int) p.x;
                p.y += overlapSines2(x);
                mPath2.lineTo((float) p.x, (float) p.y);
            }

            mPath2.lineTo(WIDTH, mHeight);
        }
    }

    /**
     * call this to update the waves' state
     */
    public void update(int xOffset, int lastOffset) {
        // A Wave built from a Context alone has no points until setParams runs. Until then update
        // only logs.
        if (mWavePoints != null && mWavePoints2 != null && isWaveInit()) {
            // displace waves
            offset += xOffset;
            updateWavePoints(mWavePoints);

            offset2 += lastOffset;
            updateWavePoints2(mWavePoints2);
        } else {
            Log.e(TAG, "mWavePoints is not ready");
        }
    }

    /**
     * call this to redraw the waves; make sure to call update() first
     */
    public void draw(Canvas c) {
        Path pathClone = null;
        // Only the copy happens under the lock, keeping it short. Drawing then uses the snapshot
        // while update() may rebuild the path.
        synchronized (mPath) {
            pathClone = new Path(mPath);
        }
        c.drawPath(pathClone, mTinyWavePaint);

        // save/restore scopes the clip, so the second layer is not limited to the first path's
        // area.
        c.save();
        c.clipPath(pathClone, Region.Op.INTERSECT);
        c.drawPaint(mBoldWavePaint);
        c.restore();

        c.save();
        synchronized (mPath2) {
            pathClone = new Path(mPath2);
        }
        c.drawPath(pathClone, mWaterBorderPaint);
        c.clipPath(pathClone, Region.Op.INTERSECT);
        c.drawPaint(mUnderWavePaint);
        c.restore();
    }
    
    /**
     * A helper class to represent a point on a sine curve
     * 
     */
    class WavePoint {
        double x;
        double y;
        double spd;
        double mass;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "x = %3d, y = %.2f, spd = %.2f, mass = %.2f", (int) x, y, spd, mass);
        }
    }

    public boolean isWaveInit() {
        return mWaveInitFlag;
    }
}
