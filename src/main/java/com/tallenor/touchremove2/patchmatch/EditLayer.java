/*
 * Keeps an editable drawing layer the same size as a source bitmap, with a Canvas that draws into
 * that layer. reset() swaps in a fresh blank buffer and canvas, so references taken earlier keep
 * pointing at the old ones.
 */
package com.tallenor.touchremove2.patchmatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class EditLayer {
	public Bitmap buffer = null;
	public Canvas canvas = null;
	public Point anchor;
	public Bitmap source;
	public boolean modified = false;
	
	public EditLayer(Bitmap original) {
		source = original;
		// A new ARGB_8888 bitmap starts with all pixels zero, so the layer begins fully
		// transparent.
		buffer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		Paint paint = new Paint();
		paint.setAlpha(0);
		canvas.drawBitmap(buffer, 0, 0, paint);
	}
	public void reset() {
		buffer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		Paint paint = new Paint();
		paint.setAlpha(0);
		canvas.drawBitmap(buffer, 0, 0, paint);
	}
}
