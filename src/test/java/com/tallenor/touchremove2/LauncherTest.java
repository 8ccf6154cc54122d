/*
 * Tests StartActivity's buttons and the editor they open. Sample loads the bundled picture, and
 * the tool buttons swap their top icons between plain and active variants. Open picks an image and
 * forwards its Uri as openUri, Continue sets loadPrevious and Help opens the tutorial. A picked
 * file that cannot be decoded closes the editor with a toast.
 */
package com.tallenor.touchremove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends EditorHelper {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set up launcher.
     */
    private final Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();

    private Intent press(int button) {
        launcher.findViewById(button).performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private Bitmap topIcon(Button button) {
        // Compound drawables come as left, top, right, bottom, so index 1 is the top icon.
        return ((BitmapDrawable) button.getCompoundDrawables()[1]).getBitmap();
    }

    private Bitmap icon(int id) {
        Drawable drawable = launcher.getResources().getDrawable(id);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void sampleOpensTheBundledPictureAndToolButtonsSwitchIcons() throws Exception {
        open(press(R.id.sampleButton));
        Bitmap sample = ((BitmapDrawable) launcher.getResources().getDrawable(2131165338)).getBitmap();
        assertEquals(sample.getWidth(), current().getWidth());
        assertEquals(sample.getHeight(), current().getHeight());
        assertTrue(topIcon(editor.zoomStateButton).sameAs(icon(R.drawable.ic_button_tool_zoom_a)));

        editor.inpaintStateButton.performClick();
        assertTrue(topIcon(editor.inpaintStateButton).sameAs(icon(R.drawable.ic_button_tool_erase_a)));
        assertTrue(topIcon(editor.zoomStateButton).sameAs(icon(R.drawable.ic_button_tool_zoom)));
        // Guards the icon checks: if both erase icons were the same image, the swaps above could
        // not be told apart.
        assertFalse(icon(R.drawable.ic_button_tool_erase).sameAs(icon(R.drawable.ic_button_tool_erase_a)));
        assertEquals("Outline the object to remove", ((TextView) editor.findViewById(R.id.helpText)).getText().toString());

        editor.cloneStateButton.performClick();
        assertTrue(topIcon(editor.cloneStateButton).sameAs(icon(R.drawable.ic_button_tool_clone_a)));
        // Choosing clone must also turn erase back to its plain icon.
        assertTrue(topIcon(editor.inpaintStateButton).sameAs(icon(R.drawable.ic_button_tool_erase)));
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        Intent pick = press(R.id.openButton);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = picture(40, 30);
        // Delivers the picked Uri as the picker's result; the launcher then starts the editor with
        // the Uri as a string extra.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent edit = shadowOf(launcher).getNextStartedActivity();
        assertEquals(picked.toString(), edit.getStringExtra("openUri"));
        open(edit);
        assertEquals(40, current().getWidth());

        // The false default makes a missing extra fail the check.
        assertTrue(press(R.id.continueButton).getBooleanExtra("loadPrevious", false));
        // This is the tutorial package's IntroHelp, not the one in the app package.
        assertEquals(com.tallenor.touchremove2.tutorial.IntroHelp.class.getName(),
                press(R.id.helpButton).getComponent().getClassName());
    }

    @Test
    public void aPickedPictureThatFailsToDecodeClosesTheEditor() throws Exception {
        File broken = File.createTempFile("broken", ".jpg", launcher.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Text bytes are not an image, so decoding the picked file fails.
            out.write("not a picture".getBytes());
        }
        Intent pick = press(R.id.openButton);
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        open(shadowOf(launcher).getNextStartedActivity());
        assertTrue(editor.isFinishing());
        assertEquals("Error loading selected image", ShadowToast.getTextOfLatestToast());
    }
}
