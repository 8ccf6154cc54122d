/*
 * Shows one tutorial page. When its view is created it reads the argument Bundle, fills the title,
 * subtitle, logo and HTML explanation, and starts a looping video from a raw resource. The video
 * rewinds to the start whenever the page becomes visible again.
 */
package com.tallenor.touchremove2.tutorial;

import agency.tango.materialintroscreen.SlideFragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tallenor.touchremove2.R;

public class TutorialSlide extends SlideFragment {
    /**
     * Holds a colour resource id. This default applies only until readArguments() replaces it.
     */
    int backgroundColor = R.color.colorInpaint;
    /**
     * Only explanation gets a default. readArguments() overwrites every field from the arguments: a missing
     * int key gives 0 and a missing string key gives null.
     */
    String title, subtitle,explanation = "<p></p>";
    int logoResId, videoResId;
    VideoView videoView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs setArguments to have been called, because readArguments() dereferences
        // getArguments() directly.
        readArguments();
        View view = inflater.inflate(R.layout.tutorial_tools_layout, container, false);
        TextView titleTextView = view.findViewById(R.id.tutSlideTitle);
        titleTextView.setText(title);

        TextView subtitleTextView = view.findViewById(R.id.tutSlideSubtitle);
        subtitleTextView.setText(subtitle);
        ImageView logo = view.findViewById(R.id.imageLogo);
        logo.setImageResource(logoResId);
        TextView explanationTextView = view.findViewById(R.id.explanationText);
        explanationTextView.setText(Html.fromHtml(explanation));

        videoView = view.findViewById(R.id.videoView);
        Uri uri = Uri.parse("android.resource://" +getActivity().getPackageName()+"/"+videoResId);
        videoView.setVideoURI(uri);
        // Looping is set in onPrepared because the MediaPlayer is only handed over once the video
        // is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.start();
        return view;
    }

    @Override
    public int backgroundColor() {
        return backgroundColor;
    }

    @Override
    public int buttonsColor() {
        return R.color.colorAccent;
    }

    public void readArguments() {
        Bundle args = getArguments();
        backgroundColor = args.getInt("background_color");
        title = args.getString("title");
        subtitle = args.getString("subtitle");
        logoResId = args.getInt("logo");
        videoResId = args.getInt("video");
        explanation = args.getString("explanation");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // videoView stays null until the first onCreateView, so a visibility change before that is
        // ignored. Otherwise the clip restarts from the beginning.
        if (isVisibleToUser && videoView!=null) {
            videoView.seekTo(0);
        }
    }

}
