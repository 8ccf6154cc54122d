/*
 * Tests the editor's export button against the "media" provider registered before each test. With
 * storage permission granted, export stores a JPEG and opens a dialog whose buttons send it as
 * image/jpeg or view it. An insert that the provider refuses leads to an error toast and no new
 * dialog. Without permission the editor requests it with code 3; once a rationale is due, it shows
 * a snackbar whose action requests it again.
 */
package com.tallenor.touchremove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends EditorHelper {

    @Before
    public void registerMediaStore() {
        Robolectric.setupContentProvider(media.MediaStoreProvider.class, "media");
    }

    /**
     * Takes the latest dialog before clicking and waits until a different one appears, so a dialog
     * left from an earlier export (as at the second call below) cannot end the wait at once.
     */
    private Dialog export() throws InterruptedException {
        Dialog shown = ShadowDialog.getLatestDialog();
        editor.exportButton.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != shown);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exportStoresTheJpegAndSharesOrShowsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(picture(48, 32));
        Dialog dialog = export();
        // A drawable on the image view means the dialog shows the exported bitmap.
        assertNotNull(((ImageView) dialog.findViewById(R.id.bitmapImage)).getDrawable());
        dialog.findViewById(R.id.bitmapShare).performClick();
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stored = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the shared Uri goes through the provider's openFile, so decoding it checks that
        // the stored JPEG keeps the opened picture's 48x32 size.
        try (InputStream in = editor.getContentResolver().openInputStream(stored)) {
            Bitmap jpeg = BitmapFactory.decodeStream(in);
            assertEquals(48, jpeg.getWidth());
            assertEquals(32, jpeg.getHeight());
        }

        // A second export opens a new dialog; its gallery button must view a media content Uri,
        // not a file Uri.
        export().findViewById(R.id.bitmapGallery).performClick();
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("content://media/external/images/media/"));
    }

    /**
     * Returning null from insert is how a provider refuses a row; the test below registers this
     * class over the media authority.
     */
    public static class RefusingStore extends media.MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void exportThatTheStoreRefusesIsReported() throws Exception {
        Robolectric.setupContentProvider(RefusingStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(picture(48, 32));
        Dialog shown = ShadowDialog.getLatestDialog();
        editor.exportButton.performClick();
        // Idles once instead of calling idleUntil, because no new dialog is expected and that wait
        // would have nothing to end it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error saving image", ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void exportWithoutPermissionAsksForIt() throws Exception {
        open(picture(48, 32));
        editor.exportButton.performClick();
        // Kept so it can be compared by identity: a later request shows up as a different object.
        Object asked = shadowOf(editor).getLastRequestedPermission();
        assertEquals(3, shadowOf(editor).getLastRequestedPermission().requestCode);

        // With a rationale due, the second click must show the snackbar instead of asking again.
        shadowOf(editor.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        editor.exportButton.performClick();
        final android.view.View root = editor.getWindow().getDecorView();
        String rationale = "You need to allow the access to external storage to save the picture";
        idleUntil(() -> HelpTest.shows(root, rationale));
        assertTrue(HelpTest.shows(root, rationale));
        assertSame(asked, shadowOf(editor).getLastRequestedPermission());
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNotSame(asked, shadowOf(editor).getLastRequestedPermission());
        assertEquals(3, shadowOf(editor).getLastRequestedPermission().requestCode);
    }
}
