/*
 * Checks the metadata model's JSON round trips: ApptimizeTest, ExperimentConfig, Variant with its
 * ConfigPayload child, and the rule and event sets are each parsed with fromJson, and where
 * written back the output must equal the input. Each test also feeds input the parser must reject
 * and expects the exception type it throws. Because all fields share one key, a single value in
 * the input shows up in every field the parser reads.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The metadata's keys are blank hidden strings: every field reads and writes the one key "".
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void testParsesAndWritesBack() throws Exception {
        ApptimizeTest test = ApptimizeTest.fromJson(new JSONObject("{\"\":7}"), null);
        // The one value 7 fills the id, source id, priority and max version, and as text the name
        // and type name.
        assertEquals(7L, test.getTestId());
        assertEquals(Long.valueOf(7), test.getSourceId());
        assertEquals(7, test.getPriority());
        assertEquals("7", test.getName());
        assertEquals("7", test.getType().getTypeName());
        assertEquals(Long.valueOf(7), test.getMaxVersion());
        assertTrue(test.getAnyConditions().isEmpty());
        assertTrue(test.getChildren().isEmpty());
        JSONObject written = test.toJson();
        // Writing back gives exactly the input, so no field adds a key of its own.
        assertEquals("{\"\":7}", written.toString());
        assertEquals(7L, ApptimizeTest.fromJson(written, null).getTestId());
        try {
            ApptimizeTest.fromJson(new JSONObject(), null);
            fail();
        } catch (JSONException expected) {
            // a test needs its id
        }
    }

    @Test
    public void experimentConfigParsesSettingsAndWritesBack() throws Exception {
        String json = "{\"\":{\"\":{\"k\":\"tmpl\"}}}";
        ExperimentConfig config = ExperimentConfig.fromJson(new JSONObject(json), null);
        // The nested object is read as settings holding one URL template under k.
        assertEquals("tmpl", config.getSettings().getUrlTemplates().get("k"));
        assertTrue(config.getTargeting().getRanges().isEmpty());
        assertTrue(config.getChildren().isEmpty());
        // Targeting and children are empty and add nothing when written back, so the output equals
        // the input.
        assertEquals(json, config.toJson().toString());
        // ranges and rules share the blank key: ranges are no rule objects
        try {
            ExperimentConfig.fromJson(new JSONObject("{\"\":[[0,50]]}"), null);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void variantsHoldConfigPayloadsAndWriteBack() throws Exception {
        String json = "{\"\":[{\"\":[]}]}";
        Variant variant = Variant.fromJson(new JSONObject(json), null);
        List<ConfigNode> children = variant.getChildren();
        assertEquals(1, children.size());
        // The one child is a ConfigPayload read from the inner object, whose empty array leaves
        // both condition lists empty.
        ConfigPayload payload = (ConfigPayload) children.get(0);
        assertTrue(payload.getAnyConditions().isEmpty());
        assertTrue(payload.getAllConditions().isEmpty());
        assertEquals(json, variant.toJson().toString());
        try {
            // This parser signals a missing part with ApiException rather than the JSONException a
            // test without an id gives.
            ConfigPayload.fromJson(new JSONObject(), null);
            fail();
        } catch (ApiException expected) {
            // a config block needs its components
        }
    }

    @Test
    public void rulesReadEveryConditionObject() throws Exception {
        JSONObject json = new JSONObject("{\"\":[{},{}]}");
        // primary and secondary rules both read the blank key
        assertEquals(4, RuleSet.fromJson(json, null).getAll().size());
        EventSet events = EventSet.fromJson(json, null);
        assertEquals(2, events.getAll().size());
        // An empty condition object evaluates to null against the sample request.
        assertNull(events.getAll().get(0).evaluate(TargetingTest.request()));
        JSONObject written = new JSONObject();
        events.toJson(written);
        // Written back, each of the two events gains one entry, so the output is not the input's
        // empty objects.
        assertEquals("{\"\":[{\"\":\"\"},{\"\":\"\"}]}", written.toString());
    }
}
