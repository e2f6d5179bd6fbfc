// Stand-in for com.tech.freak.wizardpager (WizardPager library, not served here): written from its callers.
package com.tech.freak.wizardpager.ui;

import com.tech.freak.wizardpager.model.Page;

/** Implemented by the wizard's activity: page fragments find their page by key through it. */
public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
