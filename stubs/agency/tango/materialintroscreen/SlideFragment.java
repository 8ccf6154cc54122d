/*
 * Small stand-in for the material-intro-screen library's slide (see MaterialIntroActivity): a
 * slide shows the image, title and description in its arguments; a screen may extend it with its
 * own view and colours.
 */
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlideFragment extends Fragment {

    public int backgroundColor() {
        return getArguments().getInt("background_color");
    }

    public int buttonsColor() {
        return getArguments().getInt("buttons_color");
    }

    /**
     * Builds its views in code and ignores inflater and container, whereas the library's slide
     * inflates its own layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (args.getInt("image") != 0) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(args.getInt("image"));
            layout.addView(image);
        }
        for (String key : new String[] { "title", "description" }) {
            TextView text = new TextView(getActivity());
            text.setText(args.getString(key));
            text.setTextColor(Color.WHITE);
            text.setTextSize(key.equals("title") ? 28 : 16);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
        }
        return layout;
    }
}
