/*
 * Runs a step-by-step schedule wizard for the device passed in the "Device" extra and hands the
 * entered schedule back to the caller. The wizard model, picked by device type, supplies the page
 * sequence. onPageTreeChanged and onPageDataChanged recompute a cut-off at the first required page
 * that is not completed, and the pager adapter exposes pages only up to that point, plus a review
 * page once every required page is done. The step strip, the swipe listener and the Next/Prev
 * buttons all move the pager, and updateBottomBar keeps the buttons matched to the current
 * position. Finishing saves the model, flattens it into time, days and option strings, and sets
 * that bundle as the activity result.
 */
package com.valsaRia.Schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CONFIG;
import com.valsaRia.Device.Blind.BlindScheduleWizardModel;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.Thermostat.ThermostatScheduleModel;
import com.valsaRia.R;
import com.torvoto.ViewHelper.CustomWizardPage.ui.CustomReviewFragment;
import com.torvoto.ViewHelper.CustomWizardPage.ui.CustomStepPagerStrip;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.List;

public class ScheduleWizardActivity extends FragmentActivity implements PageFragmentCallbacks,
        CustomReviewFragment.Callbacks, ModelCallbacks {
    private final String TAG = getClass().getSimpleName();
    /**
     * Used as bundle keys when reading the saved model, so they must equal the titles of the time
     * and days pages in the wizard models.
     */
    public static final String model_time_title = "Set Time";
    public static final String model_schd_days_title = "Scheduled Days";

    Context mContext = ScheduleWizardActivity.this;
    TextView tvScheduleTitle;
    private TextView wizardContent;


    private Device selected_device;

    private ViewPager mPager;
    private MyPagerAdapter mPagerAdapter;

    private boolean mEditingAfterReview;

    /**
     * Replaced in onCreate for the three known device types; any other type keeps this thermostat
     * model.
     */
    private AbstractWizardModel mWizardModel = new ThermostatScheduleModel(this);    // default.

    /**
     * Set just before a programmatic page change so the next onPageSelected skips resetting the
     * review-editing state.
     */
    private boolean mConsumePageSelectedEvent;

    private Button mNextButton;
    private Button mPrevButton;

    /**
     * Stays null until onPageTreeChanged first runs; the adapter's getCount returns 0 while it is
     * null.
     */
    private List<Page> mCurrentPageSequence;
    private CustomStepPagerStrip mStepPagerStrip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_schedule_wizard);

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
        tvScheduleTitle = findViewById(R.id.schedule_title);
        tvScheduleTitle.setTypeface(tf);

        selected_device = (Device) getIntent().getSerializableExtra("Device");
        switch (selected_device.getType()) {
            case "Thermostat":
                mWizardModel = new ThermostatScheduleModel(this);
                break;
            case "Blind":
                mWizardModel = new BlindScheduleWizardModel(this);
                break;
            case "Blind MultiChannel":
                mWizardModel = new BlindScheduleWizardModel(this);
                break;
        }


        // Restoring happens before registerListener, so loading saved page data does not trigger
        // the callbacks below while the pager is not yet set up.
        if (savedInstanceState != null)
            mWizardModel.load(savedInstanceState.getBundle("model"));

        mWizardModel.registerListener(this);

        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (CustomStepPagerStrip) findViewById(R.id.strip);
        mStepPagerStrip.setOnPageSelectedListener(new CustomStepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps a tap on the strip to the last reachable page, so steps past the cut-off
                // cannot be opened; for example a tap on step 4 with a count of 3 goes to position
                // 2.
                position = Math.min(mPagerAdapter.getCount() - 1, position);
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position);
                }
            }
        });

        mNextButton = findViewById(R.id.next_button);
        mPrevButton = findViewById(R.id.prev_button);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The strip follows every page change, including the consumed ones.
                mStepPagerStrip.setCurrentPage(position);

                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false;
                    return;
                }

                // Any page change the user makes through swiping or the buttons ends
                // review-editing mode, so Next goes back to stepping forward.
                mEditingAfterReview = false;
                updateBottomBar();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The review page (after the last page of the sequence) finishes. After editing
                // from review, Next jumps to the last reachable page; otherwise it steps forward.
                if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
                    finishWithResult();
                } else if (mEditingAfterReview) {
                    mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        // Builds the first page sequence and cut-off; without it the adapter count would stay 0
        // and mCurrentPageSequence would be null for the button handlers.
        onPageTreeChanged();
        updateBottomBar();
    }


    @Override
    public void onPageTreeChanged() {
        // Called by the model whenever branching changes which pages are in the sequence, so the
        // cut-off and the strip's page count are rebuilt from the new list.
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size());
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        // Position equal to the sequence size is the review page, the one extra page the adapter
        // adds after the last step.
        if (position == mCurrentPageSequence.size()) {
            mNextButton.setText(R.string.finish);
            mNextButton.setBackgroundResource(R.drawable.finish_background);
        } else {
            mNextButton.setText(mEditingAfterReview
                    ? R.string.review
                    : R.string.next);
            mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            // The cut-off page is the last reachable page before review, so Next is disabled there
            // until that required page is completed and the cut-off moves on.
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }

        // Prev is hidden on the first page, since position - 1 would be -1.
        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", mWizardModel.save());
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String key) {
        // Scans from the end, so if several pages shared a key the last one would be chosen; with
        // no match nothing changes.
        for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (mCurrentPageSequence.get(i).getKey().equals(key)) {
                // The consume flag stops onPageSelected from clearing mEditingAfterReview, which
                // is why updateBottomBar is called directly here to show the Review label.
                mConsumePageSelectedEvent = true;
                mEditingAfterReview = true;
                mPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Only required pages can move the cut-off, so changes to optional pages skip the
        // recalculation.
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                mPagerAdapter.notifyDataSetChanged();
                updateBottomBar();
            }
        }
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = mCurrentPageSequence.size();
        // With pages [required done, required open, optional], the loop stops at index 1 and the
        // cut-off becomes 1; with none open it stays at the sequence size.
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        // Returns true only when the cut-off moved, letting callers skip a needless adapter
        // refresh.
        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    private void finishWithResult() {
        Bundle result = mWizardModel.save();
        // A null bundle here means one of the expected pages had no saved data.
        result = convertWizardDataToScheduleData(result);
        if (result != null) {
            Log.e(TAG, "finishWithResult: " + result);
            Intent returnIntent = new Intent();
            returnIntent.putExtras(result);
            // CODE_RESULT_OK is the code SchedulesActivity.onActivityResult checks for. If
            // conversion returned null, no result is set and the activity still finishes.
            setResult(CONFIG.INTENT_TYPES.CODE_RESULT_OK, returnIntent);
        } else {
            Log.e(TAG, "finishWithResult: something goes wrong with the bundle.");
        }
        finish();
    }

    /**
     * Reads each page's saved bundle by page title and takes its value under the "_" key,
     * producing "time", "days", "option" and, for a thermostat that is not OFF, "option2". A
     * device type matching neither case gets an empty bundle rather than null.
     */
    private Bundle convertWizardDataToScheduleData(Bundle wizardData) {
        Bundle bundle = new Bundle();
        switch (selected_device.getType()) {
            case "Thermostat":
                Bundle timeBundle = wizardData.getBundle(model_time_title);
                Bundle daysBundle = wizardData.getBundle(model_schd_days_title);
                Bundle optionBundle = wizardData.getBundle("Thermostat Mode");

                if (timeBundle == null || daysBundle == null || optionBundle == null) {
                    Log.e(TAG, "convertWizardDataToScheduleData: wizard data not complete. " + wizardData.toString());
                    return null;
                }

                //time hh:mm
                bundle.putString("time", timeBundle.getString("_"));

                //days arrayList<String>
                bundle.putStringArrayList("days", daysBundle.getStringArrayList("_"));

                //operation
                bundle.putString("option", optionBundle.getString("_"));

                //temperature
                if (!optionBundle.getString("_").equals("OFF")) {
                    // The temperature page key is built from the chosen mode: a mode value of "X"
                    // is read from the page titled "X:Set Temperature".
                    Bundle temperature = wizardData.getBundle(optionBundle.getString("_") + ":Set Temperature");
                    bundle.putString("option2", temperature.getString("_"));
                }

                break;
            case "Blind":
            case "Blind MultiChannel":
                timeBundle = wizardData.getBundle(model_time_title);
                daysBundle = wizardData.getBundle(model_schd_days_title);
                optionBundle = wizardData.getBundle("Blind Option");

                if (timeBundle == null || daysBundle == null || optionBundle == null) {
                    Log.e(TAG, "convertWizardDataToScheduleData: wizard data not complete. " + wizardData.toString());
                    return null;
                }

                //time hh:mm
                bundle.putString("time", timeBundle.getString("_"));

                //days arrayList<String>
                bundle.putStringArrayList("days", daysBundle.getStringArrayList("_"));

                //operation
                bundle.putString("option", optionBundle.getString("_"));
                break;
        }

        return bundle;
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Starts at 0, so before the first recalculation only the first page is reachable.
         */
        private int mCutOffPage;
        /**
         * Tracked so getItemPosition can keep the visible fragment while the rest are rebuilt.
         */
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // getCount allows at most size + 1 items, so the only position reaching this branch is
            // the review page at index size.
            if (i >= mCurrentPageSequence.size()) {
                return new CustomReviewFragment();
            }

            return mCurrentPageSequence.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            if (object == mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                return POSITION_UNCHANGED;
            }

            // Every other fragment is reported as gone, so notifyDataSetChanged recreates them
            // from the current page sequence after a branch change.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (mCurrentPageSequence == null) {
                return 0;
            }
            // Shows pages up to and including the cut-off page, so the first unfinished required
            // page is reachable but nothing past it. With 5 pages and cut-off 2 the count is 3;
            // with every required page done the cut-off is 5 and the count is 6, the review page.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size() + 1);
        }

        public void setCutOffPage(int cutOffPage) {
            // A negative cut-off is stored as Integer.MAX_VALUE instead of being kept as is.
            if (cutOffPage < 0) {
                cutOffPage = Integer.MAX_VALUE;
            }
            mCutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return mCutOffPage;
        }
    }
}
