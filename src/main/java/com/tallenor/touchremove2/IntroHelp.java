/*
 * Shows a three-page introduction screen built on MaterialIntroActivity. onCreate registers each
 * page with addSlide, and the pages appear in the order they are added. The first two pages pair
 * an image with a short title and a description of the remove and clone tools. The last page has
 * no image and gives a contact line.
 */
package com.tallenor.touchremove2;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import android.os.Bundle;

public class IntroHelp extends MaterialIntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called first so the parent activity is set up before any slide is added; Android also
        // requires an overriding onCreate to call it.
        super.onCreate(savedInstanceState);

        // First intro panel
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorClone)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.intro_help1)
                .title("Remove")
                .description("Erase unwanted objects by masking them")
                .build());

        // Second intro panel
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.intro_help2)
                .title("Clone")
                .description("Duplicate objects using the Clone stamp")
                .build());

        // Third intro panel
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorInpaint)
                .buttonsColor(R.color.colorAccent)
                .title("Questions?")
                .description("Write an email to contact@app-support.example for any questions and comments\n\nWe're happy to hear from you!")
                .build());
    }
}
