/*
 * Checks that PreferenceHelper.read returns its default argument until write stores a value, for
 * boolean, int and string keys.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    /** The Application (ValsaRiaApplication) has given PreferenceHelper its Context. */
    @Test
    public void settingsWrittenByOneScreenAreReadByAnotherWithDefaultsOtherwise() {
        // Nothing has been written yet, so both reads give back the default passed in.
        assertTrue(PreferenceHelper.read("Is_Fahrenheit_Mode", true));
        assertEquals(80, PreferenceHelper.read("SKB IN PIO5", 80));

        PreferenceHelper.write("Is_Fahrenheit_Mode", false);
        PreferenceHelper.write("SKB IN PIO5", 120);
        PreferenceHelper.write("USERNAME", "ana");

        // After the writes, each read returns the stored value instead of the default argument.
        assertFalse(PreferenceHelper.read("Is_Fahrenheit_Mode", true));
        assertEquals(120, PreferenceHelper.read("SKB IN PIO5", 80));
        assertEquals("ana", PreferenceHelper.read("USERNAME", ""));
    }
}
