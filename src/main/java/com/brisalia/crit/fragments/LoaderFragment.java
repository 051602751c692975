/*
 * Holds a loading overlay that starts hidden. show() and show(String) make it visible with its
 * progress bar, and hide() clears the text and hides it again. The mode set by setMode decides
 * which text show() writes and whether show(String) writes its text at all; updateText fills in a
 * synchronization progress message.
 */
package com.brisalia.crit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalia.crit.R;

/**
 * A loader's container as a fragment.
 * You must call :
 * - show/hide to show/hide the component
 */
public class LoaderFragment extends Fragment {

    /**
     * Mode values are compared with equals in both show methods; in MODE_TEXT_ONLY, show() leaves
     * the current text unchanged.
     */
    public static Integer MODE_SIMPLE = 0;
    public static Integer MODE_GETCAMPAIGNS = 1;
    public static Integer MODE_TEXT_ONLY = 2;

    private Integer mode = MODE_SIMPLE;

    static LoaderFragment newInstance() {
        LoaderFragment f = new LoaderFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setOnClickListener makes the view clickable even with a null listener, so touches on the
        // overlay are consumed instead of reaching the views behind it.
        View view = inflater.inflate(R.layout.fragment_loader, container, false);

        // hide loader
        view.findViewById(R.id.loader_root).setVisibility(View.GONE);

        // disable click events for this component
        view.setOnClickListener(null);

        return view;
    }

    public void setMode(Integer new_mode) {
        mode = new_mode;
    }

    public void hide() {
        // Unlike the other methods, this one tolerates being called before the view exists or
        // after it is gone.
        if ( this.getView() != null ) {
            ((TextView) this.getView().findViewById(R.id.loader_text)).setText("");
            this.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Needs the view to exist, since getView() is used without a check.
     */
    public void show() {
        this.getView().setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.loader_progressbar).setVisibility(View.VISIBLE);
        if (mode.equals(MODE_SIMPLE)) {
            ((TextView) this.getView().findViewById(R.id.loader_text)).setText("");
        }
        else if (mode.equals(MODE_GETCAMPAIGNS)) {
            ((TextView) this.getView().findViewById(R.id.loader_text)).setText(R.string.download_campaigns);
        }
    }

    /**
     * The text is written only in MODE_TEXT_ONLY, with its padding removed first; in other modes
     * only the overlay and progress bar appear.
     */
    public void show(String text) {
        this.getView().setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.loader_progressbar).setVisibility(View.VISIBLE);
        if (mode.equals(MODE_TEXT_ONLY)) {
            ((TextView) this.getView().findViewById(R.id.loader_text)).setPadding(0, 0, 0, 0);
            ((TextView) this.getView().findViewById(R.id.loader_text)).setText(text);
        }
    }

    /**
     * current and total are passed in that order as the two format arguments of
     * synchronization_campaigns, e.g. 3 and 10.
     */
    public void updateText(int current, int total) {
        ((TextView) this.getView().findViewById(R.id.loader_text)).setText(getString(R.string.synchronization_campaigns, current, total));
    }

}
