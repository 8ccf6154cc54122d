/*
 * Runs as a JUnit test. The editor is built from the Sample button's intent, and the main looper
 * is polled until the editor is ready. Then each decor view is drawn into a PNG.
 */
package com.tallenor.touchremove2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start in its host here (Robolectric): opens the launcher, presses "Sample", lets the
 * editor decode the bundled picture and writes what each screen shows to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(media.MediaStoreProvider.class, "media");
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        screenshot(launcher, "target/start-launcher.png");
        launcher.findViewById(R.id.sampleButton).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        PictureViewerActivity editor = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
        // Stops once the editor has its zoomController or is finishing; 500 rounds of 20 ms cap
        // the wait at about 10 seconds, after which the screenshot is taken anyway.
        for (int i = 0; i < 500 && editor.zoomController == null && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(editor, "target/start-editor.png");
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A view with zero width or height would make createBitmap throw, and the target folder
        // must exist for FileOutputStream to open the path.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
