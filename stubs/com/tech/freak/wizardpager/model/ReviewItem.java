// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.model;

/** One line of the review page: a page title, its answer as text, and the key of the page. */
public class ReviewItem {
    private final String title;
    private final String displayValue;
    private final String pageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        this.title = title;
        this.displayValue = displayValue;
        this.pageKey = pageKey;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getPageKey() {
        return pageKey;
    }
}
