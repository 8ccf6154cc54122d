/*
 * Tests both help screens by walking their slides. At each step the expected title must be
 * visible, the page background must have the expected colour and the screen must still be open,
 * and then the next button is pressed. The press after the last slide must finish the screen.
 */
package com.tallenor.touchremove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Depth-first search for a TextView whose text equals text exactly. It returns true only if
     * one such view is shown, so a hidden match does not stop later siblings from being checked.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The view lookups follow MaterialIntroActivity's layout: the widget_frame container holds the
     * slide, and its parent carries the background colour and has the next button as child 1.
     */
    private static void walk(Class<? extends Activity> screen, String[] titles, int[] colours) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        View root = activity.findViewById(android.R.id.widget_frame);
        for (int i = 0; i < titles.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(titles[i], shows(root, titles[i]));
            int background = ((ColorDrawable) ((View) root.getParent()).getBackground()).getColor();
            // colours[i] is a resource id, so it is resolved before comparing it with the
            // drawable's ARGB value.
            assertEquals(activity.getResources().getColor(colours[i]), background);
            assertFalse(activity.isFinishing());
            Button next = (Button) ((ViewGroup) root.getParent()).getChildAt(1);
            next.performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introShowsItsThreeSlidesInOrder() {
        walk(IntroHelp.class, new String[] { "Remove", "Clone", "Questions?" },
                new int[] { R.color.colorClone, R.color.colorPrimary, R.color.colorInpaint });
    }

    @Test
    public void tutorialShowsItsFourSlidesInOrder() {
        walk(com.tallenor.touchremove2.tutorial.IntroHelp.class, new String[] { "Erase", "Patch fill", "Clone", "Questions?" },
                new int[] { R.color.colorTut1, R.color.colorTut2, R.color.colorTut3, R.color.colorTut4 });
    }
}
