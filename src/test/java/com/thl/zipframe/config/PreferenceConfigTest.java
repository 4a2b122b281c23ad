/*
 * Robolectric tests of PreferenceConfig's defaults and typed storage. Before each test, setUp
 * initialises it with the test application and clears every value, so no test sees another's data.
 * A missing key must give 0 or false for numbers and booleans, null for a string, or the default
 * passed in. Stored values must come back by their type, and storing a null string must leave the
 * old value in place.
 */
package com.thl.zipframe.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceConfigTest {

    @Before
    public void setUp() {
        PreferenceConfig.init(RuntimeEnvironment.getApplication());
        PreferenceConfig.clearAllValue();
    }

    @Test
    public void missingKeysGiveTypedDefaults() {
        // HomeActivity unboxes "is_agreement" before the user agreed: it must be 0, not null
        assertEquals(Integer.valueOf(0), PreferenceConfig.getKeyValue("is_agreement", Integer.class));
        assertEquals(Long.valueOf(0), PreferenceConfig.getKeyValue("time", Long.class));
        assertEquals(Boolean.FALSE, PreferenceConfig.getKeyValue("flag", Boolean.class));
        // A missing string has no typed default, so it comes back null.
        assertNull(PreferenceConfig.getKeyValue("token_of_login", String.class));
        // The three-argument form returns the given default for a key that was never stored.
        assertEquals(Integer.valueOf(5), PreferenceConfig.getKeyValue("count", Integer.class, 5));
        assertEquals("none", PreferenceConfig.getKeyValue("name", String.class, "none"));
    }

    @Test
    public void valuesAreStoredByTheirTypeAndNullIsIgnored() {
        PreferenceConfig.setKeyValue("uid_of_login", "45");
        PreferenceConfig.setKeyValue("is_agreement", 1);
        PreferenceConfig.setKeyValue("time", 12L);
        // Storing a null string must not overwrite "45", as the first assertion below checks.
        PreferenceConfig.setKeyValue("uid_of_login", (String) null);

        assertEquals("45", PreferenceConfig.getKeyValue("uid_of_login", String.class));
        // A value was stored, so the default 0 is not used and 1 comes back.
        assertEquals(Integer.valueOf(1), PreferenceConfig.getKeyValue("is_agreement", Integer.class, 0));
        assertEquals(Long.valueOf(12), PreferenceConfig.getKeyValue("time", Long.class));

        // clearing stores an empty value, which then wins over a given default
        PreferenceConfig.clearKeyValue("uid_of_login", String.class);
        assertEquals("", PreferenceConfig.getKeyValue("uid_of_login", String.class, "x"));
    }
}
