package com.torvoto.ViewHelper.CustomWizardPage.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.torvoto.ViewHelper.CustomWizardPage.ui.WeekDaysChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A wizard page answered with weekdays, stored as an ArrayList of day names under "_". "Everyday"
 * and "Weekend" are shortcuts: picking one also picks the days it stands for.
 */
public class CustomWeekDaysChoicePage extends Page {
    public static final List<String> WEEK_DAYS = Arrays.asList("Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday");
    public static final String EVERYDAY = "Everyday";
    public static final String WEEKEND = "Weekend";

    protected ArrayList<String> mChoices = new ArrayList<>();

    public CustomWeekDaysChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /** Offers the seven weekdays and the two shortcuts. */
    public CustomWeekDaysChoicePage setChoices() {
        // Clearing first means repeated calls do not duplicate entries. The order gives weekdays
        // positions 0 to 6, Everyday 7 and Weekend 8.
        mChoices.clear();
        mChoices.addAll(WEEK_DAYS);
        mChoices.add(EVERYDAY);
        mChoices.add(WEEKEND);
        return this;
    }

    /**
     * The live list, not a copy; the fragment uses it directly as adapter data.
     */
    public List<String> getChoices() {
        return mChoices;
    }

    /** The days a choice stands for. */
    public static List<String> daysOf(String choice) {
        if (EVERYDAY.equals(choice)) {
            return WEEK_DAYS;
        }
        if (WEEKEND.equals(choice)) {
            return Arrays.asList("Saturday", "Sunday");
        }
        // Any other choice stands only for itself, e.g. "Monday" gives [Monday].
        return Arrays.asList(choice);
    }

    @Override
    public Fragment createFragment() {
        return WeekDaysChoiceFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        ArrayList<String> days = mData.getStringArrayList(SIMPLE_DATA_KEY);
        // Nothing stored yet gives an empty review value.
        dest.add(new ReviewItem(getTitle(), days == null ? "" : TextUtils.join(", ", days), getKey()));
    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> days = mData.getStringArrayList(SIMPLE_DATA_KEY);
        // An empty list counts as unanswered.
        return days != null && !days.isEmpty();
    }
}
