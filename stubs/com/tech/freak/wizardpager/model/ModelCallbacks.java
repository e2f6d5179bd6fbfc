// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.model;

/** Told when a page's answer changes or the page sequence (branches) changes. */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
