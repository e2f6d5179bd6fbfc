// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.ui;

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

import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

import java.util.ArrayList;

/** Shows a SingleFixedChoicePage as a single-choice list; a tap stores the choice in the page. */
public class SingleChoiceFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private SingleFixedChoicePage mPage;

    public static SingleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleChoiceFragment() {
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
        mPage = (SingleFixedChoicePage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
        Context ctx = inflater.getContext();
        // This stub builds its title and list in code, while the library's fragment inflates its
        // own page layout and sets the page title in it; the single-choice list, the check on the
        // saved answer and the tap handling work the same way.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(mPage.getTitle());
        root.addView(title);

        final ListView listView = new ListView(ctx);
        listView.setId(android.R.id.list);
        final ArrayList<String> choices = new ArrayList<>();
        for (int i = 0; i < mPage.getOptionCount(); i++) {
            choices.add(mPage.getOptionAt(i));
        }
        listView.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_single_choice, android.R.id.text1, choices));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String selection = mPage.getData().getString(Page.SIMPLE_DATA_KEY);
        int index = choices.indexOf(selection);
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPage.getData().putString(Page.SIMPLE_DATA_KEY, choices.get(position));
                mPage.notifyDataChanged();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
}
