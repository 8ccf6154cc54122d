/*
 * End-to-end Robolectric tests of the editor. Each test opens a generated picture, picks a tool
 * through its button and strokes with the picture-coordinate touches from EditorHelper. It then
 * checks pixels of the current state and the history fragment's size, index and buttons. Work that
 * runs in the background is started with the OK button and awaited with idleUntil. Colours are
 * compared within a tolerance, since filled pixels need not match their sources exactly.
 */
package com.tallenor.touchremove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends EditorHelper {
    static final int RED = 0xffff0000;
    static final int GREEN = 0xff00c000;
    static final int BLUE = 0xff3060ff;

    /**
     * True when red, green and blue each differ by less than 40.
     */
    private static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40
                && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }

    private void pressOkAndWait() throws InterruptedException {
        // The checks right after the click require the work to start at once and keep running,
        // with the progress bar shown, until idleUntil sees running clear.
        editor.inpaintOkButton.performClick();
        assertTrue(history().running);
        assertEquals(View.VISIBLE, editor.progressBar.getVisibility());
        idleUntil(() -> !history().running);
    }

    @Test
    public void eraseFillsTheOutlinedObjectFromItsSurroundings() throws Exception {
        // Blue top half, green bottom half and a red square from (26, 26) to (36, 36) across the
        // boundary; the outline from 22 to 40 encloses the square with a margin.
        open(picture(64, 64, new Rect(0, 0, 64, 32), BLUE, new Rect(0, 32, 64, 64), GREEN, new Rect(26, 26, 36, 36), RED));
        Bitmap before = current();
        editor.inpaintStateButton.performClick();
        outline(22, 22, 40, 40);
        assertEquals(View.VISIBLE, editor.inpaintOkButton.getVisibility());
        pressOkAndWait();

        Bitmap result = current();
        assertNotEquals(before, result);
        // Upper rows of the filled area must come out blue and lower rows green, so the fill has
        // to follow the boundary rather than spread one colour.
        for (int x = 23; x < 40; x++) {
            for (int y = 23; y < 29; y++) {
                assertTrue("sky at " + x + "," + y, near(result.getPixel(x, y), BLUE));
            }
            for (int y = 35; y < 40; y++) {
                assertTrue("grass at " + x + "," + y, near(result.getPixel(x, y), GREEN));
            }
        }
        // Pixels far from the outline must stay exactly as they were.
        assertEquals(before.getPixel(5, 5), result.getPixel(5, 5));
        assertEquals(before.getPixel(60, 50), result.getPixel(60, 50));
        assertTrue(history().canUndo());
        assertEquals(View.GONE, editor.progressBar.getVisibility());
        assertTrue(editor.progressBar.getProgress() > 0);
    }

    @Test
    public void patchFillCopiesTheDraggedAreaIntoTheOutline() throws Exception {
        open(picture(64, 64, new Rect(10, 27, 20, 37), RED, new Rect(38, 20, 62, 44), GREEN));
        editor.patchStateButton.performClick();
        // Closing the outline around the red square ends the lasso, and the patch tool switches to
        // Move, so the next drag moves the selection.
        outline(7, 24, 23, 40);
        assertEquals(ImageProcessor.StrokeMode.Move, history().processor.strokeMode);
        float[] points = new float[32];
        // Points x = 15, 17, ..., 45 along y = 32 drag the selection 30 pixels right, over the
        // green square.
        for (int i = 0; i < 16; i++) {
            points[2 * i] = 15 + 2 * i;
            points[2 * i + 1] = 32;
        }
        drag(points);
        assertTrue(history().touchPoint.x > 20);
        pressOkAndWait();

        // The centre of the outline must now hold green, taken from where the selection was
        // dragged.
        for (int x = 14; x < 17; x++) {
            for (int y = 31; y < 34; y++) {
                assertTrue(near(current().getPixel(x, y), GREEN));
            }
        }
    }

    /** Moves the clone crosshair from where it is to (x, y). */
    private void moveCrosshair(int x, int y) {
        Point anchor = history().currentState().anchor;
        float[] points = new float[42];
        for (int i = 0; i <= 20; i++) {
            points[2 * i] = anchor.x + (x - anchor.x) * i / 20f;
            points[2 * i + 1] = anchor.y + (y - anchor.y) * i / 20f;
        }
        drag(points);
    }

    @Test
    public void clonePaintsTheSourceUnderTheCrosshair() throws Exception {
        open(picture(64, 64, new Rect(10, 25, 24, 39), RED));
        editor.cloneStateButton.performClick();
        // Moving the crosshair onto the red square's centre adds no state and leaves the picture
        // grey at (50, 10).
        moveCrosshair(17, 32);
        assertEquals(1, history().history.size());
        assertTrue(near(current().getPixel(50, 10), 0xff808080));

        // Painting at (50..52, 10) adds one state and puts red there from under the crosshair,
        // while the previous state stays grey, so the two states hold separate bitmaps.
        drag(50, 10, 51, 10, 52, 10);
        assertEquals(2, history().history.size());
        assertTrue(near(current().getPixel(52, 10), RED));
        assertTrue(near(history().previousState().source.getPixel(52, 10), 0xff808080));
    }

    /** Each tap with the clone tool away from the crosshair starts a new state. */
    private void pushStates(int count) {
        if (history().processor.toolType != ImageProcessor.ToolType.Clone) {
            editor.cloneStateButton.performClick();
        }
        Point anchor = history().currentState().anchor;
        for (int i = 0; i < count; i++) {
            // Taps the top corner on the far side from the anchor, keeping the tap away from the
            // crosshair.
            drag(anchor.x < 32 ? 56 : 6, 6);
        }
    }

    @Test
    public void undoRedoKeepTenStatesAndToolChangeDropsRedo() throws Exception {
        open(picture(64, 64));
        // The start state plus 12 taps would make 13 states; only 10 remain.
        pushStates(12);
        assertEquals(10, history().history.size());
        // Nine undos step from index 9 down to index 0.
        for (int i = 0; i < 9; i++) {
            editor.undoButton.performClick();
        }
        assertFalse(history().canUndo());
        assertEquals(View.INVISIBLE, editor.undoButton.getVisibility());
        editor.redoButton.performClick();
        assertEquals(1, history().historyIndex);
        assertEquals(View.VISIBLE, editor.redoButton.getVisibility());

        editor.inpaintStateButton.performClick();
        // Changing the tool at index 1 drops the eight redo states, leaving two.
        assertEquals(2, history().history.size());
        assertFalse(history().canRedo());
        assertEquals(View.INVISIBLE, editor.redoButton.getVisibility());
    }

    @Test
    public void trimMemoryDropsOldestStates() throws Exception {
        open(picture(64, 64));
        pushStates(4);
        Bitmap newest = current();
        // RUNNING_LOW drops one of the five states and COMPLETE leaves two, while the current
        // bitmap remains the same object.
        editor.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(4, history().history.size());
        editor.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(2, history().history.size());
        assertSame(newest, current());
    }

    @Test
    public void recreatedEditorKeepsItsHistory() throws Exception {
        open(picture(64, 64));
        pushStates(2);
        HistoryFragment before = history();
        // Recreating keeps the same HistoryFragment instance with its three states, while the tool
        // returns to Zoom.
        controller.recreate();
        editor = controller.get();
        assertSame(before, history());
        assertEquals(3, history().history.size());
        assertEquals(ImageProcessor.ToolType.Zoom, history().processor.toolType);
        assertEquals(View.VISIBLE, editor.undoButton.getVisibility());
        assertTrue(editor.viewRect != null && editor.viewRect.width() > 0);
    }

    private void pinch(float cx, float cy, float fromHalfSpan, float toHalfSpan) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            float half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 10;
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            coords[0].x = cx - half;
            coords[1].x = cx + half;
            coords[0].y = coords[1].y = cy;
            // The first step sends ACTION_DOWN for pointer 0 alone, then ACTION_POINTER_DOWN for
            // pointer index 1. Later steps spread both pointers, the half span moving from
            // fromHalfSpan to toHalfSpan over ten steps 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                editor.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            editor.imageView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void pinchZoomsAndToolTouchesFollowTheZoom() throws Exception {
        open(picture(64, 64));
        float width = editor.viewRect.width();
        pinch(editor.viewRect.centerX(), editor.viewRect.centerY(), 40, 140);
        // The span grows from 80 to 280 pixels, 3.5 times, while the check only needs more than
        // 1.5.
        assertTrue(editor.viewRect.width() > width * 1.5f);

        float zoomed = editor.viewRect.width();
        editor.inpaintStateButton.performClick();
        outline(30, 30, 40, 40);
        // With a tool active, touches go to the tool and the zoom stays put. A mark at (35, 35)
        // inside the outline and none at (25, 35) show the strokes were mapped through the zoomed
        // rectangle.
        assertEquals(zoomed, editor.viewRect.width(), 0.01f);
        Bitmap marks = history().currentState().buffer;
        assertTrue(Color.alpha(marks.getPixel(35, 35)) > 0);
        assertEquals(0, Color.alpha(marks.getPixel(25, 35)));
    }

    @Test
    public void pauseSavesPictureForContinueAndHomeLeaves() throws Exception {
        // A non-square picture, 48 by 32: pausing must save it, so that a new editor opened with
        // "loadPrevious" shows the same pixels.
        open(picture(48, 32, new Rect(4, 4, 12, 12), RED));
        Bitmap picture = current();
        controller.pause();
        open(new Intent().putExtra("loadPrevious", true));
        assertTrue(picture.sameAs(current()));

        editor.homeButton.performClick();
        assertTrue(editor.isFinishing());
    }
}
