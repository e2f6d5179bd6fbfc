/*
 * Builds a title and a 24-hour TimePicker for the page whose key was passed to create, and presets
 * the picker from any stored "HH:mm" answer. Each picker change writes the new time back into the
 * page data in TimePage's format and notifies the model. The host activity must implement
 * PageFragmentCallbacks, which supplies the page by its key.
 */
package com.torvoto.ViewHelper.CustomWizardPage.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;
import com.torvoto.ViewHelper.CustomWizardPage.model.TimePage;
import com.torvoto.ViewHelper.SimpleHHMMFormat;

/** Shows a TimePage as a 24-hour time picker; each change is stored in the page. */
public class TimePageFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks mCallbacks;

    /**
     * The key is kept in the arguments so the fragment can find its page again after the system
     * recreates it.
     */
    public static TimePageFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        TimePageFragment fragment = new TimePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement PageFragmentCallbacks.
        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mCallbacks is set in onAttach, which runs before onCreateView.
        final Page page = mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(page.getTitle());
        root.addView(title);

        TimePicker picker = new TimePicker(ctx);
        picker.setIs24HourView(true);
        String value = page.getData().getString(Page.SIMPLE_DATA_KEY);
        // With no stored time, nothing is written until the user changes the picker, so the page
        // stays incomplete until then.
        if (value != null) {
            // Parsing is left to SimpleHHMMFormat; the strings this page stores come from
            // TimePage.format.
            SimpleHHMMFormat time = new SimpleHHMMFormat(value);
            picker.setHour(time.getHour());
            picker.setMinute(time.getMinute());
        }
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Stored in the same zero-padded format that TimePage.setTime uses.
                // notifyDataChanged then lets listeners such as the review list refresh.
                page.getData().putString(Page.SIMPLE_DATA_KEY, TimePage.format(hourOfDay, minute));
                page.notifyDataChanged();
            }
        });
        root.addView(picker);
        return root;
    }
}
