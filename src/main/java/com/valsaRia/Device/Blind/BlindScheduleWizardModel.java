/*
 * Defines a blind schedule wizard as three required pages in order: a time page preset with 10 and
 * 20, a week-days page, and a choice between OPEN and CLOSE.
 */
package com.valsaRia.Device.Blind;

import android.content.Context;

import com.torvoto.ViewHelper.CustomWizardPage.model.CustomWeekDaysChoicePage;
import com.torvoto.ViewHelper.CustomWizardPage.model.TimePage;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

public class BlindScheduleWizardModel extends AbstractWizardModel {
    /**
     * Public title of the OPEN/CLOSE page; the page is created with exactly this string.
     */
    public static final String model_option_title = "Blind Option";

    public BlindScheduleWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        // Pages appear in the order given to PageList.
        return new PageList(
                new TimePage(this, "Set Time")
                        .setTime(10,20)
                        .setRequired(true),
                new CustomWeekDaysChoicePage(this, "Scheduled Days")
                        .setChoices()
                        .setRequired(true),
                new SingleFixedChoicePage(this, model_option_title)
                        .setChoices("OPEN", "CLOSE")
                        .setRequired(true));
    }
}
