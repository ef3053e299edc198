/*
 * Checks two lookup rules of the SDK: server error codes resolved per endpoint name into a field
 * group and a message shown to the user, and NorratiaAnalytics.setRates, whose stored rates are
 * read back by reflection on the shared instance.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SdkTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Host.startSdk();
    }

    @Test
    public void serverErrorsMapToTheirFieldAndMessagePerEndpoint() {
        assertEquals("login", ApiClient.getErrorGroup("loginUser", "131"));
        assertEquals("Incorrect password.", ApiClient.getErrorMessage("loginUser", "131"));
        // A code maps per endpoint: 103 has the username group under createUser but no group under
        // loginUser.
        assertEquals("username", ApiClient.getErrorGroup("createUser", "103"));
        assertEquals("That username is already in use.", ApiClient.getErrorMessage("validateUsernameUser", "103"));
        assertEquals("email", ApiClient.getErrorGroup("changeEmailUser", "122"));
        // a code the endpoint does not give has no group and the generic message
        assertNull(ApiClient.getErrorGroup("loginUser", "103"));
        assertEquals("Your profile could not be created. Please try again.", ApiClient.getErrorMessage("loginUser", "999"));
    }

    /**
     * Reads the named int field from the shared analytics instance; a renamed field makes
     * getDeclaredField throw NoSuchFieldException and the test fail.
     */
    private static int rate(String name) throws Exception {
        Field field = NorratiaAnalytics.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(NorratiaAnalytics.sharedInstance());
    }

    @Test
    public void setRatesKeepsTheRateOfEachNonPositiveArgument() throws Exception {
        // 0 and -1 leave recordingRate and uiActionRate at their current values, 1000 and 10 here,
        // while 500 and 2 replace viewingRate and sharingRate.
        NorratiaAnalytics.setRates(0, 500, -1, 2);
        assertEquals(1000, rate("recordingRate"));
        assertEquals(500, rate("viewingRate"));
        assertEquals(10, rate("uiActionRate"));
        assertEquals(2, rate("sharingRate"));
    }
}
