/*
 * Draws a top bar with a title and optional refresh, back and settings buttons. Which buttons
 * appear comes from XML attributes read in onInflate, or from newInstance arguments read in
 * onCreate, which fall back to the values already held. The refresh button shows the activity's
 * LoaderFragment, asks Core to update campaigns, hides the loader on success or failure and
 * notifies an optional OnRefreshListener. The refresh icon turns red when the last synchronization
 * is more than 24 hours old; this is checked when the view is built and after each successful
 * update.
 */
package com.brisalia.crit.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.SettingsActivity;
import com.brisalia.crit.interfaces.IApiCallback;
import com.brisalia.crit.managers.ConfigManager;

import java.util.Date;

/**
 * A simple fragment used to navigate in the App
 * This fragment can be included by itself ( ex: in xml )
 */
public class TopMenuFragment extends Fragment {

    /**
     * Looked up from the activity through the id fragment_loader on each refresh click.
     */
    private LoaderFragment loader;
    private TopMenuFragment.OnRefreshListener refreshListener;

    private CharSequence title = null;
    /**
     * The flags start null and must be set by onInflate or by arguments before onCreateView
     * unboxes them.
     */
    private Boolean refreshActivated = null;
    private Boolean backActivated = null;
    private Boolean settingsActivated = null;

    /**
     * Host callbacks: onRefreshStart when the refresh button is pressed, and onRefresh when the
     * campaign update reports success or failure.
     */
    public interface OnRefreshListener {
        void onRefreshStart();
        void onRefresh();
    }

    /**
     * Arguments are read back in onCreate; putBoolean unboxes each Boolean, so none may be null.
     */
    static TopMenuFragment newInstance(CharSequence title, Boolean refreshActivated, Boolean backActivated, Boolean settingsActivated) {
        TopMenuFragment f = new TopMenuFragment();
        Bundle b = new Bundle();
        b.putCharSequence("title", title);
        b.putBoolean("refreshActivated", refreshActivated);
        b.putBoolean("backActivated", backActivated);
        b.putBoolean("settingsActivated", settingsActivated);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getCharSequence("title", title);
            // A key missing from the arguments keeps the value already held, with null becoming
            // false.
            refreshActivated = args.getBoolean("refreshActivated", refreshActivated != null && refreshActivated);
            backActivated = args.getBoolean("backActivated", backActivated != null && backActivated);
            settingsActivated = args.getBoolean("settingsActivated", settingsActivated != null && settingsActivated);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {

        super.onInflate(context, attrs, savedInstanceState);

        // Reads the attributes of the XML fragment tag; a missing boolean attribute gives false
        // and a missing title gives null.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopMenuFragment);
        title = typedArray.getText(R.styleable.TopMenuFragment_title);
        refreshActivated = typedArray.getBoolean(R.styleable.TopMenuFragment_refreshActivated, false);
        backActivated = typedArray.getBoolean(R.styleable.TopMenuFragment_backActivated, false);
        settingsActivated = typedArray.getBoolean(R.styleable.TopMenuFragment_settingsActivated, false);
        typedArray.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_menu, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.fragment_top_menu_title);
        ImageView refreshView = (ImageView) view.findViewById(R.id.fragment_top_menu_btn_refresh);
        ImageView backView = (ImageView) view.findViewById(R.id.fragment_top_menu_btn_back);
        ImageView settingsView = (ImageView) view.findViewById(R.id.fragment_top_menu_btn_settings);

        // set the layout
        titleView.setText(title);
        refreshView.setVisibility(refreshActivated ? View.VISIBLE : View.GONE);
        backView.setVisibility(backActivated ? View.VISIBLE : View.GONE);
        settingsView.setVisibility(settingsActivated ? View.VISIBLE : View.GONE);

        // bind handlers
        Core.getInstance(getActivity());
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is found at click time, so the activity must hold a LoaderFragment
                // under fragment_loader when the button is pressed.
                loader = (LoaderFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_loader);
                loader.show();
                if (refreshListener != null) {
                    refreshListener.onRefreshStart();
                }
                Core.getInstance(getActivity()).updateCampaigns(new IApiCallback() {
                    @Override
                    public void onSuccess() {
                        loader.hide();
                        // Passes null because the fragment's view exists by now; only success
                        // updates the icon colour.
                        refreshLastSynchro(null);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }

                    }

                    @Override
                    public void onFail(int errorCode, String message) {
                        // On failure the message goes to an alert and the listener still gets
                        // onRefresh, so onRefreshStart is followed by onRefresh whichever callback
                        // Core calls.
                        loader.hide();
                        Core.getInstance(null).alert(
                                getActivity(),
                                getResources().getString(R.string.error_title),
                                message);

                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                }, getActivity());

            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(i);
            }
        });

        // Passes the new view because getView() returns null until onCreateView has returned.
        refreshLastSynchro(view);

        return view;
    }

    /**
     * Changes only the displayed text, not the title field, so a rebuilt view shows the original
     * title again.
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) this.getView().findViewById(R.id.fragment_top_menu_title);
        titleView.setText(title);
    }

    /**
     * Stores the flag as well as setting the icon's visibility, so a view built later matches;
     * like setTitle, it needs the view to exist.
     */
    public void setRefresh(Boolean value) {
        refreshActivated = value;
        ImageView refreshView = (ImageView) this.getView().findViewById(R.id.fragment_top_menu_btn_refresh);
        refreshView.setVisibility(refreshActivated ? View.VISIBLE : View.GONE);
    }

    public void setBack(Boolean value) {
        backActivated = value;
        ImageView backView = (ImageView) this.getView().findViewById(R.id.fragment_top_menu_btn_back);
        backView.setVisibility(backActivated ? View.VISIBLE : View.GONE);
    }

    public void setSettings(Boolean value) {
        settingsActivated = value;
        ImageView settingsView = (ImageView) this.getView().findViewById(R.id.fragment_top_menu_btn_settings);
        settingsView.setVisibility(settingsActivated ? View.VISIBLE : View.GONE);
    }

    /**
     * Compares the stored last_synchro, in seconds, with now minus 86400. With now at 1,000,000 s
     * the threshold is 913,600, so a sync at 900,000, or the default -1 when none is stored, tints
     * the icon red, while 950,000 restores the plain icon. v is used when given, otherwise the
     * fragment's current view.
     */
    public void refreshLastSynchro(View v) {

        // Skipped when the fragment is not attached, since getContext and getResources need it to
        // be.
        if ( isAdded() ) {
            long last_synchro = ConfigManager.getConfigLong("last_synchro", -1);
            long cur_date = (new Date().getTime()) / 1000;
            View view = (v == null) ? this.getView() : v;
            ImageView refreshView = (ImageView) view.findViewById(R.id.fragment_top_menu_btn_refresh);
            if (last_synchro < cur_date - (24 * 3600)) {
                Core.colorizePictoInImageView(
                        ContextCompat.getColor(getContext(), R.color.default_red),
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_refresh),
                        refreshView);
            } else {
                refreshView.setImageResource(R.drawable.ic_action_refresh);
            }

        }
    }

    /**
     * Only one listener is held; a new call replaces it and null removes it.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }


}
