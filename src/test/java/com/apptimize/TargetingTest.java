/*
 * Tests targeting conditions, which evaluate to true, false or null when they can't be decided.
 * Conditions come from JSON or from the private constructor with a chosen selector, operator and
 * value, and are evaluated against the fixed Request that request() builds. truthy, falsy and
 * unknown give one result each and feed the compound, goal-filter and evaluator tests.
 * StateEvaluator and SampleRangeMatcher are pushed and popped per node, and one test runs setup
 * against a StubServer so targeting reads the profile the server sent.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// JSON keys and operator names are blank hidden strings, so JSON can only make selector-less
// conditions; the others are built with Condition's own constructor, as fromJson would build them.
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {

    /**
     * The private constructor takes the value type, selector, operator, value and AppConfig; the
     * type comes from Condition.typeFor(operator) and the config is null.
     */
    static Condition cond(Selector selector, Operator operator, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(
                ValueType.class, Selector.class, Operator.class, Object.class, AppConfig.class);
        c.setAccessible(true);
        return c.newInstance(Condition.typeFor(operator), selector, operator, value, null);
    }

    /**
     * The profile maps "empty" to null, so hasKey is true while its value is null, which lets key
     * checks and null checks disagree. isFlagSet is true only for a stored Boolean.TRUE.
     */
    static Request request() {
        final Map<String, Object> profile = new HashMap<>();
        profile.put("plan", "gold");
        profile.put("empty", null);
        ConfigStore store = new ConfigStore() {
            public Object getValue(String key) { return profile.get(key); }
            public boolean hasKey(String key) { return profile.containsKey(key); }
            public boolean isFlagSet(String key) { return Boolean.TRUE.equals(profile.get(key)); }
            public Map<String, Object> getAll() { return profile; }
        };
        Map<String, Object> user = new HashMap<>();
        user.put("city", "Berlin");
        user.put("age", "10");
        Map<String, Object> device = new HashMap<>();
        device.put("osVersion", "14.2");
        device.put("sdk", 35);
        Map<String, Boolean> flags = Collections.singletonMap("beta", true);
        Map<String, Set<String>> groups = Collections.<String, Set<String>>singletonMap("groups", new HashSet<>(Arrays.asList("a", "b")));
        return new Request(store, user, device, flags, groups, null, 3);
    }

    /**
     * True because user-attribute equality ignores case: "berlin" matches the stored "Berlin".
     */
    static Condition truthy() throws Exception {
        return cond(new AttributeSelector("city"), Operator.EQUALS, "berlin");
    }

    static Condition falsy() throws Exception {
        return cond(new AttributeSelector("city"), Operator.EQUALS, "paris");
    }

    /**
     * No "missing" attribute is set, so the result can't be decided and is null.
     */
    static Condition unknown() throws Exception {
        return cond(new AttributeSelector("missing"), Operator.EQUALS, "x");
    }

    @Test
    public void conditionFromJsonAndItsErrorPaths() throws Exception {
        // No keys: no selector; the blank operator name reads as the first operator.
        Condition c = Condition.fromJson(new JSONObject(), null);
        assertNull(c.evaluate(request()));
        JSONObject written = c.toJson();
        assertEquals("", written.getString(""));
        // The blank key names every selector at once: rejected.
        try {
            Condition.fromJson(written, null);
            fail();
        } catch (JSONException expected) {
        }
        // A name that matches no operator parses as UNKNOWN; its value type is UNKNOWN, and a
        // condition using it evaluates to null.
        assertEquals(Operator.UNKNOWN, Condition.parseOperator("no such operator"));
        assertEquals(ValueType.UNKNOWN, Condition.typeFor(Operator.UNKNOWN));
        assertNull(cond(new AttributeSelector("city"), Operator.UNKNOWN, "x").evaluate(request()));
    }

    @Test
    public void singleValuesByType() throws Exception {
        Request r = request();
        // user attribute: case-insensitive (in)equality only
        assertTrue(truthy().evaluate(r));
        assertFalse(falsy().evaluate(r));
        // Ignoring case, "BERLIN" equals "Berlin", so NOT_EQUALS is false.
        assertFalse(cond(new AttributeSelector("city"), Operator.NOT_EQUALS, "BERLIN").evaluate(r));
        assertNull(cond(new AttributeSelector("city"), Operator.GREATER_THAN, "a").evaluate(r));
        assertNull(unknown().evaluate(r));
        assertNull(cond(new AttributeSelector("city"), Operator.EQUALS, null).evaluate(r));
        // regex
        assertTrue(cond(new AttributeSelector("city"), Operator.MATCHES_REGEX, "ber.*").evaluate(r));
        assertTrue(cond(new AttributeSelector("city"), Operator.NOT_MATCHES_REGEX, "par.*").evaluate(r));
        // A pattern that doesn't compile, such as "(", gives null and throws nothing.
        assertNull(cond(new AttributeSelector("city"), Operator.MATCHES_REGEX, "(").evaluate(r));
        // numbers, with the other side converted from a string
        assertTrue(cond(new ValueSelector("sdk"), Operator.GREATER_THAN, "34").evaluate(r));
        assertTrue(cond(new ValueSelector("sdk"), Operator.LESS_THAN_OR_EQUAL, 35).evaluate(r));
        // 35 and 35.0 compare as equal numbers, so NOT_EQUALS is false; a value that won't
        // convert, such as "many", gives null.
        assertFalse(cond(new ValueSelector("sdk"), Operator.NOT_EQUALS, 35.0).evaluate(r));
        assertNull(cond(new ValueSelector("sdk"), Operator.EQUALS, "many").evaluate(r));
        // The stored string "10" is converted and equals the number 10.
        assertTrue(cond(new AttributeSelector("age"), Operator.EQUALS, 10).evaluate(r));
        // device strings compare as versions; the number pattern is a blank hidden string
        assertNull(cond(new ValueSelector("osVersion"), Operator.GREATER_THAN, "14.1").evaluate(r));
        // feature flags
        assertTrue(cond(new ContextSelector("beta", null), Operator.IS_TRUE, null).evaluate(r));
        // A feature flag is only decided by flag operators; EQUALS on it gives null.
        assertNull(cond(new ContextSelector("beta", null), Operator.EQUALS, "maybe").evaluate(r));
        // profile values
        assertTrue(cond(new KeySelector("plan"), Operator.EQUALS, "GOLD").evaluate(r));
    }

    @Test
    public void listsAndSets() throws Exception {
        Request r = request();
        AttributeSelector city = new AttributeSelector("city");
        // IN is true when the attribute equals a list element: "Berlin" is found, so NOT_IN on the
        // same list is false.
        assertTrue(cond(city, Operator.IN, Arrays.asList("Paris", "Berlin")).evaluate(r));
        assertFalse(cond(city, Operator.NOT_IN, Arrays.asList("Paris", "Berlin")).evaluate(r));
        assertTrue(cond(city, Operator.NOT_IN, Arrays.asList("Paris")).evaluate(r));
        // A null element makes the answer undecided when no element matches, but a match still
        // gives true; a null list gives null.
        assertNull(cond(city, Operator.IN, Arrays.asList(null, "Paris")).evaluate(r));
        assertTrue(cond(city, Operator.IN, Arrays.asList(null, "Berlin")).evaluate(r));
        assertNull(cond(city, Operator.IN, null).evaluate(r));
        ListSelector groups = new ListSelector("groups");
        assertTrue(cond(groups, Operator.INTERSECTS, new HashSet<Object>(Arrays.asList("b", "z"))).evaluate(r));
        assertFalse(cond(groups, Operator.INTERSECTS, new HashSet<Object>(Arrays.asList("z"))).evaluate(r));
        // A list selector with no such entry gives null, even against an empty set.
        assertNull(cond(new ListSelector("none"), Operator.INTERSECTS, new HashSet<Object>()).evaluate(r));
    }

    @Test
    public void compoundConditions() throws Exception {
        Request r = request();
        // AND is false when a child is false, null when a child is undecided and none is false,
        // and true when every child is true; OR with a false child and a null element is null.
        assertFalse(cond(null, Operator.AND, Arrays.asList(truthy(), falsy())).evaluate(r));
        assertNull(cond(null, Operator.AND, Arrays.asList(truthy(), unknown())).evaluate(r));
        assertTrue(cond(null, Operator.AND, Arrays.asList(truthy(), truthy())).evaluate(r));
        assertTrue(cond(null, Operator.OR, Arrays.asList(falsy(), truthy())).evaluate(r));
        assertNull(cond(null, Operator.OR, Arrays.asList(falsy(), null)).evaluate(r));
        assertFalse(cond(null, Operator.NOT, Arrays.asList(truthy())).evaluate(r));
        // NOT takes exactly one child: with two it evaluates to null. An AND with no children is
        // null too.
        assertNull(cond(null, Operator.NOT, Arrays.asList(truthy(), falsy())).evaluate(r));
        assertNull(cond(null, Operator.AND, Collections.emptyList()).evaluate(r));
        // IS_UNDEFINED and IS_DEFINED test whether the child was decided, not its truth: falsy is
        // defined because false is a decided answer.
        assertTrue(cond(null, Operator.IS_UNDEFINED, Arrays.asList(unknown())).evaluate(r));
        assertFalse(cond(null, Operator.IS_DEFINED, Arrays.asList(unknown())).evaluate(r));
        assertTrue(cond(null, Operator.IS_DEFINED, Arrays.asList(falsy())).evaluate(r));
    }

    @Test
    public void configConditionsOnTheProfile() throws Exception {
        Request r = request();
        // "plan" holds "gold", so VALUE_IS_NULL is false; "empty" maps to null, so it is true,
        // while KEY_EXISTS on "empty" is still true.
        assertFalse(cond(null, Operator.VALUE_IS_NULL, "plan").evaluate(r));
        assertTrue(cond(null, Operator.VALUE_IS_NULL, "empty").evaluate(r));
        assertTrue(cond(null, Operator.VALUE_IS_NOT_NULL, "plan").evaluate(r));
        assertTrue(cond(null, Operator.KEY_EXISTS, "empty").evaluate(r));
        assertTrue(cond(null, Operator.KEY_NOT_EXISTS, "nope").evaluate(r));
        assertTrue(cond(null, Operator.VALID_OPERATOR, "").evaluate(r));
        assertTrue(cond(null, Operator.INVALID_OPERATOR, "nope").evaluate(r));
        // A null key counts as not existing, and a non-string key such as 5 does not exist.
        assertTrue(cond(null, Operator.KEY_NOT_EXISTS, null).evaluate(r));
        assertFalse(cond(null, Operator.KEY_EXISTS, 5).evaluate(r));
    }

    /** The profile and test groups of the metadata fetched at setup (under hidden keys) are what targeting reads. */
    @Test
    public void fetchedMetadataGivesTheProfileThatTargetingReads() throws Exception {
        // The served metadata holds one test and, under a blank key, the profile with "plan" and
        // the group list "g".
        StubServer server = CoreTest.serve("{\"sequenceNumber\":1,\"tests\":[{\"\":7}],\"\":{\"plan\":\"gold\",\"g\":[\"a\"]}}");
        try {
            // Clearing the controller lets setup run again in this test; settle waits until the
            // metadata has been fetched and applied.
            Apptimize.controller = null;
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.getUrl()));
            CoreTest.settle();
            Request r = Apptimize.experimentManager.createRequestContext();
            assertEquals(Boolean.TRUE, cond(new KeySelector("plan"), Operator.EQUALS, "gold").evaluate(r));
            assertEquals(Boolean.TRUE, cond(new ListSelector("g"), Operator.INTERSECTS, new HashSet<Object>(Arrays.asList("a"))).evaluate(r));
            // and the applied profile is kept with the user's attributes
            assertEquals("gold", Apptimize.experimentManager.getAttribute(KeyNamespace.PROFILE_ATTRIBUTES, "plan"));
        } finally {
            // The server override is cleared and the stub stopped even when an assertion fails, so
            // later tests don't reach it.
            ServerConfig.setServer(null);
            server.stop();
        }
    }

    @Test
    public void goalsFilteredByRequestAsJson() throws Exception {
        Request r = request();
        List<Condition> goals = Arrays.asList(truthy(), falsy());
        // filterMatching keeps only truthy; collectJson writes each kept condition, and the blank
        // key holds the value read from the request, "Berlin", not the condition's "berlin".
        JSONArray matching = Condition.collectJson(Condition.filterMatching(goals, r), r);
        assertEquals(1, matching.length());
        assertEquals("Berlin", matching.getJSONObject(0).get(""));
        assertEquals(1, Condition.collectJson(Condition.filterNotMatching(goals, r), r).length());
    }

    /**
     * A ConfigNode carrying only any and all condition lists, with no children; accept always
     * returns false.
     */
    static class Node implements Jsonable, ConfigNode {
        final List<Condition> any;
        final List<Condition> all;

        Node(List<Condition> any, List<Condition> all) {
            this.any = any;
            this.all = all;
        }

        public List<Condition> getAnyConditions() { return any; }
        public List<Condition> getAllConditions() { return all; }
        public boolean accept(TypeVisitor visitor) { return false; }
        public List<ConfigNode> getChildren() { return Collections.emptyList(); }
    }

    @Test
    public void stateEvaluatorPushesFlagsPerNode() throws Exception {
        // With nothing pushed, no node is sampled.
        StateEvaluator evaluator = new StateEvaluator(request());
        assertFalse(evaluator.isSampled());
        Node neither = new Node(Arrays.asList(falsy()), Arrays.asList(unknown()));
        // An any list whose only condition is false and an all list that can't be decided mark the
        // node sampled but neither enabled nor tracked.
        evaluator.push(neither);
        assertTrue(evaluator.isSampled());
        assertFalse(evaluator.isEnabled());
        assertFalse(evaluator.isTracked());
        Node both = new Node(Arrays.asList(truthy()), null);
        // A true any condition and no all list make the node enabled and tracked but not sampled.
        evaluator.push(both);
        assertFalse(evaluator.isSampled());
        assertTrue(evaluator.isEnabled());
        assertTrue(evaluator.isTracked());
        Node inherit = new Node(Collections.<Condition>emptyList(), Collections.<Condition>emptyList());
        // Pops must mirror pushes in reverse order. Empty lists leave the node sampled and
        // tracked, and popping back to the start clears sampling again.
        evaluator.pop(both);
        evaluator.push(inherit);
        assertTrue(evaluator.isSampled());
        assertTrue(evaluator.isTracked());
        evaluator.pop(inherit);
        evaluator.pop(neither);
        assertFalse(evaluator.isSampled());
    }

    /**
     * Builds an empty config from JSON only to borrow its experiments and variants, then calls the
     * first declared constructor with Targeting read from the given ranges, an empty RuleSet and
     * an empty EventSet.
     */
    static ExperimentConfig configWithRanges(String ranges) throws Exception {
        ExperimentConfig empty = ExperimentConfig.fromJson(new JSONObject(), null);
        Constructor<?> c = ExperimentConfig.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return (ExperimentConfig) c.newInstance(Targeting.fromJson(new JSONArray(ranges)), RuleSet.EMPTY,
                EventSet.fromJson(new JSONObject(), null), empty.getExperiments(), empty.getVariants(), null);
    }

    @Test
    public void sampleRangeMatcherSelectsBySampleValue() throws Exception {
        // Two ranges: 0 to 10 and 40 to 50.
        ExperimentConfig config = configWithRanges("[[0,10],[40,50]]");
        SampleRangeMatcher matcher = new SampleRangeMatcher();
        // Sample 45 lies in the second range, so the node is selected; sample 10 is not selected,
        // so a range's upper bound is excluded.
        SampleRangeMatcher.setSession(matcher, new SamplingSession(45));
        matcher.push(config);
        assertTrue(matcher.peek());
        matcher.pop(config);
        SampleRangeMatcher.setSession(matcher, new SamplingSession(10));
        matcher.push(config);
        assertFalse(matcher.peek());
        // a node under an unselected one is not selected
        SampleRangeMatcher.setSession(matcher, new SamplingSession(5));
        // The node pushed for sample 10 was never popped, so this one sits under an unselected
        // node and is unselected even though 5 lies in the first range.
        matcher.push(config);
        assertFalse(matcher.peek());
        // nodes of other types leave the stack as it is
        matcher.push(new Node(null, null));
        assertFalse(matcher.peek());
    }
}
