/*
 * Builds the tool tutorial. Three TutorialSlide pages get their text, colour, logo and video
 * through argument Bundles, and a closing contact slide comes from the library's
 * SlideFragmentBuilder.
 */
package com.tallenor.touchremove2.tutorial;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.os.Bundle;

import com.tallenor.touchremove2.R;

public class IntroHelp extends MaterialIntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate has to run before slides are added.
        super.onCreate(savedInstanceState);
        TutorialSlide mFragment1 = new TutorialSlide();
        // Each slide gets its own Bundle, and TutorialSlide reads it only when its view is
        // created.
        Bundle args1 = new Bundle();

        // These keys must match the ones TutorialSlide.readArguments() reads. background_color is a
        // color resource id, and TutorialSlide.backgroundColor() returns it.
        args1.putInt("background_color", R.color.colorTut1);
        args1.putString("title", "Erase");
        args1.putString("subtitle", "Automatically erase unwanted objects");
        args1.putInt("logo", R.drawable.ic_button_tool_erase_a);
        // A raw resource id, from which TutorialSlide builds an android.resource URI for the
        // looping video.
        args1.putInt("video",R.raw.help_erase);
        // The text is passed through Html.fromHtml, so it must use tags that method handles.
        args1.putString("explanation","<p>Use the <i>Erase tool</i> to remove distracting objects, " +
                "such as tourists, trees, powerlines etc. TouchRemove uses a state-of-the-art algorithm to fill the marked area with a matching pattern.</p>" +
                "<ul>" +
                "<li>Mark the object by drawing a line around it.</li>" +
                "<li>Confirm by clicking on the checkmark</li>" +
                "<li>TouchRemove removes the object automatically</li>" +
                "</ul>" +
                "<p><b>Hint:</b> Erase is best used for small objects on homogenous backgrounds. For more difficult tasks, consider using <i>Patch fill</i> or <i>Clone</i>.</p>");
        // Arguments are attached before addSlide so that they are in place when the page view is
        // built.
        mFragment1.setArguments(args1);
        // Slides appear in the order they are added.
        addSlide(mFragment1);

        TutorialSlide mFragment2 = new TutorialSlide();
        Bundle args2 = new Bundle();

        args2.putInt("background_color", R.color.colorTut2);
        args2.putString("title", "Patch fill");
        args2.putString("subtitle", "Patch fill objects to remove");
        args2.putInt("logo", R.drawable.ic_button_tool_patch_a);
        args2.putInt("video", R.raw.help_patch);
        args2.putString("explanation","<p>Use <i>Patch fill</i> to remove more complex objects. " +
                "By specifying the area which to use to fill the patch, TouchRemove seamlessly blends with the surrounding content.</p>" +
                "<ul>" +
                "<li>Mark the object by drawing a line around it</li>" +
                "<li>Drag the green patch to the area with which to fill the patch</li>" +
                "<li>Confirm by clicking on the checkmark</li>" +
                "<li>TouchRemove uses the chosen area to fill the patch</li>" +
                "</ul>");
        mFragment2.setArguments(args2);
        addSlide(mFragment2);

        TutorialSlide mFragment3 = new TutorialSlide();
        Bundle args3 = new Bundle();

        args3.putInt("background_color", R.color.colorTut3);
        args3.putString("title", "Clone");
        args3.putString("subtitle", "Duplicate objects using the clone stamp");
        args3.putInt("logo", R.drawable.ic_button_tool_clone_a);
        args3.putInt("video",R.raw.help_clone);
        args3.putString("explanation","<p>Use <i>Clone</i> to manually clone areas in order to remove, duplicate and repair. " +
                "The tool paints one part of the image (the source) to another part of the image (the target).</p>" +
                "<ul>" +
                "<li>Drag the cross hair to the source area</li>" +
                "<li>Paint by dragging on the target area</li>" +
                "</ul>" );
        mFragment3.setArguments(args3);
        addSlide(mFragment3);

        // The builder slide has no video or logo. Its buttons colour matches
        // TutorialSlide.buttonsColor().
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorTut4)
                .buttonsColor(R.color.colorAccent)
                .title("Questions?")
                .description("Write an email to info@app.example for any questions and comments\n\nWe're happy to hear from you!")
                .build());
    }
}
