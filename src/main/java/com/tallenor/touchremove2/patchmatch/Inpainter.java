/*
 * Fills the masked part of a bitmap. It builds a pyramid of halved MaskedImage levels, matches
 * patches from the coarsest level up with PatchMatch stages, and runs a RenderScript kernel to
 * paint each pass. inpaint and patchFromPoint share the pyramid build and the coarse-to-fine loop;
 * patchFromPoint works without the mask and shifts offsets toward a touch point before each pass.
 * Once the next level would be larger than 400 pixels on a side, the loop stops and renderResult
 * pastes patches from the full-resolution base image. The fields stage, levels, baseLevel, context
 * and progressTask are set at the start of each call and read by the private helpers.
 */
package com.tallenor.touchremove2.patchmatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.tallenor.touchremove2.HistoryFragment;
import com.tallenor.touchremove2.PatchMatchScript;

import java.util.ArrayList;
import java.util.List;

public class Inpainter {

    public Inpainter() {

        histogram = new double[3][256];
    }

    PatchMatch stage;
    int patchSize;
    List<MaskedImage> levels;
    MaskedImage baseLevel;
    HistoryFragment.InpaintTask progressTask;
    double[][] histogram;
    Context context;



    public MaskedImage inpaint(Bitmap sourceImage, Bitmap maskImage, HistoryFragment.InpaintTask taskListener, Context context)
    {
        this.context = context;
        this.progressTask = taskListener;
        // The base level is a copy of the source whose masked pixels are seeded from random
        // unmasked pixels, so the coarser levels start from plausible colours.
        baseLevel = MaskedImage.withRandomFill(sourceImage, maskImage, context);
        MaskedImage startLevel = baseLevel;
        patchSize = 3;
        int UIPatchOffset = 0;

        progressTask.reportProgress(1);

        levels = new ArrayList<MaskedImage>();
        levels.add(startLevel);
        // Halves until a side is at most patchSize or the mask has vanished; for example 1600x1200
        // gives 800x600, 400x300, 200x150 and so on. UIPatchOffset ends as the list size after the
        // last added level whose larger side is under 400, or 0 if there is none.
        while(startLevel.width > patchSize && startLevel.height > patchSize && startLevel.hasMask())
        {

            startLevel = startLevel.halfSize();
            levels.add(startLevel);
            int depth = Math.max(startLevel.height, startLevel.width);

            if (depth < 400)
            {
                UIPatchOffset = levels.size();
            }
            // Integer progress per added level: with 3 levels this is 3*80/6 = 40.
            progressTask.reportProgress(levels.size() * 80/6);
        }
        int count = levels.size();
        // The coarsest level, with its mask cleared, serves as the first patch source; if the base
        // had no mask, count is 1, the loop below is skipped and this copy is returned.
        MaskedImage source = startLevel.copy();
        source.initEmptyMask();

        // Walks from the coarsest level down to index 1. The coarsest level gets a randomised
        // stage, and each finer level gets a stage upsampled from the previous one.
        for (int k = count - 1; k >= 1; k--)
        {
            MaskedImage target = levels.get(k);
            if (k == count - 1)
            {
                stage = new PatchMatch(true, source, target, this.patchSize);
                stage.randomize();
            }
            else
            {
                int depth = Math.max(target.height, target.width);
                // With levels 1600, 800, 400 and 200 wide, k = 1 (800) is over 400, so rendering
                // uses level 2 (400 wide) and the previous stage's field, giving 4x4 pixel cells
                // at full size.
                if (depth > 400)
                {
                    return renderResult(true, baseLevel, levels.get(k+1), stage.toArray3D(), context );

                }
                else {
                    PatchMatch nextStage = new PatchMatch(true, source, target, this.patchSize);
                    nextStage.upsampleFrom(stage);
                    stage = nextStage;
                }
            }
            // iterateLevel's last pass writes an image at the size of level k-1, which becomes the
            // source for the next, finer step.
            source = iterateLevel(true, k, UIPatchOffset-2);
        }

        levels = null;

        return source;
    }

