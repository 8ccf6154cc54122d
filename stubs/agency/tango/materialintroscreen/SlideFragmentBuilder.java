/*
 * Small stand-in for the material-intro-screen library's slide builder (see MaterialIntroActivity).
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;

public class SlideFragmentBuilder {
    private final Bundle args = new Bundle();

    public SlideFragmentBuilder backgroundColor(int color) {
        args.putInt("background_color", color);
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int color) {
        args.putInt("buttons_color", color);
        return this;
    }

    public SlideFragmentBuilder image(int image) {
        args.putInt("image", image);
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        args.putString("title", title);
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        args.putString("description", description);
        return this;
    }

    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }
}
