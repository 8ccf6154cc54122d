/*
 * Three of the buttons start the editor, PictureViewerActivity, each with a different extra:
 * "openUri" with a picked picture's URI string, "loadPrevious" set to true, or an empty bundle.
 * The help button opens another screen. Picking goes through the system content chooser, and the
 * editor is started from onActivityResult once the chooser returns.
 */
package com.tallenor.touchremove2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher: opens the editor on a picked picture, on the last edited picture or on the bundled
 * sample, or opens the help.
 */
public class StartActivity extends AppCompatActivity {
    /**
     * The request code onActivityResult checks to tell the picture pick apart from other results.
     */
    static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        findViewById(R.id.openButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(editor().putExtra("loadPrevious", true));
            }
        });
        findViewById(R.id.sampleButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The editor needs extras; empty ones open the bundled sample picture.
                startActivity(editor().putExtras(new Bundle()));
            }
        });
        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, com.tallenor.touchremove2.tutorial.IntroHelp.class));
            }
        });
    }

    private Intent editor() {
        return new Intent(this, PictureViewerActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request, starts nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            startActivity(editor().putExtra("openUri", data.getData().toString()));
        }
    }
}
