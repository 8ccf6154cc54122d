/*
 * Test base that opens PictureViewerActivity under Robolectric, writes test pictures as PNG files
 * and drives the editor with synthetic touches given in picture pixels. open stores controller and
 * editor, which touch, current and history then read, so open must run first. Results that
 * background threads post to the main looper only run when it is idled, so tests wait for them
 * through idleUntil.
 */
package com.tallenor.touchremove2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Opens the editor as the launcher does and touches its picture in picture coordinates. */
abstract class EditorHelper {
    ActivityController<PictureViewerActivity> controller;
    PictureViewerActivity editor;

    /** A PNG file of the given size on a grey background with filled rectangles (rect, colour, ...). */
    static Uri picture(int width, int height, Object... rectsAndColours) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        Canvas canvas = new Canvas(bitmap);
        // Arguments come in pairs and are drawn in order, so a later rectangle paints over an
        // earlier one.
        for (int i = 0; i < rectsAndColours.length; i += 2) {
            Paint paint = new Paint();
            paint.setColor((Integer) rectsAndColours[i + 1]);
            canvas.drawRect((Rect) rectsAndColours[i], paint);
        }
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Idles the main looper and sleeps 10 ms, up to 3000 times (about 30 seconds). When time runs
     * out it returns without error, leaving the caller's asserts to fail. The final idle runs
     * whatever was posted as the condition became true.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    PictureViewerActivity open(Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), PictureViewerActivity.class);
        controller = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup();
        editor = controller.get();
        // The editor counts as ready once its zoom controller exists; a finishing editor also ends
        // the wait, so a failed open does not sit out the whole timeout.
        idleUntil(() -> editor.zoomController != null || editor.isFinishing());
        return editor;
    }

    PictureViewerActivity open(Uri picture) throws InterruptedException {
        return open(new Intent().putExtra("openUri", picture.toString()));
    }

    HistoryFragment history() {
        return (HistoryFragment) editor.getSupportFragmentManager().findFragmentByTag("task_fragment");
    }

    Bitmap current() {
        return history().currentState().source;
    }

    /** A touch on the picture at picture point (x, y), placed through the rectangle it covers. */
    void touch(int action, float x, float y) {
        RectF rect = editor.viewRect;
        // Maps through the rectangle the picture covers on screen: with left 100, width 640 and a
        // 64-pixel picture, x = 10 lands at 100 + 10 * 640 / 64 = 200.
        float sx = rect.left + x * rect.width() / current().getWidth();
        float sy = rect.top + y * rect.height() / current().getHeight();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, sx, sy, 0);
        editor.imageView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A gesture through the given picture points (x0, y0, x1, y1, ...). */
    void drag(float... points) {
        touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
        // UP repeats the last point, so a call with one point is a tap: DOWN and UP at the same
        // place.
        touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    /** Outlines the rectangle from (left, top) to (right, bottom) with small steps. */
    void outline(int left, int top, int right, int bottom) {
        // 41 points, ten steps per side: i / 10 picks the side and the remainder its fraction, so
        // i = 13 lies 30% of the way down the right edge. At i = 40 the side is 4, whose clamped
        // next corner is itself, which closes the loop at (left, top).
        float[] points = new float[82];
        for (int i = 0; i <= 40; i++) {
            int side = i / 10;
            float t = (i % 10) / 10f;
            float[][] corners = { { left, top }, { right, top }, { right, bottom }, { left, bottom }, { left, top } };
            points[2 * i] = corners[side][0] + (corners[Math.min(side + 1, 4)][0] - corners[side][0]) * t;
            points[2 * i + 1] = corners[side][1] + (corners[Math.min(side + 1, 4)][1] - corners[side][1]) * t;
        }
        drag(points);
    }
}
