/*
 * Builds and refines a nearest-neighbour field that maps each source pixel to a location in the
 * mask image. The field is a flat int array holding three ints per pixel: target x, target y and
 * score. randomize() or upsampleFrom() must run before any other call because they allocate that
 * array, and both then score it through propagate(). runIterations() copies the source image,
 * mask.workMask and the field into RenderScript allocations, runs PatchMatchKernel on them and
 * copies the field back. shiftOffsets() overwrites masked pixels with one fixed displacement.
 */
package com.tallenor.touchremove2.patchmatch;

import android.content.Context;
import android.graphics.Point;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.tallenor.touchremove2.HistoryFragment;
import com.tallenor.touchremove2.PatchMatchKernel;

import java.util.Random;

/**
 * A patchmatch algorithm instance, which holds two pieces of information about the source and mask: <br />
 * 1. The randomly initialized nearest neighbor field <br />
 * 2. The best distance map found so far
 */
public class PatchMatch {
	MaskedImage source;
	MaskedImage mask;
	int[] mapping;
	boolean useSelection;
	int scale;
	/**
	 * The fixed seed makes the random targets repeat from one run to the next.
	 */
	Random random = new Random(12);



	public PatchMatch(boolean selection, MaskedImage source, MaskedImage mask, int scale) {
		this.source = source;
		this.mask = mask;
		this.scale = scale;
		this.useSelection=selection;
	}


	/**
	 * Row-major index with three slots per pixel. For width 10, pixel (2,1) component 1 maps to
	 * (10*1+2)*3+1 = 37.
	 */
	private int getComponent(int x, int y, int component) {
		int idx = (source.width*y + x)*3 + component;
		return this.mapping[idx];
	}

	private void setComponent(int x, int y, int component, int value) {
		int idx = (source.width*y + x)*3+component;
		this.mapping[idx] = value;
	}

	/**
	 * Scores the current target of every pixel (only pixels near the mask when a selection is used)
	 * and tries up to 20 random targets while the score is still 65535.
	 */
	private void propagate() {
		for (int y=0; y<source.height; y++) {
			for (int x=0; x<source.width; x++) {
				// Equivalent to !useSelection || hasMaskNear, so without a selection every pixel
				// is scored.
				if (useSelection==false || (useSelection && mask.hasMaskNear(x, y, scale)) ) {
					int ux = getComponent(x, y, 0);
					int uy = getComponent(x, y, 1);
					int dscore = score(x, y, ux, uy);
					setComponent(x,y,2,dscore);
					// A score of exactly 65535 counts as unmatched here. New targets are drawn
					// inside the mask bounds until the score changes or 20 tries are spent, and
					// the last result is kept either way.
					for (int attempt = 0; getComponent(x, y, 2) == 65535 && attempt < 20; attempt++) {
						setComponent(x,y, 0, random.nextInt(mask.width));
						setComponent(x,y, 1, random.nextInt(mask.height));
						dscore = score(x, y, getComponent(x, y, 0), getComponent(x, y, 1));
						setComponent(x,y,2, dscore);
					}


				}
			}
		}
	}

	/**
	 * Measure similarity score between patches rooted at (x0, y0) and (x1, y1) for both source and target
	 * @return A patch similarity score
	 */
	public int score(int x0, int y0, int x1, int y1) {
		return MaskedImage.patchDistance(this.source, x0, y0, this.mask, x1, y1, this.scale);
	}

