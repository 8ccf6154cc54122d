/*
 * Runs an interactive photo-retouching screen. It decodes a picture, lets the user pick a zoom,
 * inpaint, patch or clone tool, turns touch gestures into marks on the current edit layer, and
 * shows the result. Editing state lives in a HistoryFragment found by tag, so it outlives activity
 * recreation while the views are rebuilt in onCreate; that state is the EditLayer history, the
 * active ImageProcessor, the patch shape and offset, and the running flag. Touches flow through
 * TouchHandler into drawStroke, cloneStroke, drawDragMove and finishLasso, which draw into the
 * current layer and then refresh the ImageView from a fresh overlay copy. The OK button starts
 * inpaint or patch jobs in the fragment, whose TaskCallbacks report start, progress, previews and
 * the finished bitmap back here, where the result becomes a new history entry.
 */
package com.tallenor.touchremove2;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.airbnb.lottie.LottieAnimationView;
import com.tallenor.touchremove2.patchmatch.EditLayer;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PictureViewerActivity extends AppCompatActivity implements ComponentCallbacks2, HistoryFragment.TaskCallbacks {

    /**
     * Upper bound in pixels for each side of the decoded picture; DecodeImageTask passes it to
     * Glide's override() together with atMost(), so a larger image is scaled down to fit within
     * 1000 by 1000.
     */
    final int maxDecodeSize = 1000;
    /**
     * On-screen rectangle of the displayed image, replaced by TouchHandler.onMatrixChanged. Every
     * screen-to-image conversion divides by its size and subtracts its origin, so it must be set
     * before screenToImagePoint is called.
     */
    RectF viewRect = null;
    /**
     * Shared paint for brush dots, brush lines and lasso fills; each user sets color, style and
     * transfer mode before drawing, because the previous caller may have left eraser settings
     * behind.
     */
    Paint strokePaint = new Paint();
    /**
     * Used only by redrawOverlay to blend the layer's buffer over the source copy at alpha 100.
     */
    Paint overlayPaint = new Paint();
    /**
     * Color of the mask painted by pencil strokes and by lasso fills.
     */
    int pencilColor = Color.GREEN;
    /**
     * Outline color of the in-progress gesture path drawn by redrawOverlay.
     */
    int lassoColor = Color.rgb(255,205,0);
    /**
     * Fill color of the translucent shifted patch shape in drawPatchPreview.
     */
    int moveColor = Color.rgb(255,0, 0);
    /**
     * Brush radius in image pixels; screenToImagePoint rewrites it on every call from the current
     * zoom, and isNear, the loupe, the clone stamp and the crosshair all scale from it.
     */
    int brushRadius = 10;
    /**
     * Image-space points of the current gesture, appended on down and move and cleared on up or
     * cancel. The stroke methods read the last one or two entries, while finishLasso and
     * redrawOverlay use the whole list.
     */
    ArrayList<Point> touchPoints = new ArrayList<Point>();
    /**
     * Destination point of the previous clone stamp; null at the start of a stamping drag, so
     * cloneStroke takes the drag's first point as the reference for the source offset.
     */
    private Point anchorPoint = null;
    /**
     * Side length in pixels of the square loupe bitmap; onCreate resets it to a quarter of the
     * shorter screen side.
     */
    int zoomSize = 300;
    ZoomController zoomController;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Resting Y translations the bars return to in showBars; hideBars slides them 400 pixels away
     * from these values.
     */
    float toolbarOffset = 0;
    float taskbarOffset = 0;
    /**
     * Retained fragment that owns the history, the active processor, the patch shape and offset,
     * and whether a job is running.
     */
    private HistoryFragment historyFragment;

    ConstraintLayout mainLayout;
    ImageView imageView;
    ImageView zoomView;
    ProgressBar progressBar;
    LottieAnimationView progressCircle;
    /**
     * Lottie view used as the OK button; its click starts the inpaint or patch job for the active
     * tool.
     */
    LottieAnimationView inpaintOkButton;
    ImageButton exportButton;
    ImageButton homeButton;
    Button zoomStateButton;
    Button inpaintStateButton;
    Button patchStateButton;
    Button cloneStateButton;
    ImageButton undoButton;
    ImageButton redoButton;

    /**
     * Decode result, written by DecodeImageTask on a background thread or by loadLastImage, then
     * used to seed the history.
     */
    Bitmap loadedBitmap = null;
    /**
     * Latest composited preview shown in the ImageView; each redraw replaces it with a new full
     * copy of the source so overlays never touch history bitmaps.
     */
    Bitmap overlayBitmap;

    /**
     * Slides toolbar, help text and taskbar back to their resting offsets, undoing hideBars when a
     * touch ends.
     */
    private void showBars(){
        LinearLayout toolbarLayout = findViewById(R.id.toolbarLayout);
        TextView textView = findViewById(R.id.helpText);
        ConstraintLayout taskbarLayout = findViewById(R.id.taskbarLayout);
        toolbarLayout.animate().translationY(toolbarOffset).setInterpolator(new DecelerateInterpolator()).start();
        textView.animate().translationY(toolbarOffset).setInterpolator(new DecelerateInterpolator()).start();
        taskbarLayout.animate().translationY(taskbarOffset).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Maps a screen point to image pixels by removing viewRect's origin and dividing by the
     * display scale; e.g. a 2000-pixel-wide source shown 1000 pixels wide at left 40 maps screen x
     * 540 to (540-40)/0.5 = 1000.
     */
    private Point screenToImagePoint(float screenX, float screenY){
        float width = historyFragment.currentState().source.getWidth();
        float height = historyFragment.currentState().source.getHeight();

        float rectWidth = viewRect.width();
        float rectHeight = viewRect.height();
        screenX -= viewRect.left;
        screenY -= viewRect.top;
        // Side effect relied on elsewhere: the radius becomes 20 screen pixels expressed in image
        // pixels, 2000/1000*20 = 40 in the example above, and onScaleChange calls this with a
        // dummy point just to refresh it.
        brushRadius = (int) (width/rectWidth * 20.0f);
        return new Point((int)(screenX / (rectWidth / width)),(int )( screenY / (rectHeight / height)));
    }

    /**
     * Creates a media-store row for a JPEG with the given title and description, streams the
     * bitmap into it and returns the new content URI as a string, or null when insertion or
     * writing fails; a row created before the failure is deleted so no empty entry remains.
     */
    private final static String insertImage(ContentResolver cr, Bitmap source, String title,
                                            String description) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");


        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    // Quality 50 keeps the exported file small; this is lossy, unlike the PNG
                    // written in onPause.
                    source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut);
                } finally {
                    imageOut.close();
                }

                long id = ContentUris.parseId(url);
                // Wait until MINI_KIND thumbnail is generated.
                MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                // With no bitmap there is nothing to write, so the row just inserted is removed
                // and null is returned.
                Log.e("",  "Failed to create thumbnail, removing original");
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            Log.e("",  "Failed to insert image", e);
            // The catch also covers a failed insert, in which case url is still null and there is
            // no row to remove.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    /**
     * Pushes a new layer onto the history and shows its source, then syncs the undo and redo
     * buttons with the fragment. A snapshot without an anchor gets the image point under the
     * screen center, so the clone crosshair has a position to draw.
     */
    private void showSnapshot(EditLayer snapshot){
        if (snapshot.anchor == null){
            snapshot.anchor = screenToImagePoint(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
        }
        historyFragment.pushState(snapshot);
        imageView.setImageBitmap(historyFragment.currentState().source);
        if (historyFragment.canUndo()){
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (historyFragment.canRedo()){
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the active processor; null or any call while a job runs is ignored. Zoom enables
     * the zoom controller; the other tools disable it and discard redo states. When the tool type
     * changes, the pending patch offset and shape are cleared and the current layer is reset so a
     * half-made selection does not carry over. Each branch then highlights its own button, shows
     * help text, ensures an anchor and redraws the matching preview.
     */
    private void setTool(ImageProcessor processor){
        if (processor == null || historyFragment.running){
            return;
        }
        if (processor.toolType == ImageProcessor.ToolType.Zoom){
            setZoomOn();
        } else {
            setZoomOff();
            // Choosing an editing tool drops redo entries, so new edits continue from the layer
            // being shown.
            refreshUndoRedo();
        }
        // The comparison needs the old processor, so it must stay before the assignment below.
        if (processor.toolType != historyFragment.processor.toolType) {
            historyFragment.touchPoint = null;
            historyFragment.strokePath = null;
            historyFragment.currentState().reset();
            inpaintOkButton.setVisibility(View.INVISIBLE);
        }
        historyFragment.processor = processor;
        if (historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint){
            zoomStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_zoom), null, null);
            inpaintStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_erase_a), null, null);
            cloneStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_clone), null, null);
            patchStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_patch), null, null);
            // Anchor defaults to the image point under the screen center, giving the crosshair and
            // patch preview a valid starting point.
            if (historyFragment.currentState().anchor == null){
                historyFragment.currentState().anchor = screenToImagePoint(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
            }
            showHelpText("Outline the object to remove");
            redrawOverlay();

        } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone){
            zoomStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_zoom), null, null);
            cloneStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_clone_a), null, null);
            inpaintStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_erase), null, null);
            patchStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_patch), null, null);
            showHelpText("Move crosshair to source");
            if (historyFragment.currentState().anchor == null){
                historyFragment.currentState().anchor = screenToImagePoint(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
            }
            // Clone shows its crosshair overlay instead of the translucent mask overlay.
            drawCloneCrosshair();
        } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Patch){
            zoomStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_zoom), null, null);
            patchStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_patch_a), null, null);
            inpaintStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_erase), null, null);
            cloneStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_clone), null, null);
            showHelpText("Outline the object to patch");
            if (historyFragment.currentState().anchor == null){
                historyFragment.currentState().anchor = screenToImagePoint(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
            }
            // Shows either the lasso overlay or the shifted-shape preview, depending on the
            // current stroke mode.
            drawPatchPreview();
        } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Zoom){
            zoomStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_zoom_a), null, null);
            patchStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_patch), null, null);
            inpaintStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_erase), null, null);
            cloneStateButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_tool_clone), null, null);
            showHelpText("Pinch to zoom");
            if (historyFragment.currentState().anchor == null){
                historyFragment.currentState().anchor = screenToImagePoint(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
            }
            // Zoom still shows the mask overlay so an unfinished selection stays visible while
            // navigating.
            redrawOverlay();
        }
    }

    /**
     * Shows help text that fades in over one second, holds for two and fades out over one second,
     * ending at four seconds. The view is set INVISIBLE right away; a view with an attached
     * animation is still drawn while it runs, and afterwards the text stays hidden.
     */
    private void showHelpText(String text){
        TextView textView = findViewById(R.id.helpText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(3000);
        fadeOut.setDuration(1000);

        // false lets each animation keep its own interpolator instead of sharing the set's one.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(fadeOut);
        textView.setAnimation(animationSet);
        textView.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the lassoed shape in patch Move mode. The first drag step with more than two points
     * seeds touchPoint with that step's delta and returns without a redraw. Later steps add the
     * latest delta only when the previous finger point lies inside the shape shifted by
     * touchPoint, so dragging outside it changes nothing; e.g. offset (10,0) and an inside move of
     * (3,-2) give (13,-2).
     */
    private void drawDragMove(ArrayList<Point> strokePoints){
        if (strokePoints.isEmpty()) {
            return;
        }
        if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Move && historyFragment.strokePath != null){
            if (strokePoints.size() > 2) {
                System.out.println("Drag size. " +  strokePoints.size());
                if (historyFragment.touchPoint == null){
                    int x = strokePoints.get(strokePoints.size()-1).x - strokePoints.get(strokePoints.size()-2).x;
                    int y = strokePoints.get(strokePoints.size()-1).y - strokePoints.get(strokePoints.size()-2).y;
                    historyFragment.touchPoint = new Point(x, y);
                    return;
                } else {
                    Path path = new Path();
                    historyFragment.strokePath.offset(historyFragment.touchPoint.x,historyFragment.touchPoint.y, path);
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);

                    // Region.setPath needs a clip; using the shifted path's own bounds makes the
                    // region exactly the filled shape for the hit test below.
                    Region region = new Region();
                    region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                    if (region.contains(strokePoints.get(strokePoints.size()-2).x,strokePoints.get(strokePoints.size()-2).y)){
                        int x = historyFragment.touchPoint.x + strokePoints.get(strokePoints.size()-1).x - strokePoints.get(strokePoints.size()-2).x;
                        int y = historyFragment.touchPoint.y + strokePoints.get(strokePoints.size()-1).y - strokePoints.get(strokePoints.size()-2).y;
                        historyFragment.touchPoint = new Point(x, y);
                        System.out.println("In region");
                    } else {
                        System.out.println("Not in region");
                    }

                }
            }
        }
        // Runs for Lasso mode too, where it falls through to the plain overlay.
        drawPatchPreview();
    }

    /**
     * Square test, not a circle: both axis distances must be under four brush radii, so with
     * brushRadius 10 points 39 pixels apart on each axis are near but 40 are not.
     */
    private boolean isNear(Point a, Point b){
        return (Math.abs(a.x - b.x) < (brushRadius * 4) && Math.abs(a.y - b.y) < (brushRadius * 4));
    }

    /**
     * Paints the latest step of an inpaint stroke into the current layer's canvas and then redraws
     * the overlay. A single point stamps a filled circle; later calls draw a round-capped line of
     * width 2*brushRadius between the last two points, so consecutive calls join into one stroke.
     * Lasso draws nothing here; its outline comes from redrawOverlay and its fill from
     * finishLasso.
     */
    private void drawStroke(ArrayList<Point> strokePoints){
        if (strokePoints.isEmpty()) {
            return;
        }
        strokePaint.setColor(pencilColor);
        if (strokePoints.size() == 1){
            strokePaint.setStyle(Paint.Style.FILL);
            if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Eraser){
                strokePaint.setColor(Color.TRANSPARENT);
                // With SRC_IN a transparent source gives zero alpha and color wherever it draws,
                // which clears the mask under the eraser.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                historyFragment.currentState().canvas.drawCircle(strokePoints.get(0).x,strokePoints.get(0).y,brushRadius, strokePaint);
            } else if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Pencil){
                strokePaint.setColor(pencilColor);
                // SRC replaces the pixels outright, so repeated passes do not build up alpha.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                historyFragment.currentState().canvas.drawCircle(strokePoints.get(0).x,strokePoints.get(0).y,brushRadius, strokePaint);
            }
        } else {
            if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Eraser || historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Pencil) {
                strokePaint.setStyle(Paint.Style.STROKE);
                if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Eraser) {
                    strokePaint.setColor(Color.TRANSPARENT);
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                } else if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Pencil) {
                    strokePaint.setColor(pencilColor);
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                }
                strokePaint.setStrokeWidth(brushRadius * 2);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                // Only the newest segment is drawn; earlier segments are already on the canvas
                // from previous calls.
                int i = strokePoints.size() - 1;
                historyFragment.currentState().canvas.drawLine(strokePoints.get(i - 1).x, strokePoints.get(i - 1).y, strokePoints.get(i).x, strokePoints.get(i).y, strokePaint);

            } else if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Lasso) { // lasso

            }
        }
        redrawOverlay();

    }

    /**
     * Converts to image space and accepts points from 0 up to and including width and height. It
     * also refreshes brushRadius through screenToImagePoint.
     */
    private boolean isInImage(float screenX, float screenY){
        float width = historyFragment.currentState().source.getWidth();
        float height = historyFragment.currentState().source.getHeight();

        Point imagePoint = screenToImagePoint(screenX, screenY);
        return !((imagePoint.x < 0) || (imagePoint.x > width) || (imagePoint.y < 0) || (imagePoint.y > height));
    }

    /**
     * Starts the fragment's inpaint job only when nothing is running and the Inpaint tool is
     * active. On OutOfMemoryError it hides the progress views, clears job state, calls dropOldest
     * three times, requests garbage collection and tries once more; a second failure only shows a
     * snackbar.
     */
    private void runInpaint(){
        if (historyFragment.running || historyFragment.processor.toolType != ImageProcessor.ToolType.Inpaint){
            return;
        }
        try {
            historyFragment.startInpaint();
        } catch (OutOfMemoryError ex) {

            progressBar.setVisibility(View.GONE);
            progressCircle.setVisibility(View.GONE);
            historyFragment.running = false;
            historyFragment.touchPoint = null;
            historyFragment.strokePath = null;

            // Dropping old history bitmaps is the only memory freed before the retry.
            historyFragment.dropOldest();
            historyFragment.dropOldest();
            historyFragment.dropOldest();
            System.gc();

            try{
                historyFragment.startInpaint();
            } catch (OutOfMemoryError ex2) {
                progressBar.setVisibility(View.GONE);
                progressCircle.setVisibility(View.GONE);
                historyFragment.running = false;
                historyFragment.touchPoint = null;
                historyFragment.strokePath = null;
                Snackbar.make(findViewById(R.id.mainRelativeLayout), "Device is running out of memory, can't finish.", Snackbar.LENGTH_LONG).show();

            }
        }

    }

    /**
     * Receives scale, matrix and touch events from the zoom controller. It keeps no fields of its
     * own, so the separate instances registered for each listener behave alike and share all state
     * through the activity.
     */
    final class TouchHandler implements PhotoViewAttacher.OnScaleChangeListener, PhotoViewAttacher.OnMatrixChangedListener, View.OnTouchListener {

        @Override
        public void onScaleChange(float scaleFactor, float focusX, float focusY) {
            if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone) {
                // Recomputes the brush radius for the new scale.
                screenToImagePoint(1,1);
                drawCloneCrosshair();
            }
        }

        @Override
        public void onMatrixChanged(RectF rect) {
            // Keeps the displayed image rectangle current so later touches map to the right image
            // pixels.
            viewRect = rect;
        }
        /**
         * Shows a round magnifier around imagePoint. A finger in the top-left band pins the loupe
         * to the right edge, in the top-right band to the left edge, so it does not sit under the
         * finger; elsewhere it keeps its last position. The zoom factor is
         * zoomSize/(6*brushRadius) in integer math, capped at 8.
         */
        private void showLoupe(Point imagePoint, Point screenPoint){
            zoomView.setVisibility(View.VISIBLE);
            // Both bands extend twice the loupe size from the top and from the side; e.g. with
            // zoomSize 270 a touch at (100,400) pins the loupe right.
            if ((screenPoint.x < (zoomSize * 2)) && (screenPoint.y < (zoomSize * 2))){
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mainLayout);
                constraintSet.clear(R.id.zoomView, ConstraintSet.LEFT);
                constraintSet.connect(R.id.zoomView, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
                constraintSet.applyTo(mainLayout);
            } else if ((screenPoint.x > (screenWidth - (zoomSize * 2))) && (screenPoint.y < (zoomSize * 2))){
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mainLayout);
                constraintSet.clear(R.id.zoomView, ConstraintSet.RIGHT);
                constraintSet.connect(R.id.zoomView, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
                constraintSet.applyTo(mainLayout);
            }
            // e.g. zoomSize 270 and radius 15 give 270/90 = 3, so a 90-pixel image square fills
            // the 270-pixel loupe.
            float zoomFactor = Math.min(zoomSize / (brushRadius * 6), 8);
            Bitmap loupeBitmap = Bitmap.createBitmap(zoomSize, zoomSize, Bitmap.Config.ARGB_8888);
            Canvas loupeCanvas = new Canvas(loupeBitmap);
            Path clipPath = new Path();
            clipPath.addCircle(zoomSize / 2, (zoomSize / 2), (zoomSize/ 2), Path.Direction.CCW);
            // Clipping to the circle before drawing makes the loupe round.
            loupeCanvas.clipPath(clipPath);
            Rect source = new Rect(
                    imagePoint.x - (int)(zoomSize / (2 * zoomFactor)),
                    imagePoint.y - (int)(zoomSize / (2 * zoomFactor)),
                    imagePoint.x + (int)(zoomSize / (2 * zoomFactor)),
                    imagePoint.y + (int)(zoomSize / (2 * zoomFactor)));
            Rect dest = new Rect(0,0, zoomSize, zoomSize);
            // Samples the bitmap currently shown, so the loupe includes overlays such as the mask,
            // lasso line and crosshair.
            loupeCanvas.drawBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap(), source, dest, null);
            Paint paint = new Paint();
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
            // Arm half-length is the brush radius times the zoom factor, so the cross spans the
            // brush diameter; in the example above it runs from 90 to 180.
            float hairLineStart = (zoomSize / 2.0f - brushRadius * zoomFactor);
            float hairLineEnd = (zoomSize / 2.0f + zoomFactor * brushRadius);
            loupeCanvas.drawLine(hairLineStart, (zoomSize / 2.0f), hairLineEnd, (zoomSize / 2.0f), paint);
            loupeCanvas.drawLine((zoomSize / 2.0f), hairLineStart, (zoomSize / 2.0f), hairLineEnd, paint);

            // A black copy offset by 2 pixels acts as a shadow so the cross stays visible on light
            // areas.
            paint.setColor(Color.BLACK);
            loupeCanvas.drawLine(hairLineStart + 2, (zoomSize / 2.0f) + 2, hairLineEnd + 2, (zoomSize / 2.0f) + 2, paint);
            loupeCanvas.drawLine((zoomSize / 2.0f) + 2, hairLineStart + 2, (zoomSize / 2.0f) + 2, hairLineEnd + 2, paint);

            zoomView.setImageBitmap(loupeBitmap);
        }

        /**
         * Routes gestures by action. Down outside the image returns false and is left unhandled
         * here; otherwise it records the point, shows the loupe, stamps an inpaint dot or, for
         * Clone, pushes a fresh snapshot unless the touch starts on the crosshair, and hides the
         * bars. Move appends a point and calls the tool's stroke method. Up finishes lassos or
         * offers OK after a patch move; up and cancel both clear the points, hide the loupe and
         * restore the bars.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The bounds test runs for every action but only ACTION_DOWN uses it, so moves that
            // leave the image are still recorded.
            boolean inImage = isInImage((int) event.getX(), (int) event.getY());
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    if (!inImage) {
                        return false;
                    }
                    touchPoints.add(screenToImagePoint((int) event.getX(), (int) event.getY()));
                    showLoupe(touchPoints.get(touchPoints.size() - 1),
                    new Point((int) event.getX(), (int) event.getY()));
                    if (historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint){
                        drawStroke(touchPoints);
                    } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone) {
                        // A touch near the crosshair starts a crosshair drag, which needs no new
                        // snapshot; cloneStroke then moves the anchor with the finger.
                        if (isNear(screenToImagePoint(event.getX(),event.getY()), historyFragment.currentState().anchor)){
                            return  true;
                        } else {
                            // Each stamping drag starts on a copy of the current source, so the
                            // drag undoes as one step and cloneStroke can read pixels from
                            // previousState().
                            EditLayer snapshot = new EditLayer(historyFragment.currentState().source.copy(historyFragment.currentState().source.getConfig(), true));
                            snapshot.anchor = historyFragment.currentState().anchor;
                            showSnapshot(snapshot);
                        }
                    }
                    hideBars();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The newest point comes from the last pointer index, while the loupe position
                    // below uses pointer 0.
                    touchPoints.add(screenToImagePoint((int) event.getX(event.getPointerCount() - 1), (int) event.getY(event.getPointerCount() - 1)));
                    showLoupe(touchPoints.get(touchPoints.size() - 1),
                            new Point((int) event.getX(), (int) event.getY()));

                    if (historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint){
                        drawStroke(touchPoints);
                    } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone){
                        cloneStroke(touchPoints);
                    } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Patch) {
                        drawDragMove(touchPoints);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_OUTSIDE: {

                    if ((historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint) && (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Lasso)) {
                        showHelpText("OK to start removing");
                        // finishLasso consumes and clears the same point list, so it must run
                        // before the cleanup below.
                        finishLasso(touchPoints);
                    }
                    if ((historyFragment.processor.toolType == ImageProcessor.ToolType.Patch) && (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Lasso)) {
                        showHelpText("Move to area");
                        finishLasso(touchPoints);
                    }
                    // OK appears after a patch drag only once a shape exists and has an offset,
                    // the same conditions runPatch checks.
                    if (historyFragment.processor.toolType == ImageProcessor.ToolType.Patch && historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Move && historyFragment.strokePath != null && historyFragment.touchPoint != null){
                        showHelpText("OK to start patching");
                        showOkButton();
                    }
                    touchPoints.clear();
                    zoomView.setVisibility(View.GONE);
                    showBars();
                    return true;
                }
                // Cancel cleans up like up but returns false.
                case MotionEvent.ACTION_CANCEL:
                    touchPoints.clear();
                    zoomView.setVisibility(View.GONE);
                    showBars();
                    break;
                default:
                    return true;
            }
            return false;
        }
    }

    /**
     * Closes a lasso of at least two points by filling the polygon into the current layer's canvas
     * in pencilColor, then clears the points. The first mark on an unmodified layer first pushes a
     * copy of the source as a new history entry and marks that entry modified, so the selection
     * belongs to a fresh state. Inpaint then shows the mask and the OK button; Patch shows the
     * preview, switches to Move mode and keeps the path as the shape to drag.
     */
    private void finishLasso(ArrayList<Point> strokePoints){
        if (strokePoints.size() >= 2) {
            if (!historyFragment.currentState().modified) {
                EditLayer snapshot = new EditLayer(historyFragment.currentState().source.copy(historyFragment.currentState().source.getConfig(), true));
                showSnapshot(snapshot);
                historyFragment.currentState().modified = true;
            }
            strokePaint.setColor(pencilColor);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            strokePaint.setStyle(Paint.Style.FILL);
            Path lassoPath = new Path();
            lassoPath.moveTo(strokePoints.get(0).x, strokePoints.get(0).y);
            for (int i = 1; i < strokePoints.size(); i++) {
                lassoPath.lineTo(strokePoints.get(i).x, strokePoints.get(i).y);
            }
            historyFragment.currentState().canvas.drawPath(lassoPath, strokePaint);
            // Cleared before redrawOverlay, which draws the live outline whenever touchPoints is
            // not empty; this is the same list, so the finished lasso is shown as a fill only.
            strokePoints.clear();
            if (historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint) {
                redrawOverlay();
                showOkButton();
            } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Patch) {
                // The preview is drawn while still in Lasso mode, so it shows the filled mask; the
                // mode switch makes the next drag move the shape instead of drawing.
                drawPatchPreview();
                historyFragment.processor.strokeMode = ImageProcessor.StrokeMode.Move;
                historyFragment.strokePath = lassoPath;
            }
        }
    }

    /**
     * Decodes the chosen URI off the UI thread with Glide, skipping memory and disk caches and
     * requesting ARGB_8888 at most maxDecodeSize per side. The bitmap is stored in the activity's
     * loadedBitmap, and onPostExecute on the UI thread either seeds the history and attaches the
     * zoom controller or reports an error and closes the activity.
     */
    private class DecodeImageTask extends AsyncTask {
        PictureViewerActivity activity;
        Uri uri;

        public DecodeImageTask(PictureViewerActivity activity, Uri uri){
            this.activity = activity;
            this.uri = uri;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // get() blocks this background thread until decoding ends; any failure is only
                // printed, leaving loadedBitmap null for onPostExecute.
                loadedBitmap = Glide.with(getApplicationContext())
                        .load(uri)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(maxDecodeSize, maxDecodeSize)
                        .atMost()
                        .into(-1,-1)
                        .get();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (loadedBitmap != null){
                imageView.setImageBitmap(loadedBitmap);
                historyFragment.setState(new EditLayer(loadedBitmap));
                // Created after setState because the touch handler reads currentState() on every
                // event.
                zoomController = new ZoomController(imageView, new TouchHandler());
                zoomController.setScaleType(ImageView.ScaleType.FIT_CENTER);
                zoomController.setOnScaleListener(new TouchHandler());
                zoomController.setOnMatrixListener(new TouchHandler());

            } else {
                Toast.makeText(activity.getApplicationContext(), "Error loading selected image", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    /**
     * Applies one clone step from the last two points. If the previous point is near the anchor,
     * the crosshair is being dragged: the anchor follows the finger and the stamp reference
     * resets. Otherwise the source is the anchor shifted by the finger's movement since
     * anchorPoint; a square of side 4*brushRadius is copied from previousState() around it, faded
     * with a radial alpha mask and drawn centered on the finger into the current source.
     */
    private void cloneStroke(ArrayList<Point> strokePoints){
        if (strokePoints.size() >= 2){
            Point prevPoint = strokePoints.get(strokePoints.size() - 2);
            Point curPoint = strokePoints.get(strokePoints.size() - 1);
            if (isNear(prevPoint, historyFragment.currentState().anchor)){
                historyFragment.currentState().anchor = curPoint;
                anchorPoint = null;
            } else{
                if (anchorPoint == null){
                    anchorPoint = prevPoint;
                }
                Canvas canvas = new Canvas(historyFragment.currentState().source);
                int x = curPoint.x;
                int y = curPoint.y;
                // e.g. anchor (100,100), reference (300,300) and finger at (310,305) give source
                // (110,105); the anchor and reference then advance to (110,105) and (310,305), so
                // source and destination move together.
                Point sourcePoint = new Point(historyFragment.currentState().anchor.x + (x - anchorPoint.x), historyFragment.currentState().anchor.y + (y - anchorPoint.y));
                // Stops when the source point falls outside the image; anchor and reference stay
                // where they were.
                if ((sourcePoint.x < 0 || sourcePoint.x > historyFragment.currentState().source.getWidth()) || (sourcePoint.y < 0 || sourcePoint.y > historyFragment.currentState().source.getHeight())){
                    return;
                }
                Rect sourceRect = new Rect(sourcePoint.x - brushRadius * 2, sourcePoint.y - brushRadius * 2, sourcePoint.x + brushRadius * 2, sourcePoint.y + brushRadius * 2);
                // Crop out the source brush, fade the corners and paste it into the dest region.
                Bitmap cropBitmap = Bitmap.createBitmap(brushRadius * 2 * 2, brushRadius * 2 * 2, Bitmap.Config.ARGB_8888);
                Canvas cropCanvas = new Canvas(cropBitmap);
                // Pixels come from previousState(), not from the bitmap being stamped, so stamps
                // made earlier in this drag are not picked up again.
                cropCanvas.drawBitmap(historyFragment.previousState().source, sourceRect, new Rect(0,0, brushRadius * 2 * 2,brushRadius * 2 * 2), null);
                Paint paint = new Paint();
                // Radial alpha from opaque at the center to 0x11 at radius 2*brushRadius, clamped
                // beyond; DST_IN multiplies only the crop's alpha by it, so the stamp's edges
                // blend into the picture.
                RadialGradient radialGradient = new RadialGradient(brushRadius * 2,brushRadius * 2,brushRadius * 2, 0xFFFFFFFF,0x11FFFFFF, Shader.TileMode.CLAMP);
                paint.setShader(radialGradient);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                cropCanvas.drawRect(0,0, brushRadius * 2 * 2,brushRadius * 2 * 2, paint);
                canvas.drawBitmap(cropBitmap, null, new Rect(x - brushRadius * 2, y - brushRadius * 2, x + brushRadius * 2, y + brushRadius * 2), null);
                historyFragment.currentState().anchor = sourcePoint;
                anchorPoint = new Point(x,y);
            }
            drawCloneCrosshair();
        }
    }

    /**
     * Same guard and memory-recovery flow as runInpaint, for the Patch tool; it also needs a drag
     * offset in touchPoint.
     */
    private void runPatch(){
        if (historyFragment.running || historyFragment.processor.toolType != ImageProcessor.ToolType.Patch || historyFragment.touchPoint == null){
            return;
        }
        try {
            historyFragment.startPatch();
        } catch (OutOfMemoryError ex) {

            progressBar.setVisibility(View.GONE);
            progressCircle.setVisibility(View.GONE);
            historyFragment.running = false;
            historyFragment.touchPoint = null;
            historyFragment.strokePath = null;
            historyFragment.dropOldest();
            historyFragment.dropOldest();
            historyFragment.dropOldest();
            System.gc();
            try{
                historyFragment.startPatch();
            } catch (OutOfMemoryError ex2) {
                progressBar.setVisibility(View.GONE);
                progressCircle.setVisibility(View.GONE);
                historyFragment.running = false;
                historyFragment.touchPoint = null;
                historyFragment.strokePath = null;
                Snackbar.make(findViewById(R.id.mainRelativeLayout), "Device is running out of memory, can't finish.", Snackbar.LENGTH_LONG).show();

            }
        }

    }
    private void setZoomOn(){
        // The zoom controller does not exist until an image has loaded, so early tool changes skip
        // it.
        if (zoomController != null){
            zoomController.setEnabled(true);
        }
    }

    private void setZoomOff(){
        if (zoomController != null){
            zoomController.setEnabled(false);
        }
    }

    /**
     * Shows a copy of the current source with a white ring of radius 2*brushRadius, the stamp size
     * used by cloneStroke, around the anchor, crossed by black lines; drawing on the copy keeps
     * the crosshair out of the edited pixels.
     */
    private void drawCloneCrosshair(){
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        overlayBitmap = historyFragment.currentState().source.copy(historyFragment.currentState().source.getConfig(), true);
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.drawCircle(historyFragment.currentState().anchor.x, historyFragment.currentState().anchor.y, brushRadius * 2, paint);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);
        canvas.drawLine(historyFragment.currentState().anchor.x - brushRadius * 2, historyFragment.currentState().anchor.y,  historyFragment.currentState().anchor.x + brushRadius * 2, historyFragment.currentState().anchor.y, paint);
        canvas.drawLine(historyFragment.currentState().anchor.x, historyFragment.currentState().anchor.y - brushRadius * 2,  historyFragment.currentState().anchor.x, historyFragment.currentState().anchor.y + brushRadius * 2, paint);
        imageView.setImageBitmap(overlayBitmap);
    }

    /**
     * Builds the display image: a copy of the source with the layer's buffer blended at alpha 100
     * of 255, plus, during a Lasso or Pencil gesture, the in-progress path in lassoColor.
     */
    private void redrawOverlay(){
        overlayBitmap = historyFragment.currentState().source.copy(historyFragment.currentState().source.getConfig(), true);
        Canvas canvas = new Canvas(overlayBitmap);
        overlayPaint.setAlpha(100);
        canvas.drawBitmap(historyFragment.currentState().buffer, new Matrix(), overlayPaint);
        if (((historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Lasso) || (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Pencil)) && !touchPoints.isEmpty()){
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lassoColor);
            // Integer division: radius 10 gives width 3, while radii under 3 give 0, which Android
            // draws as a one-pixel hairline.
            paint.setStrokeWidth(brushRadius/3);
            Path lassoPath = new Path();
            lassoPath.moveTo(touchPoints.get(0).x, touchPoints.get(0).y);
            for (int i = 1; i < touchPoints.size(); i++) {
                lassoPath.lineTo(touchPoints.get(i).x, touchPoints.get(i).y);
            }
            canvas.drawPath(lassoPath, paint);
        }
        imageView.setImageBitmap(overlayBitmap);
    }

    /**
     * Lasso mode shows the normal overlay. In Move mode with a shape and offset, it paints the
     * shape shifted by touchPoint in translucent moveColor, then fills the unshifted shape with
     * source pixels taken from the shifted position, previewing what the target area would copy
     * into the selection.
     */
    private void drawPatchPreview(){
        if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Lasso){ // draw lasso
            redrawOverlay();
        } else if (historyFragment.processor.strokeMode == ImageProcessor.StrokeMode.Move && historyFragment.strokePath != null && historyFragment.touchPoint != null){
            overlayBitmap = historyFragment.currentState().source.copy(historyFragment.currentState().source.getConfig(), true);
            Canvas canvas = new Canvas(overlayBitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(moveColor);
            paint.setAlpha(100);
            Path movePath = new Path();
            historyFragment.strokePath.offset(historyFragment.touchPoint.x,historyFragment.touchPoint.y, movePath);
            canvas.drawPath(movePath, paint);

            Shader textureShader = new BitmapShader(historyFragment.currentState().source, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The shader's translation by minus the offset makes a canvas point p sample the
            // source at p plus touchPoint; CLAMP repeats edge pixels when that lands outside the
            // image.
            m.setTranslate(-historyFragment.touchPoint.x, -historyFragment.touchPoint.y);
            textureShader.setLocalMatrix(m);
            Paint paint2 = new Paint();
            paint2.setColor(Color.WHITE);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setShader(textureShader);
            canvas.drawPath(historyFragment.strokePath, paint2);
            imageView.setImageBitmap(overlayBitmap);
        }
    }

    /**
     * Plays the appearance animation only when the button becomes visible, so repeated calls do
     * not restart it.
     */
    private void showOkButton(){
        if (inpaintOkButton.getVisibility() == View.VISIBLE){

        } else {
            inpaintOkButton.setVisibility(View.VISIBLE);
            inpaintOkButton.playAnimation();
        }
    }

    /**
     * Steps back one state unless a job runs, redraws the overlay or the clone crosshair, and
     * syncs button visibility; the visibility checks run even when nothing was undone.
     */
    private void undo(){
        if (historyFragment.running){
            return;
        }
        if (historyFragment.canUndo()) {
            historyFragment.undo();
            redrawOverlay();
            if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone){
                drawCloneCrosshair();
            }
        }
        if (historyFragment.canUndo()){
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (historyFragment.canRedo()){
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of undo for stepping forward; the crosshair redraw keeps Clone's display in sync with
     * the restored anchor.
     */
    private void redo(){
        if (historyFragment.running){
            return;
        }
        if (historyFragment.canRedo()){
            historyFragment.redo();
            redrawOverlay();
            if (historyFragment.processor.toolType == ImageProcessor.ToolType.Clone){
                drawCloneCrosshair();
            }
        }
        if (historyFragment.canUndo()){
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (historyFragment.canRedo()){
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Discards redo states, then updates both buttons; the redo button therefore ends up hidden
     * unless the fragment still reports redo.
     */
    private void refreshUndoRedo(){
        historyFragment.discardRedo();
        if (historyFragment.canUndo()) {
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (historyFragment.canRedo()){
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Without write permission it requests it and returns without saving. Otherwise it saves the
     * current source as a JPEG in the media store and, on the UI thread, shows a dialog with a
     * preview of the saved image plus share and gallery actions that all use the returned URI.
     */
    private void exportPicture(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            final String uriString = insertImage(getContentResolver(), historyFragment.currentState().source, "TouchRemove", "");
            // A null URI means insertImage failed and removed any partial row, so there is nothing
            // to preview.
            if (uriString == null) {
                Toast.makeText(getApplicationContext(), "Error saving image", Toast.LENGTH_LONG).show();
                return;
            }

            Thread proc = new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            final Dialog dialog = new Dialog(PictureViewerActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.export_dialog);

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setOnDismissListener (new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                }
                            });


                            ImageView imageView = dialog.findViewById(R.id.bitmapImage);
                            imageView.setImageURI(Uri.parse(uriString));
                            Button shareButton = dialog.findViewById(R.id.bitmapShare);
                            shareButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
                                    share.setType("image/jpeg");
                                    startActivity(share);
                                    dialog.dismiss();
                                }
                            });
                            Button gallery = dialog.findViewById(R.id.bitmapGallery);
                            gallery.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(uriString), "image/*");
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }};
            proc.start();

        }

    }

    /**
     * If the system says no rationale is needed, it requests the permission at once with request
     * code 3; otherwise it shows an indefinite snackbar whose ok action makes the same request.
     */
    private void requestStoragePermission(){
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

            ActivityCompat.requestPermissions(this, permissions, 3);
        } else {
            final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            final PictureViewerActivity activity = this;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(activity, permissions, 3);
                }
            };
            Snackbar.make(findViewById(R.id.mainRelativeLayout), "You need to allow the access to external storage to save the picture", Snackbar.LENGTH_INDEFINITE)
                    .setAction("ok", listener)
                    .show();
        }
    }

    /**
     * Slides the toolbar and help text 400 pixels up and the taskbar 400 pixels down from their
     * resting offsets while a finger is on the image.
     */
    private void hideBars(){
        LinearLayout toolbarLayout = findViewById(R.id.toolbarLayout);
        TextView textView = findViewById(R.id.helpText);
        ConstraintLayout taskbarLayout = findViewById(R.id.taskbarLayout);
        toolbarLayout.animate().translationY(toolbarOffset - 400).setInterpolator(new AccelerateInterpolator()).start();
        textView.animate().translationY(toolbarOffset - 400).setInterpolator(new AccelerateInterpolator()).start();
        taskbarLayout.animate().translationY(taskbarOffset + 400).setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Binds views and click handlers, then looks up the retained fragment. A new fragment means a
     * fresh start, loading the saved file, the given URI or a bundled resource. An existing one
     * already holds the history, so the activity only reattaches: shows progress for a running
     * job, resets to zoom, redraws and rebuilds the zoom controller. Screen and loupe sizes are
     * set last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer);

        mainLayout = findViewById(R.id.mainRelativeLayout);
        imageView = findViewById(R.id.imageView);
        zoomView = findViewById(R.id.zoomView);
        progressBar = findViewById(R.id.progressBar);
        progressCircle = findViewById(R.id.progressBarCircle);
        progressBar.setMax(100);
        inpaintOkButton = findViewById(R.id.inpaintOkButton);

        exportButton = findViewById(R.id.exportButton);
        homeButton = findViewById(R.id.homeButton);
        // OK dispatches by tool; each run method repeats its own checks before starting a job.
        inpaintOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (historyFragment.processor.toolType == ImageProcessor.ToolType.Inpaint) {
                    runInpaint();
                } else if (historyFragment.processor.toolType == ImageProcessor.ToolType.Patch) {
                    runPatch();
                }
            }
        });

        zoomStateButton = findViewById(R.id.zoomStateButton);
        inpaintStateButton = findViewById(R.id.inpaintStateButton);
        patchStateButton = findViewById(R.id.patchStateButton);
        cloneStateButton = findViewById(R.id.cloneStateButton);

        zoomStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tool button ignores a tap on the already active tool, so re-tapping does
                // not redraw or discard redo states.
                if (historyFragment.processor.toolType != ImageProcessor.ToolType.Zoom) {
                    setTool(ImageProcessor.zoomTool());
                }
            }
        });
        inpaintStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (historyFragment.processor.toolType != ImageProcessor.ToolType.Inpaint) {
                    setTool(ImageProcessor.inpaintTool());
                }
            }
        });
        patchStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (historyFragment.processor.toolType != ImageProcessor.ToolType.Patch) {
                    setTool(ImageProcessor.patchTool());
                }
            }
        });
        cloneStateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (historyFragment.processor.toolType != ImageProcessor.ToolType.Clone) {
                    setTool(ImageProcessor.cloneTool());
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Export and home do nothing while a job runs.
                if (historyFragment.running){
                    return;
                }
                exportPicture();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (historyFragment.running){
                    return;
                }
                PictureViewerActivity.super.onBackPressed();
            }
        });

        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                undo();
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                redo();
            }
        });


        FragmentManager fm = getSupportFragmentManager();
        historyFragment = (HistoryFragment) fm.findFragmentByTag("task_fragment");
        // A non-null fragment still holds the editing state, so only the views are restored.
        if (historyFragment == null) {
            historyFragment = new HistoryFragment();
            fm.beginTransaction().add(historyFragment, "task_fragment").commit();

            Bundle extras = getIntent().getExtras();
            // loadPrevious reopens the image saved by onPause; otherwise openUri chooses the
            // picture.
            if (extras.getBoolean("loadPrevious")){
                loadLastImage();
            } else {
                String openUri = extras.getString("openUri");
                if (openUri == null){
                    // Without a URI a bundled resource image is opened.
                    loadImage(Uri.parse("android.resource://com.tallenor.touchremove2/2131165338"));
                } else

                    loadImage(Uri.parse(openUri));

            }
        } else {
            // A job started before recreation is still tracked by the fragment, so the progress
            // views are shown again.
            if (historyFragment.running){
                onTaskStarted();
            }
            // Assigned directly because setTool returns early while a job runs.
            historyFragment.processor = ImageProcessor.zoomTool();
            redrawOverlay();
            zoomController = new ZoomController(imageView, new TouchHandler());
            zoomController.setScaleType(ImageView.ScaleType.FIT_CENTER);
            zoomController.setOnScaleListener(new TouchHandler());
            zoomController.setOnMatrixListener(new TouchHandler());
            if (historyFragment.canRedo()){
                redoButton.setVisibility(View.VISIBLE);
            }
            if (historyFragment.canUndo()){
                undoButton.setVisibility(View.VISIBLE);
            }
        }
        // Resources.getSystem() gives full display metrics, used for the loupe placement bands and
        // size; e.g. a 1080x1920 screen gives zoomSize 270.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        zoomSize = (Math.min(screenWidth, screenHeight))/4;
    }



    /**
     * Clears any earlier decode result and decodes asynchronously; the bitmap arrives in
     * DecodeImageTask.onPostExecute.
     */
    protected void loadImage(Uri uri){
        loadedBitmap = null;
        new DecodeImageTask(this, uri).execute();
    }

    /**
     * Reads the PNG written by onPause from app-private storage on the calling thread. A missing
     * or undecodable file shows an error and finishes the activity; success seeds the history and
     * attaches the zoom controller as DecodeImageTask does.
     */
    protected void loadLastImage() {
        loadedBitmap = null;
        try {
            FileInputStream fis = openFileInput("TouchRetouchLastActivity");
            loadedBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            if (loadedBitmap == null) {
                // A null decode is turned into an exception so it takes the same error path as a
                // missing file.
                throw new IOException("Cannot decode the last image");
            }
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error loading image", Toast.LENGTH_LONG).show();
            finish();
            e.printStackTrace();
        }
        if (loadedBitmap != null) {
            imageView.setImageBitmap(loadedBitmap);
            historyFragment.setState(new EditLayer(loadedBitmap));
            zoomController = new ZoomController(imageView, new TouchHandler());
            zoomController.setScaleType(ImageView.ScaleType.FIT_CENTER);
            zoomController.setOnScaleListener(new TouchHandler());
            zoomController.setOnMatrixListener( new TouchHandler());
        }
    }

    /**
     * A non-null result becomes a new history state; either way the progress views hide and the
     * running flag, patch offset and shape are cleared so the next job can start.
     */
    @Override
    public void onTaskFinished(Bitmap result) {
        if (result != null) {
            showSnapshot(new EditLayer(result));
        }
        progressBar.setVisibility(View.GONE);
        progressCircle.setVisibility(View.GONE);
        historyFragment.running = false;
        historyFragment.touchPoint = null;
        historyFragment.strokePath = null;
    }

    @Override
    public void onTaskPreview(Bitmap... bitmaps) {
        // Intermediate images are only displayed and are not added to the history.
        imageView.setImageBitmap(bitmaps[0]);
    }

    @Override
    public void onTaskProgress(Integer... progress) {
        // Values are read against the bar's maximum of 100 set in onCreate.
        progressBar.setProgress(progress[0].intValue());
    }

    /**
     * Switches to zoom before setting running, since setTool ignores calls while running; this
     * hides the OK button and blocks editing until onTaskFinished.
     */
    @Override
    public void onTaskStarted() {
        progressBar.setVisibility(View.VISIBLE);
        progressCircle.setVisibility(View.VISIBLE);
        inpaintOkButton.setVisibility(View.INVISIBLE);
        setTool(ImageProcessor.zoomTool());
        historyFragment.running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only when the history index points inside a non-empty history whose current layer
        // has a source bitmap.
        if (historyFragment != null && !historyFragment.history.isEmpty() && historyFragment.historyIndex < historyFragment.history.size() && historyFragment.currentState() != null && historyFragment.currentState().source != null){
            try {
                FileOutputStream fos = openFileOutput("TouchRetouchLastActivity", Context.MODE_PRIVATE);
                // PNG at quality 100 is lossless, so reopening with loadLastImage restores the
                // exact pixels.
                historyFragment.currentState().source.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Error saving image", Toast.LENGTH_LONG).show();
                Log.e("saveToInternalStorage()", ex.getMessage());
            }
        }
    }

    /**
     * Frees history under memory pressure: one oldest entry for the running moderate, low and
     * critical levels, two for background, moderate and complete; any other level, such as
     * UI_HIDDEN, frees nothing.
     */
    @Override
    public void onTrimMemory(int level) {
        System.out.println("--------------------on trim memory-----------" + level);
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                historyFragment.dropOldest();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                historyFragment.dropOldest();
                historyFragment.dropOldest();
                break;
            default:
                break;
        }
    }

}
