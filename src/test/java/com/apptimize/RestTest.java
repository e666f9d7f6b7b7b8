package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

    private static ListItem item() {
        return new ListItem(new ArrayList<KeyNamePair>(), new ArrayList<Component>());
    }

    /** ActiveStateCollector, on the sync walk: the change sets of active tests and of the applying rules become the active tests. */
    @Test
    public void activeTestsCarryTheChangeSetsOfActiveTestsAndRules() throws Exception {
        SyncTest.Sync s = new SyncTest.Sync();
        // A single rule with an empty matcher, which the sync counts as applying.
        MetaData meta = SyncTest.meta(1, ",\"rules\":[{\"matcher\":{}}]");
        ListItem changes = item();
        // Test 8's change set is expected first among the two active entries.
        meta.findTest(8L).getExperiments().add(new MessageItem(new JSONObject(), changes));
        assertTrue(s.send(meta, "h").ok);
        assertEquals(2, s.csm.getSnapshot().getActiveTests().size());
        assertSame(changes, s.csm.getSnapshot().getActiveTests().get(0));

        // a test no longer active takes its change set out
        MetaData next = MetaData.fromJson(new JSONObject("{\"sequenceNumber\":2,\"tests\":[{\"\":7}]}"), null);
        assertTrue(s.send(next, "h").ok);
        assertTrue(s.csm.getSnapshot().getActiveTests().isEmpty());
    }

    /** Two active tests giving one variable: the later test's state is kept, with its test id. */
    @Test
    public void aVariableNamedTwiceKeepsTheLaterTest() throws Exception {
        SyncTest.Sync s = new SyncTest.Sync();
        MetaData meta = SyncTest.meta(1, "");
        NamedState first = new NamedState(new JSONObject().put("", 1), "v");
        NamedState second = new NamedState(new JSONObject().put("", 2), "v");
        meta.findTest(7L).getExperiments().add(first);
        meta.findTest(8L).getExperiments().add(second);
        assertTrue(s.send(meta, "h").ok);
        // Test 8's variant is added after test 7's, so its state and its id win for "v".
        assertSame(second, s.csm.getSnapshot().getVariables().get("v"));
        assertEquals(Long.valueOf(8L), s.csm.getSnapshot().getTestIdsByVariable().get("v"));
    }
}