    /**
     * Uploads the source image, the output image, the stage's match data, the source workMask as
     * 16-bit values and the shared weightTable, then runs one kernel pass and copies the output
     * back into target's bitmap. Each call creates and destroys its own RenderScript context and
     * allocations.
     */
    private void runRenderScriptStep(boolean useMask, MaskedImage source, MaskedImage target, PatchMatch match, boolean isNextLevel)
    {
        RenderScript rs = RenderScript.create(this.context, RenderScript.ContextType.NORMAL);


        // RUN
        Allocation inputAlloc = Allocation.createFromBitmap(rs, source.getImage());
        Allocation outputAlloc = Allocation.createFromBitmap(rs, target.getImage());

        Allocation dataAlloc = Allocation.createSized(rs, Element.I32(rs), match.getData().length);
        dataAlloc.copyFrom(match.getData());

        // The mask allocation is sized from source's width and height, so workMask must hold
        // width*height values.
        Type maskType = new Type.Builder(rs, Element.I16(rs)).setX(source.width).setY(source.height).create();
        Allocation maskAlloc = Allocation.createTyped(rs, maskType);
        maskAlloc.copyFrom(source.workMask);

        Type weightType = new Type.Builder(rs, Element.F64(rs)).setX(MaskedImage.weightTable.length).create();
        Allocation weightAlloc = Allocation.createTyped(rs, weightType);
        weightAlloc.copyFrom(MaskedImage.weightTable);

        // run script
        PatchMatchScript script = new PatchMatchScript(rs);
        script.setMatchData(dataAlloc);
        script.setInput(inputAlloc);
        script.setOutput(outputAlloc);
        script.setSourceHeight(match.source.height);
        script.setSourceWidth(match.source.width );
        script.setHeight(source.height);
        script.setWidth(source.width);
        script.setMask(maskAlloc);
        script.setWeights(weightAlloc);
        // Output one level finer is twice the size, so the kernel gets double the stage's scale.
        script.setScale(isNextLevel ? match.scale*2 : match.scale);
        script.setNextLevel(isNextLevel);
        script.setUseMask(useMask);

        script.forEachRoot(inputAlloc, outputAlloc);
        // Waits for the kernel to finish before reading the output allocation.
        rs.finish();

        outputAlloc.copyTo(target.getImage());

        // destroy

        outputAlloc.destroy();
        dataAlloc.destroy();
        maskAlloc.destroy();
        inputAlloc.destroy();
        weightAlloc.destroy();

        script.destroy();
        rs.destroy();
    }

