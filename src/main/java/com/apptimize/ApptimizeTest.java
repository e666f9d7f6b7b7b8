/*
 * Holds one test read from a JSON config: a goal rule set, an event set, ids, name, type,
 * description, priority, weight, an optional maximum version and a list of experiments gathered
 * from two JSON arrays. fromJson reads fields through the jsonKeys table and passes them to the
 * constructor. The constructor stamps the test id onto each change of every MessageItem
 * experiment. toJson writes the fields back through a separate range of the same table and skips
 * absent or fallback values, while the interface methods expose conditions, children and
 * Request-filtered JSON to visitors and config walkers.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeTest implements ArrayProvider, Jsonable, ConfigNode {
  private RuleSet primaryGoals;
  private EventSet secondaryGoals;
  private final long testId;
  private final Long sourceId;
  private String name;
  private ApptimizeTestType type;
  private String description;
  private List<DebugFlags> experiments;
  private Long maxVersion;
  private final int priority;
  private final int weight;

  /**
   * Key table read by position: fromJson uses indices 0 through 11 and toJson uses 12 through 22.
   * The static block fills it in adjacent pairs that share one interned string, so each even index
   * and the odd index after it hold the same value, and index 22 stands alone.
   */
  private static final String[] jsonKeys;
  static {
    // The size must cover the highest index used, 22; adding a key without growing the array would
    // throw ArrayIndexOutOfBoundsException.
    String[] keys = new String[23];
    int nextIndex = 0;
    String nextKey;

    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 0
    keys[nextIndex++] = nextKey; // 1
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 2
    keys[nextIndex++] = nextKey; // 3
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 4
    keys[nextIndex++] = nextKey; // 5
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 6
    keys[nextIndex++] = nextKey; // 7
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 8
    keys[nextIndex++] = nextKey; // 9
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 10
    keys[nextIndex++] = nextKey; // 11
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 12
    keys[nextIndex++] = nextKey; // 13
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 14
    keys[nextIndex++] = nextKey; // 15
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 16
    keys[nextIndex++] = nextKey; // 17
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 18
    keys[nextIndex++] = nextKey; // 19
    nextKey = "".intern();
    keys[nextIndex++] = nextKey; // 20
    keys[nextIndex++] = nextKey; // 21
    nextKey = "".intern();
    keys[nextIndex   ] = nextKey; // 22

    jsonKeys = keys;
  }

  /**
   * Stores the experiment list as passed, without copying it, and the loop below iterates it, so
   * it must not be null.
   */
  public ApptimizeTest(RuleSet primaryGoals, EventSet secondaryGoals, long testId, Long sourceId,
                String name, ApptimizeTestType type, String description,
                List<DebugFlags> experiments, Long maxVersion, int priority, int weight) {
    this.primaryGoals = primaryGoals;
    this.secondaryGoals = secondaryGoals;
    this.testId = testId;
    this.sourceId = sourceId;
    this.name = name;
    this.type = type;
    this.description = description;
    this.experiments = experiments;
    this.maxVersion = maxVersion;
    this.priority = priority;
    this.weight = weight;

    //Set the testId on all of the MessageItem changes.
    for(DebugFlags exp : experiments){
      if(exp instanceof MessageItem){
        MessageItem messageItem = ((MessageItem)exp);
        for(Change change : messageItem.getChanges().changes){
          change.setTestId(testId);
        }
      }
    }
  }

  /**
   * Both goal sets parse from this same top-level object rather than a nested field. testId is
   * required, because getLong throws JSONException when it is missing, while priority and weight
   * fall back to -1.
   */
  public static ApptimizeTest fromJson(JSONObject json, AppConfig appConfig) throws JSONException {
    RuleSet primaryGoals = RuleSet.fromJson(json, appConfig);
    EventSet secondaryGoals = EventSet.fromJson(json, appConfig);
    long testId = json.getLong(jsonKeys[2]);
    int priority = json.optInt(jsonKeys[11], -1);
    int weight = json.optInt(jsonKeys[9], -1);
    // optLong gives -1 for a missing key, and the unboxing comparison below then turns it into
    // null; a stored value of exactly -1 is treated the same as a missing one.
    Long sourceId = json.optLong(jsonKeys[1], -1); //If sourceId is missing, set to -1
	  if(sourceId == -1){ //-1 indicates missing sourceId, remove the -1 before passing to ApptimizeTest object
		sourceId = null;
	  }
	  
    // optString gives an empty string for a missing key, so a missing or empty name is replaced by
    // the entry at index 0, and a description is replaced by the entry at index 10 in the same
    // way.
    String name = json.optString(jsonKeys[7]);
    if (name==null || "".equals(name)) {
      name = jsonKeys[0];
    }
    ApptimizeTestType type = ApptimizeTestType.ParseName(json.optString(jsonKeys[6]));
    String description = json.optString(jsonKeys[3]);
    if (description==null || "".equals(description)) {
      description = jsonKeys[10];
    }
    // Experiments are appended in order, first those from the array at index 5 and then those at
    // index 8, and either array may be absent.
    List<DebugFlags> experiments = new ArrayList<DebugFlags>();
    addExperiments(experiments, json, jsonKeys[5], appConfig);
    addExperiments(experiments, json, jsonKeys[8], appConfig);
    Long maxVersion = json.optLong(jsonKeys[4], -1); //If maxVersion is missing, set to -1
	if(maxVersion == -1){ //-1 indicates missing maxVersion, remove the -1 before passing to ApptimizeTest object
		maxVersion = null;
	}
    return new ApptimizeTest(primaryGoals, secondaryGoals, testId,
                             sourceId, name, type, description,
                             experiments, maxVersion, priority, weight);
  }

  /**
   * Appends one DebugFlags per array element. The list is left unchanged when the key is missing
   * or does not hold an array, and a non-object element makes getJSONObject throw.
   */
  private static void addExperiments(List<DebugFlags> experiments, JSONObject json, String key, AppConfig appConfig) throws JSONException {
    JSONArray array = json.optJSONArray(key);
    if (array!=null) {
      for (int i=0; i<array.length(); i++) {
        experiments.add(DebugFlags.fromJson(array.getJSONObject(i), appConfig));
      }
    }
  }

  /**
   * The goal sets write their own fields into the shared object first. Optional fields follow only
   * when present: sourceId and maxVersion when non-null, type when it has a name, experiments when
   * the list is non-empty, and name and description when they differ from the entries at 13 and
   * 16.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();

    primaryGoals.toJson(json);
    secondaryGoals.toJson(json);

    json.put(jsonKeys[14], testId);
    json.put(jsonKeys[20], priority);
    json.put(jsonKeys[21], weight);

    if (null != sourceId) {
      json.put(jsonKeys[19], sourceId);
    }
    // name and description are dereferenced without a null check; fromJson always supplies both,
    // but the public constructor does not enforce it.
    if (!name.equals(jsonKeys[13])) {
      json.put(jsonKeys[12], name);
    }
    if (null != type && null != type.getTypeName()) {
      json.put(jsonKeys[17], type.getTypeName());
    }
    if (!description.equals(jsonKeys[16])) {
      json.put(jsonKeys[18], description);
    }
    if (!experiments.isEmpty()) {
      JSONArray array = new JSONArray();
      for (DebugFlags experiment : experiments) {
        array.put(experiment.toJson());
      }
      json.put(jsonKeys[15], array);
    }
    if (null != maxVersion) {
      json.put(jsonKeys[22], maxVersion);
    }

    return json;
  }

  public String getName() {
    return name;
  }

  public Long getSourceId() {
    return sourceId;
  }

  public ApptimizeTestType getType() {
    return type;
  }

  public List<DebugFlags> getExperiments() {
    return experiments;
  }

  /**
   * Any-conditions come from the primary goal set and all-conditions from the secondary set, and
   * both JSON methods below read only the any list.
   */
  @Override
  public List<Condition> getAnyConditions() {
    return primaryGoals.getAll();
  }

  @Override
  public List<Condition> getAllConditions() {
    return secondaryGoals.getAll();
  }

  @Override
  public Long getId() {
    return Long.valueOf(testId);
  }

  public long getTestId() {
    return testId;
  }

  public int getPriority() {
    return priority;
  }

  public int getWeight() {
    return weight;
  }

  public String getDescription() {
    return description;
  }

  public Long getMaxVersion() { return maxVersion; }

  //------------------------------------------------------------------------------

  /**
   * Filters the primary goals of this test against the given request.
   * @return A json array
   */
  @Override
  public JSONArray getEventsJson(Request r) throws JSONException {
    return Condition.collectJson(Condition.filterMatching(getAnyConditions(), r), r);
  }

  /**
   * Filters the primary goals of this test against the given request.
   * @return A json array
   */
  @Override
  public JSONArray getSessionsJson(Request r) throws JSONException {
    // Same input as getEventsJson but the opposite filter, so it keeps the conditions that do not
    // match r.
    return Condition.collectJson(Condition.filterNotMatching(getAnyConditions(), r), r);
  }

  @Override
  public boolean accept(TypeVisitor v) {
    return v.visit(this);
  }

  @Override
  public List<ConfigNode> getChildren() {
    // Copies the experiments into a new list before wrapping it, so later changes to this test's
    // list do not show through and callers cannot modify the view.
    return Collections.<ConfigNode>unmodifiableList(new ArrayList(getExperiments()));
  }
}
