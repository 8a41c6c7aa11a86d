/*
 * Checks under Robolectric that the application built from the manifest is a DiagnosticApplication
 * and that ContextHolder hands out that same instance.
 */
package com.draronex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.fwcom.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticApplicationTest {
    @Test
    public void startHandsTheManifestsApplicationToContextHolder() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DiagnosticApplication);
        // assertSame compares identity, so a wrapped or different Context would fail.
        assertSame(RuntimeEnvironment.getApplication(), ContextHolder.getContext());
    }
}
