// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.model;

import java.util.ArrayList;

/** An ordered list of pages: the root of a model, or the pages of one branch. */
public class PageList extends ArrayList<Page> {

    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }

    public Page findByKey(String key) {
        for (Page childPage : this) {
            Page found = childPage.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page childPage : this) {
            childPage.flattenCurrentPageSequence(dest);
        }
    }
}