	/**
	 * Runs the given number of kernel iterations with RenderScript and reports the progress to the task.
	 */
	public void runIterations(int iterations, int fadeout_page, int totalPages, int currentPage,int totalIterations,HistoryFragment.InpaintTask task, Context app) {

		int xbound = source.width -1;
		int ybound = source.height -1;
		// Integer arithmetic. With totalPages 4, fadeout_page 2, currentPage 1 and totalIterations
		// 2, totalProgress is 50 and progressBase is 50 + 25*1/2 = 62.
		int totalProgress = (totalPages-fadeout_page)*100/totalPages;
		int progressBase = totalProgress + (100/totalPages)*currentPage/totalIterations;

		RenderScript rs = RenderScript.create(app);
		Allocation imaAllocation = Allocation.createFromBitmap(rs, source.getImage());
		// The mask's workMask fills a 16-bit two-dimensional allocation sized mask.width by
		// mask.height.
		Allocation mapAllocation = Allocation.createTyped(rs, new Type.Builder(rs,Element.I16(rs)).setX(mask.width).setY(mask.height).create());
		mapAllocation.copyFrom(mask.workMask);
		Allocation nnfAllocation = Allocation.createSized(rs,Element.I32(rs),mapping.length);
		nnfAllocation.copyFrom(mapping);

		PatchMatchKernel kernel = new PatchMatchKernel(rs);
		kernel.setImage(imaAllocation);
		kernel.setMask(mapAllocation);
		kernel.setMapping(nnfAllocation);
		kernel.setHeight(source.height);
		kernel.setWidth(source.width);
		kernel.setUseSelection(useSelection);
		kernel.setScale(this.scale);
		for (int i = 0; i < iterations; i++) {
			// The expression divides from left to right. With 4 pages, 2 iterations in total, 5
			// iterations here and i = 3, it gives 100/4/2 = 12, then 12*3/5 = 7, so 62 + 7 = 69.
			task.reportProgress(progressBase+(100/totalPages/totalIterations*i/iterations));
			kernel.run();
			// The kernel has to finish before the next progress report and run.
			rs.finish();
		}
		// The refined field is copied back before every RenderScript object is destroyed, so each
		// call builds a fresh context.
		nnfAllocation.copyTo(mapping);
		nnfAllocation.destroy();
		imaAllocation.destroy();
		mapAllocation.destroy();
		kernel.destroy();
		rs.destroy();
	}



	public void randomize() {
		int l = source.width*source.height*3;
		this.mapping = new int[l];

		for (int y=0; y<source.height; y++) {
			for (int x=0; x<source.width; x++) {
				setComponent(x,y,0, random.nextInt(mask.width));
				setComponent(x,y,1, random.nextInt(mask.height));
				setComponent(x,y,2, 65535);
			}	
		}
		propagate();
	}

	/**
	 * Points every masked pixel at itself moved by offset times zoomFactor, clamped to the source
	 * bounds, and gives it score 100. For width 100, x 95, offset.x 20 and zoom 0.5: offsetx is
	 * 10, 95 + 10 = 105, clamped to 99.
	 */
	public void shiftOffsets(Point offset,float zoomFactor) {
		int offsetx = (int) (offset.x*zoomFactor);
		int offsety = (int) (offset.y*zoomFactor);
		for (int y=0; y<source.height; y++) {
			for (int x=0; x<source.width; x++) {
				if (mask.isMasked(x,y)==true) {
					int xshift = x+offsetx;
					if (xshift>=source.width) {
						xshift=source.width-1;
					}
					if (xshift<0) { xshift=0;}
					int yshift = y+offsety;
					if (yshift>=source.height) {
						yshift=source.height-1;
					}
					if (yshift<0) { yshift=0;}
					setComponent(x,y,0, xshift);
					setComponent(x,y,1, yshift);
					setComponent(x,y,2,100);
				}
			}
		}
	}

	/**
	 * Seeds this field from a coarser one by integer scale ratios. With source width 200 and
	 * previous width 100, lx is 2, and pixel x 7 reads previous pixel 3 and doubles its target x.
	 */
	public void upsampleFrom(PatchMatch lastMapping) {
		int l = source.width*source.height*3;
		this.mapping = new int[l];

		int lx = source.width / lastMapping.source.width;
		int ly = source.height / lastMapping.source.height;
		

		for (int y=0; y<source.height; y++) {
			for (int x=0; x<source.width; x++) {

				int lxx = x/lx;
				int lyy = y/ly;
				// The clamp covers sizes that are not exact multiples. For width 201 against 100,
				// lx is 2, and x 200 gives 100, clamped to 99.
				lxx = Math.min(lxx,lastMapping.source.width-1);
				lyy = Math.min(lyy,lastMapping.source.height-1);
				int contentx = lastMapping.getComponent(lxx, lyy, 0)*lx;
				int contenty = lastMapping.getComponent(lxx, lyy, 1)*ly;
				setComponent(x,y,0, contentx);
				setComponent(x,y,1, contenty);
				// Pixels that propagate() skips under a selection keep this 65535 score.
				setComponent(x,y,2,65535);
			}
		}
		this.propagate();	
	}

	/**
	 * The array is indexed [x][y][c], so its axes are transposed from the row-major flat array.
	 */
	public int[][][] toArray3D() {
		int[][][] result;
		result  = new int[source.width][source.height][3];
		int ct = 0;
		for (int y=0; y<source.height; y++) {
			for (int x=0; x<source.width; x++) {
			for (int c=0;c<3;c++) {
				result[x][y][c] = mapping[ct];
				ct++;
			}
			}
		}
		return result;	
	}

	/**
	 * Returns the field array itself, so writes to it change this instance.
	 */
	public int[] getData() {
		return mapping;
	}


}
