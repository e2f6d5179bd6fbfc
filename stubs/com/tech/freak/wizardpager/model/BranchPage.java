// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice page whose choice decides the pages that follow it. Each child page's key is
 * "choice:title".
 */
public class BranchPage extends SingleFixedChoicePage {
    private final List<Branch> mBranches = new ArrayList<>();

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }
        for (Branch branch : mBranches) {
            Page found = branch.childPageList.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        for (Branch branch : mBranches) {
            if (branch.choice.equals(mData.getString(SIMPLE_DATA_KEY))) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    public BranchPage addBranch(String choice, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        for (Page page : childPageList) {
            page.setParentKey(choice);
        }
        mBranches.add(new Branch(choice, childPageList));
        mChoices.add(choice);
        return this;
    }

    @Override
    public void notifyDataChanged() {
        // A new choice changes the pages that follow, not just this page's answer.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }

    private static class Branch {
        final String choice;
        final PageList childPageList;

        Branch(String choice, PageList childPageList) {
            this.choice = choice;
            this.childPageList = childPageList;
        }
    }
}
