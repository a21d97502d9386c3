/*
 * Checks the refused licence path: the refusal text reaches the init callback, the init flag stays
 * off, and device calls then throw.
 */
package com.gallatro.alglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LicenceTest extends SdkTestBase {

    @Test
    public void initIsRefusedByTheLicenceServer() throws Exception {
        String message = refusedInit();

        assertEquals("account demo-account is not authorised for package "
                + RuntimeEnvironment.getApplication().getPackageName(), message);
        assertFalse(AlgUtils.isSdkInit());
    }

    @Test
    public void jobsThrowUntilTheSdkIsInitialised() throws Exception {
        // Init runs again because the @Before hook forces the init flag on, and this refusal turns
        // it back off.
        refusedInit();

        AlgException e = assertThrows(AlgException.class, () -> sdk.addDevice("EEG-1"));
        assertEquals("SDK not init success.", e.getMessage());
    }
}