    /**
     * Rebuilds a full-size image from a coarse field nnf, indexed [x][y] with the matched cell in
     * elements 0 and 1. Each target cell covers patchSize_x by patchSize_y pixels of the source
     * image, for example 1600/400 = 4. When useMask is false every cell is redrawn; otherwise only
     * masked ones are.
     */
    public static MaskedImage renderResult(boolean useMask, MaskedImage source, MaskedImage target, int[][][] nnf, Context context)
    {
        // Draws into mutable copies, so the base level's image and mask are left unchanged.
        Bitmap result = source.getImage().copy(source.getImage().getConfig(), true);
        Bitmap maskBmp =  source.getMaskBitmap().copy(source.getMaskBitmap().getConfig(), true);

        int patchSize_x = source.getImage().getWidth()/target.width;
        int patchSize_y = source.getImage().getHeight()/target.height;

        Canvas canvas = new Canvas(result);
        Canvas canvasMask = new Canvas(maskBmp);

        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        for(int x = 0; x < target.width; x++)
        {
            for (int y = 0; y < target.height; y++)
            {
                if (useMask && !(target.isMasked(x,y)))
                    continue;
                int nnf_x = nnf[x][y][0];
                int nnf_y = nnf[x][y][1];

                // The source rectangle is the matched cell grown by patchSize_x on every side, so
                // neighbouring pastes overlap and can be blended.
                Rect sourceRect = new Rect(nnf_x*patchSize_x - patchSize_x, nnf_y*patchSize_y - patchSize_x,
                        (nnf_x + 1)*patchSize_x + patchSize_x, (nnf_y + 1)*patchSize_y + patchSize_x);

               Bitmap subregion = Bitmap.createBitmap(patchSize_x + patchSize_x*2, patchSize_y + patchSize_x*2, Bitmap.Config.ARGB_8888);


                Canvas canvasInner = new Canvas(subregion);
                canvasInner.drawBitmap(source.getImage(), sourceRect, new Rect(0, 0, patchSize_x + patchSize_x*2, patchSize_y + patchSize_x*2), null);
                Paint innerPaint = new Paint();
                // The gradient is centred on the middle of the grown cell with that same
                // half-width as its radius, for example 2 + 4 = 6 for 4-pixel cells in a 12x12
                // bitmap. Drawn with DST_IN, it makes the patch opaque at the centre and
                // transparent at the rim.
                innerPaint.setShader(new RadialGradient(patchSize_x/2 + patchSize_x, patchSize_y/2 + patchSize_x,  patchSize_x/2 + patchSize_x, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                innerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvasInner.drawRect(0, 0, patchSize_x + patchSize_x*2, patchSize_y + patchSize_x*2, innerPaint);
                canvas.drawBitmap(subregion, null, new Rect(x*patchSize_x - patchSize_x, y*patchSize_y - patchSize_x, (x + 1)*patchSize_x + patchSize_x, (y + 1)*patchSize_y + patchSize_x), null);
                Rect base = new Rect(nnf_x*patchSize_x, nnf_y*patchSize_y, (nnf_x + 1)*patchSize_x, (nnf_y + 1)*patchSize_y);
                Rect target_r = new Rect(x*patchSize_x, y*patchSize_y, (x + 1)*patchSize_x, (y + 1)* patchSize_y);
             // The exact matched cell is then drawn unfeathered over the blend, so the cell's own
             // pixels come straight from the match.
             canvas.drawBitmap(source.getImage(), base, target_r, null);
               // CLEAR sets this cell of the mask copy to transparent, and the returned
               // MaskedImage recomputes its mask from that bitmap.
               canvasMask.drawRect(x*patchSize_x, y*patchSize_y, (x + 1)*patchSize_x, (y + 1)* patchSize_y, clearPaint);
            }
       }
        for(int x = 0; x < target.width; x++)
        {
            for (int y = 0; y < target.height; y++)
            {
                if (target.isMasked(x,y)) {
                    int nnf_x = nnf[x][y][0];
                    int nnf_y = nnf[x][y][1];

                    Rect base = new Rect(nnf_x * patchSize_x, nnf_y * patchSize_y, (nnf_x + 1) * patchSize_x, (nnf_y + 1) * patchSize_y);
                    Rect target_r = new Rect(x * patchSize_x, y * patchSize_y, (x + 1) * patchSize_x, (y + 1) * patchSize_y);
                }
            }

        }
        return new MaskedImage(result, maskBmp, context);
    }

    /**
     * Runs the same pyramid and level loop as inpaint but builds stages with false instead of true
     * and, before each pass, shifts the stage's offsets using point. Each pass also sends a
     * preview scaled to full size.
     */
    public MaskedImage patchFromPoint(Bitmap sourceImage, Bitmap maskImage, Point point, HistoryFragment.InpaintTask taskListener, Context context)
    {
        this.context = context;
        this.progressTask = taskListener;
        baseLevel = MaskedImage.withRandomFill(sourceImage, maskImage, context);
        MaskedImage startLevel = baseLevel;
        patchSize = 3;
        int UIPatchOffset = 0;

        progressTask.reportProgress(1);

        levels = new ArrayList<MaskedImage>();
        levels.add(startLevel);
        while(startLevel.width > patchSize && startLevel.height > patchSize && startLevel.hasMask())
        {

            startLevel = startLevel.halfSize();
            levels.add(startLevel);
            int depth = Math.max(startLevel.height, startLevel.width);

            if (depth < 400)
            {
                UIPatchOffset = levels.size();
            }
            progressTask.reportProgress(levels.size() * 80/6);
        }
        int count = levels.size();
        MaskedImage source = startLevel.copy();
        source.initEmptyMask();

        for (int k = count - 1; k >= 1; k--)
        {
            MaskedImage target = levels.get(k);
            if (k == count - 1)
            {
                stage = new PatchMatch(false, source, target, this.patchSize);
                stage.randomize();
            }
            else
            {
                int depth = Math.max(target.height, target.width);
                if (depth > 400)
                {
                    return renderResult(false, baseLevel, levels.get(k+1), stage.toArray3D(), context);

                }
                else {
                    PatchMatch nextStage = new PatchMatch(false, source, target, this.patchSize);
                    nextStage.upsampleFrom(stage);
                    stage = nextStage;
                }
            }
            // target2 starts as the stage's current source. From the second pass on, the stage is
            // given the previous pass's output as its source.
            MaskedImage previous = stage.source;
            MaskedImage target2 = null;
            MaskedImage source2 = null;

            {
                // kMax passes of levelPasses iterations each: k = 2 gives 2 passes of 2, and k of
                // 5 or more gives 4 passes of 5.
                int kMax = Math.min(4, k);
                int levelPasses = Math.min(5, k);
                int j = 1;

                while (j <= kMax) {
                    // Maps the touch point into this level's coordinates; for example a
                    // 200-pixel-wide level over a 1600-pixel base gives 0.125.
                    float factor = (float) source.width / baseLevel.width;
                    stage.shiftOffsets(point, factor);


                    if (target2 != null) {
                        stage.source = target2;
                    } else {
                        target2 = previous;
                    }

                    stage.runIterations(levelPasses, k, UIPatchOffset - 2, j, kMax, this.progressTask, this.context);
                    // The last pass renders into a copy resized to the next finer level
                    // (isNextLevel true); earlier passes render at the current level size.
                    if (k >= 1 && j == kMax) {
                        MaskedImage scaledCopy = levels.get(k - 1);
                        source2 = target2.resized(scaledCopy.width, scaledCopy.height);

                        stage.shiftOffsets(point, factor);
                        runRenderScriptStep(false, scaledCopy, source2, stage, true);

                    } else {
                        MaskedImage scaledCopy = levels.get(k);
                        source2 = target2.copy();

                        stage.shiftOffsets(point, factor);
                        runRenderScriptStep(false, scaledCopy, source2, stage, false);
                    }
                    progressTask.reportPartialResult(MaskedImage.scaleBitmap(source2.getImage(), baseLevel.width, baseLevel.height));
                    j++;

                    target2 = source2;
                }

                // The result at the finer level's size becomes the source for the next k.
                source = target2;


            }
        }

        levels = null;

        return source;
    }
    /**
     * Runs kMax passes over level k. Each pass iterates the stage, then renders a new image with
     * the RenderScript kernel and sends a full-size preview. Each pass feeds its output back as
     * the stage's source for the next, and the last pass renders at level k-1's size and returns
     * it.
     */
    private MaskedImage iterateLevel(boolean useMask, int k, int UIPatchOffset) {

        MaskedImage target2 = stage.source;
        MaskedImage source2 = null;

        int kMax = Math.min(4, k);
        int levelPasses = Math.min(5, k);
        int j = 1;

        while (j <= kMax)
        {
            if (source2 != null) {
                stage.source = source2;
            } else {
                source2 = target2;
            }

            stage.runIterations(levelPasses, k, UIPatchOffset, j, kMax, this.progressTask, this.context);
            if (k >= 1 && j == kMax) {
                MaskedImage scaledCopy = levels.get(k - 1);
                target2 = source2.resized(scaledCopy.width, scaledCopy.height);
                runRenderScriptStep(useMask, scaledCopy, target2, stage, true);
            } else {
                MaskedImage scaledCopy = levels.get(k);
                target2  = source2.copy();

                runRenderScriptStep(useMask, scaledCopy, target2, stage, false);
            }
            progressTask.reportPartialResult(MaskedImage.scaleBitmap(target2.getImage(), baseLevel.width, baseLevel.height));
            j++;
            source2 = target2;
        }

        return source2;
    }
}
