/*
 * A wizard page whose answer is a time of day, kept as a zero-padded "HH:mm" string under
 * SIMPLE_DATA_KEY in the page data. TimePageFragment edits that string, and the review and
 * completion checks read it back.
 */
package com.torvoto.ViewHelper.CustomWizardPage.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.torvoto.ViewHelper.CustomWizardPage.ui.TimePageFragment;

import java.util.ArrayList;
import java.util.Locale;

/** A wizard page answered with a time of day, stored as "hh:mm" under "_". */
public class TimePage extends Page {

    public TimePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /** Presets the answer. */
    public TimePage setTime(int hourOfDay, int minute) {
        // Writes straight into mData without calling notifyDataChanged, which fits presetting a
        // page before it is shown.
        mData.putString(SIMPLE_DATA_KEY, format(hourOfDay, minute));
        return this;
    }

    public static String format(int hourOfDay, int minute) {
        // Locale.US keeps ASCII digits whatever the device locale is; for example, 7 and 5 give
        // "07:05". The values are not range-checked.
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    @Override
    public Fragment createFragment() {
        return TimePageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // The page is complete once any non-empty time string is stored. A page that was never
        // preset stays incomplete until the picker changes.
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }
}
