/*
 * Builds the wizard's review list from the current page sequence: each page adds its own
 * ReviewItems, and each item becomes one "title: value" line. The host activity must implement
 * Callbacks. onAttach takes the model from it and registers this fragment as a model listener, so
 * any page or tree change rebuilds the lines; onDetach unregisters it. mReviewItems and mLines
 * stay index-aligned, which lets a tap at a list position find the page key of its item.
 */
package com.torvoto.ViewHelper.CustomWizardPage.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

/**
 * The wizard's last page: every answer, one line per page. A tap on a line goes back to that
 * page for editing.
 */
public class CustomReviewFragment extends Fragment implements ModelCallbacks {

    /**
     * Implemented by the host activity; onAttach casts its context to this type and throws
     * ClassCastException if it does not match.
     */
    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    private final ArrayList<ReviewItem> mReviewItems = new ArrayList<>();
    /**
     * The adapter's backing list, kept in the same order as mReviewItems.
     */
    private final ArrayList<String> mLines = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    public CustomReviewFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
        mWizardModel = mCallbacks.onGetModel();
        // Registered in onAttach rather than onCreateView, so changes arrive even while there is
        // no view yet. The adapter null check in onPageTreeChanged covers that window.
        mWizardModel.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWizardModel.unregisterListener(this);
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(com.valsaRia.R.string.review);
        root.addView(title);
        ListView listView = new ListView(ctx);
        listView.setId(android.R.id.list);
        // The adapter wraps mLines itself, so rebuilding that list in place and calling
        // notifyDataSetChanged is enough to refresh the display.
        mAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, android.R.id.text1, mLines);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mReviewItems because both lists are filled in one pass, in the
                // same order.
                mCallbacks.onEditScreenAfterReview(mReviewItems.get(position).getPageKey());
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fills the lines for the first display, since no model change may arrive before the view
        // is shown.
        onPageTreeChanged();
        return root;
    }

    @Override
    public void onPageTreeChanged() {
        mReviewItems.clear();
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(mReviewItems);
        }
        mLines.clear();
        for (ReviewItem item : mReviewItems) {
            // A null display value shows as nothing after the colon, for example "Time: ".
            mLines.add(item.getTitle() + ": " + (item.getDisplayValue() == null ? "" : item.getDisplayValue()));
        }
        // The adapter is null until onCreateView has run.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        onPageTreeChanged();
    }
}
