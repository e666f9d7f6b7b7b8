package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade's public calls, each through its loader and ExperimentManager, after setup against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    // the keys that the code reads are hidden (blank) strings: a test's id, and a variable's value, are read under ""
    private static final String META = "{\"sequenceNumber\":1,\"tests\":[{\"\":7},{\"\":8}]}";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTest.serve(META);
        // Cleared before each test so that loaders start out with no manager, as they do before
        // the library's setup; the defaults test depends on this.
        Apptimize.experimentManager = null;
        // A test may leave the status DISABLED, so each test starts with it RUNNING.
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
    }

    @After
    public void tearDown() throws Exception {
        // The status goes back to RUNNING and queued work is let run before the managers are
        // dropped and the stub server is stopped.
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
        CoreTest.settle();
        Apptimize.experimentManager = null;
        ApptimizeRuntime.getInstance().experimentManager = null;
        server.stop();
    }

    /** Sets the library up as the start does, its stores kept in memory (their SQL is hidden, blank). */
    private void setup() {
        Apptimize.config = new SessionProvider().load();
        Apptimize.connectivity = new ConnectivityMonitor(RuntimeEnvironment.getApplication(), null, Apptimize.config);
        Apptimize.experimentManager = CoreTest.newManager(Apptimize.config, Apptimize.connectivity, server.getUrl());
    }

    /** Applies the metadata, its test 7's variant given these variables (name, value), as a fetch does. */
    private void apply(Object... variables) throws Exception {
        MetaData meta = MetaData.fromJson(new JSONObject(META), Apptimize.config);
        for (int i = 0; i < variables.length; i += 2) {
            // Arguments come in (name, value) pairs, so an odd count throws and a name that is not
            // a String fails the cast. Each pair becomes a variant of test 7 only, its value under
            // the blank key.
            meta.findTest(7L).getExperiments().add(new NamedState(new JSONObject().put("", variables[i + 1]), (String) variables[i]));
        }
        Apptimize.experimentManager.trackEventSimple(meta, "", null, true);
        CoreTest.settle();
    }

    @Test
    public void variablesResolveToTheAppliedMetadataElseToTheirDefaults() throws Exception {
        setup();
        ApptimizeVar<Double> count = Apptimize.createVariable("count", 1.0);
        assertEquals("red", Apptimize.getString("color", "red"));
        assertEquals(1.0, count.value(), 0);

        // "count" is given as the integer 3 and "label" as a string, so the loaders below can be
        // checked against values of another type.
        apply("color", "blue", "price", 2.5, "count", 3, "label", "x");
        assertEquals("blue", Apptimize.getString("color", "red"));
        assertEquals(2.5, Apptimize.getDouble("price", 1.0), 0);
        // a whole number in the metadata is a double variable's value too
        assertEquals(3.0, count.value(), 0);
        // a name the metadata lacks, or a value of another type, gives the default
        assertEquals("none", Apptimize.getString("size", "none"));
        // "label" holds a string, so the double loader gives its default, 9.0.
        assertEquals(9.0, Apptimize.getDouble("label", 9.0), 0);
        // "price" holds 2.5, a double, so a string variable of that name keeps its default.
        assertEquals("kept", Apptimize.createVariable("price", "kept").value());
        // the declared variables are kept for the dashboard
        assertTrue(VariableRegistry.getVariables().get("count").contains(count));
        // a loader called on the library's own thread runs its task there at once
        assertEquals("blue", Threads.dispatchExecutor.submit(new Callable<String>() {
            public String call() {
                return Apptimize.getString("color", "red");
            }
        }).get());
    }

    @Test
    public void featureFlagsAreOnOrOffAsTheAppliedMetadataSays() throws Exception {
        setup();
        assertFalse(Apptimize.isFeatureFlagOn("new_ui"));
        apply("new_ui", true, "old_ui", false, "text", "yes");
        assertTrue(Apptimize.isFeatureFlagOn("new_ui"));
        assertFalse(Apptimize.isFeatureFlagOn("old_ui"));
        // A string value, even "yes", does not turn a flag on.
        assertFalse(Apptimize.isFeatureFlagOn("text"));
        assertFalse(Apptimize.isFeatureFlagOn("missing"));
    }

    @Test
    public void userIdAttributesAndAppKeyReadBack() throws Exception {
        setup();
        assertEquals("key", Apptimize.getAppKey());
        assertNull(Apptimize.getUserAttribute("level"));
        Apptimize.setUserAttribute("level", 3);
        assertEquals(3, Apptimize.getUserAttribute("level"));
        Apptimize.setUserId("user-1");
        assertEquals("user-1", Apptimize.getUserId());
    }

    @Test
    public void metadataStateWinnerInfoAndTestMetadataReadBack() throws Exception {
        setup();
        assertTrue(Apptimize.getTestMetadata().isEmpty());
        // Fetches META from the stub server, so the state reports the metadata as available.
        CoreTest.fetch(Apptimize.config, Apptimize.experimentManager, Apptimize.connectivity, server.getUrl());
        assertTrue(Apptimize.getMetadataState().toString(), Apptimize.getMetadataState().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
        // The test ids are Long keys, 7 and 8, as listed in META.
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), Apptimize.getTestMetadata().keySet());
        // a test whose variant sets a variable that is in force is told as an instant update or winner
        apply("color", "blue");
        // Only "7" is listed, because apply adds variants to test 7 alone. These keys are strings,
        // unlike the Long keys of getTestMetadata.
        assertEquals(new HashSet<>(Arrays.asList("7")), Apptimize.getInstantUpdateAndWinnerInfo().keySet());
    }

    @Test
    public void loadersGiveTheirDefaultsBeforeSetupAndWhenDisabled() throws Exception {
        // No setup has run and setUp cleared the manager, so every loader gives its default or
        // null.
        assertEquals("red", Apptimize.getString("color", "red"));
        assertEquals(1.5, Apptimize.getDouble("price", 1.5), 0);
        assertFalse(Apptimize.isFeatureFlagOn("new_ui"));
        assertEquals("x", Apptimize.createVariable("v", "x").value());
        assertNull(Apptimize.getUserAttribute("level"));
        assertNull(Apptimize.getUserId());
        assertNull(Apptimize.getAppKey());
        assertEquals(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class), Apptimize.getMetadataState());
        assertNull(Apptimize.getInstantUpdateAndWinnerInfo());
        assertNull(Apptimize.getTestMetadata());

        setup();
        apply("color", "blue", "new_ui", true);
        assertEquals("blue", Apptimize.getString("color", "red"));
        // Once disabled, the applied "blue" and the flag are no longer served, and the app key
        // reads as null.
        ApptimizeCore.setStatus(ApptimizeCore.Status.DISABLED);
        assertEquals("red", Apptimize.getString("color", "red"));
        assertFalse(Apptimize.isFeatureFlagOn("new_ui"));
        assertNull(Apptimize.getAppKey());
    }
}
