/*
 * Lists the page's choices with checkboxes, checks the ones already stored, and on each tap
 * rebuilds the stored list from all checked rows. Checking a shortcut row also checks every day
 * that daysOf returns for it, but unchecking a shortcut leaves its days checked. The host must
 * implement PageFragmentCallbacks, and the page for the key must be a CustomWeekDaysChoicePage; if
 * its choices were never set, the list is empty.
 */
package com.torvoto.ViewHelper.CustomWizardPage.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;
import com.torvoto.ViewHelper.CustomWizardPage.model.CustomWeekDaysChoicePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a CustomWeekDaysChoicePage as a multiple-choice list. Checking "Everyday" or "Weekend"
 * also checks its days; the checked names are stored in the page.
 */
public class WeekDaysChoiceFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks mCallbacks;

    public static WeekDaysChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        WeekDaysChoiceFragment fragment = new WeekDaysChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the key names a page of another type.
        final CustomWeekDaysChoicePage page = (CustomWeekDaysChoicePage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
        // Row positions are indexes into this list, which is also the adapter's data.
        final List<String> choices = page.getChoices();
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(page.getTitle());
        root.addView(title);

        final ListView listView = new ListView(ctx);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, choices));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Stored names that are not among the choices are skipped; the indexOf check keeps -1 from
        // reaching setItemChecked.
        ArrayList<String> stored = page.getData().getStringArrayList(Page.SIMPLE_DATA_KEY);
        if (stored != null) {
            for (String day : stored) {
                int i = choices.indexOf(day);
                if (i >= 0) {
                    listView.setItemChecked(i, true);
                }
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled the row's check state before this listener
                // runs, so this reads the new state.
                boolean checked = listView.isItemChecked(position);
                if (checked) {
                    // For a plain day row, daysOf returns just that day, which is already checked;
                    // for "Weekend" it also checks Saturday and Sunday.
                    for (String day : CustomWeekDaysChoicePage.daysOf(choices.get(position))) {
                        // When the choices came from setChoices, every name daysOf returns is
                        // among them, so indexOf does not return -1 here.
                        listView.setItemChecked(choices.indexOf(day), true);
                    }
                }
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                // Walks every position rather than only the sparse array's entries, so names come
                // out in choice order. For example, checking Weekend stores [Sunday, Saturday,
                // Weekend], shortcut name included.
                for (int i = 0; i < choices.size(); i++) {
                    // get returns false for any position that was never checked.
                    if (checkedItems.get(i)) {
                        selected.add(choices.get(i));
                    }
                }
                // Replaces the whole stored list on each tap; an empty list leaves the page
                // incomplete.
                page.getData().putStringArrayList(Page.SIMPLE_DATA_KEY, selected);
                page.notifyDataChanged();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
}
