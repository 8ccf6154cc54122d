/*
 * Small stand-in for the material-intro-screen library, which no registry here serves: only the
 * members the app's help screens use. It shows the added slides one at a time, each on its
 * background colour, with a button in the slide's buttons colour that goes on to the next slide
 * and closes the screen after the last.
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MaterialIntroActivity extends AppCompatActivity {
    private static final int CONTAINER = android.R.id.widget_frame;
    private final ArrayList<SlideFragment> slides = new ArrayList<SlideFragment>();
    private int position;
    private LinearLayout layout;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (position + 1 < slides.size()) {
                    show(position + 1);
                } else {
                    finish();
                }
            }
        });
        layout.addView(nextButton);
        setContentView(layout);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            show(0);
        }
    }

    private void show(int index) {
        if (index > 0) {
            slides.get(position).setUserVisibleHint(false);
        }
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, slide).commitNow();
        slide.setUserVisibleHint(true);
        showColours();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first slide's view, which may set its colours, is made only now.
        showColours();
    }

    private void showColours() {
        SlideFragment slide = slides.get(position);
        layout.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        nextButton.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
    }
}
