/*
 * Keeps an undo/redo list of EditLayer states and runs inpainting work in InpaintTask, passing its
 * start, progress, previews and final bitmap to the attached activity through TaskCallbacks.
 * historyIndex marks the current entry in history. Entries after it are redo states, which
 * pushState drops before it appends. setRetainInstance keeps the list and any running task alive
 * when the activity is recreated. onAttach sets listener and onDetach clears it, so callbacks that
 * arrive while no activity is attached are dropped by the null checks.
 */
package com.tallenor.touchremove2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tallenor.touchremove2.patchmatch.EditLayer;
import com.tallenor.touchremove2.patchmatch.Inpainter;

import java.util.ArrayList;

public class HistoryFragment extends Fragment
{
    public Path strokePath;
    /**
     * Passed to the task built by startPatch; if it is null, runInpaint takes the plain inpaint
     * path instead of patchFromPoint.
     */
    public Point touchPoint;
    /**
     * Ordered oldest to newest; the entry at historyIndex is the current state and later entries
     * can be reached by redo.
     */
    public ArrayList<EditLayer> history = new ArrayList<EditLayer>();

    int historyIndex = 0;
    /**
     * pushState trims the list to this size; for example 11 entries with index 10 become 10
     * entries with index 9.
     */
    final int maxHistory = 10;
    private TaskCallbacks listener;

    public ImageProcessor processor = ImageProcessor.getInstance();
    public boolean running = false;
    private InpaintTask inpaintTask;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Throws IndexOutOfBoundsException while history is empty, so setState or pushState must run
     * first.
     */
    public EditLayer currentState()
    {
        return history.get(historyIndex);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement TaskCallbacks, or this cast throws ClassCastException.
        listener = (TaskCallbacks)activity;
    }

    interface TaskCallbacks{
        public void onTaskStarted();
        public void onTaskFinished(Bitmap result);
        public void onTaskPreview(Bitmap ... results);
        public void onTaskProgress(Integer ... pos);
    }
    /**
     * Replaces the whole history with one entry, leaving nothing to undo or redo.
     */
    public void setState(EditLayer state)
    {
        history.clear();
        history.add(state);

        historyIndex = 0;
    }

    /**
     * Reads the source and buffer bitmaps of the current state at the time of the call; each call
     * replaces the inpaintTask reference.
     */
    public void startInpaint()
    {
        inpaintTask = new InpaintTask(currentState().source, currentState().buffer);
        System.out.println("New inpaint task created");
        inpaintTask.execute(new Void[0]);
    }
    public void startPatch()
    {
        inpaintTask = new InpaintTask(currentState().source, currentState().buffer, touchPoint);
        System.out.println("New patch task created");
        inpaintTask.execute(new Void[0]);
    }
    /**
     * Removes at historyIndex + 1 until that is the last slot; for example size 5 with index 2
     * removes the entries at 3 and 4.
     */
    public void discardRedo()
    {
        while (history.size() - 1 > historyIndex)
        {
            history.remove(historyIndex + 1);
        }
    }
    /**
     * Redo entries are discarded first, so the new state lands right after the current one and
     * becomes current.
     */
    public void pushState(EditLayer state)
    {
        discardRedo();
        state.reset();
        history.add(state);
        historyIndex = history.size() - 1;
        while (history.size() > maxHistory)
            dropOldest();
    }
    /**
     * The current entry is never removed: at index 0 this returns without change, and otherwise
     * the index shifts down so it keeps pointing at the same state.
     */
    public void dropOldest()
    {

        if (historyIndex == 0)
            return;
        history.remove(0);
        historyIndex -= 1;
    }
    public boolean canUndo()
    {
        return historyIndex > 0;
    }
    public boolean canRedo()
    {
        return historyIndex < history.size() - 1;

    }
    /**
     * Returns null when there is nothing to undo.
     */
    public EditLayer previousState()
    {
        if (historyIndex == 0)
            return null;
        return history.get(historyIndex - 1);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);

    }

    /**
     * Only moves the index; states stay in the list until a pushState calls discardRedo.
     */
    public void redo()
    {
        if (canRedo())
        {
            historyIndex += 1;
        }
    }

    public void undo()
    {

        if (canUndo())
        {
            historyIndex -= 1;
        }
    }


    /**
     * Holds the inputs for one run. Inpainter calls reportProgress and reportPartialResult from
     * the worker, and the overrides below cast the generic Object arrays to typed ones for the
     * deliver methods.
     */
    public class InpaintTask extends BackgroundTask{

        Bitmap sourceImage;
        Bitmap maskImage;
        Point point;
        Bitmap result = null;


        public InpaintTask(Bitmap sourceImage, Bitmap maskImage)
        {
            this.sourceImage = sourceImage;
            this.maskImage = maskImage;
            this.point = null;

        }
        public InpaintTask(Bitmap sourceImage, Bitmap maskImage, Point point)
        {
            this.sourceImage = sourceImage;
            this.maskImage = maskImage;
            this.point = point;

        }

        /**
         * Picks the operation by whether point is null and stores the bitmap in result, which
         * deliverResult later hands to the listener; the return value is always null.
         */
        protected Void runInpaint(Void ... voids)
        {
            if (point == null)
            {
                System.out.println("do in background startd");
                result = new Inpainter().inpaint(sourceImage, maskImage, this, HistoryFragment.this.getContext()).getImage();
            }
            else
            {
                result = new Inpainter().patchFromPoint(sourceImage, maskImage, point, this, HistoryFragment.this.getContext()).getImage();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            if (listener != null)
                listener.onTaskStarted();
        }
        public void reportProgress(int pos)
        {
            // Wraps the single int in an array for publishProgress; deliverProgress later forwards
            // only its first element.
            super.publishProgress(new Integer[]{pos});
        }
        public void reportPartialResult(Bitmap result)
        {
            super.publishPartialResult(new Bitmap[]{result});
        }
        @Override
        protected void onPostExecute(Object aVoid) {
             this.deliverResult((Void) aVoid);
        }

        protected void deliverResult(Void aVoid)
        {
            if (listener != null)
            {
                listener.onTaskFinished(result);
            }
        }

        /**
         * Only the first bitmap of the batch reaches the listener.
         */
        protected void deliverPartial(Bitmap ... results)
        {
            if (listener != null) {
                listener.onTaskPreview(results[0]);
            }
        }
        protected void deliverProgress(Integer ... pos)
        {
            if (listener != null) {
                listener.onTaskProgress(pos[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return runInpaint((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            deliverProgress((Integer[]) values);
        }

        @Override
        protected void onPartialResult(Object[] values)
        {
            deliverPartial((Bitmap[]) values);
        }

    }
}
