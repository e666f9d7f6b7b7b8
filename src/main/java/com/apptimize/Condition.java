/*
 * Parses targeting conditions from JSON into a tree of Condition objects, evaluates them against a
 * Request, and writes them back out as JSON. fromJson picks a Selector from whichever key is
 * present, maps the operator to a ValueType through the operatorTypes table, and parses the value
 * as a single value, an unmodifiable list, a set, or a list of child Conditions. evaluate
 * dispatches on that ValueType: SINGLE, LIST and SET conditions resolve a value through the
 * selector and compare it, COMPOUND conditions recurse into their children, and CONFIG conditions
 * query the request's ConfigStore. Results are three-valued, with null meaning undetermined, and
 * AND, OR and NOT carry that null upward. getKeys walks the same tree to build URLs from
 * KeySelector templates, request attributes and the revision number.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Used as the log tag for every Logger call in this class.
     */
    static final String tag = Condition.class.getSimpleName();
    /**
     * Decides how value is read: COMPOUND holds a List of Condition, LIST a List of Object, SET a
     * Set of Object, and SINGLE or CONFIG a String, a Number or null.
     */
    private ValueType valueType;
    private Selector selector;
    private Operator operator;

    private Object value;
    private AppConfig resolver;

    /**
     * When true, the IN/NOT_IN scan and the AND/OR loops keep going after their result is settled
     * instead of breaking early. Being static, it affects every Condition at once.
     */
    public static boolean disabled;

    /**
     * Selectors are tried in a fixed order: value, attribute, list, context, key. A later one
     * overwrites an earlier one, so a key name beats all the others. The duplicate check after
     * parsing counts only the value, attribute and context names. Two of those together throw
     * JSONException. A list or key name combined with another selector is accepted, and the later
     * one in the order wins.
     */
    public static Condition fromJson(JSONObject json, AppConfig resolver) throws JSONException {

        Selector selector = null;
        String contextId;

        String valueName = json.optString(strings[23], null);
        if (valueName != null) {
            selector = new ValueSelector(valueName);
        }

        String attributeName = json.optString(strings[27], null);
        if (attributeName != null) {
            selector = new AttributeSelector(attributeName);
        }

        String list = json.optString(strings[30], null);
        if (list != null) {
            selector = new ListSelector(list);
        }

        contextId = json.optString(strings[24], null);
        if (contextId != null) {
            selector = new ContextSelector(contextId, resolver);
        }

        String keyType = json.optString(strings[31], null);
        if (keyType != null) {
            selector = new KeySelector(keyType);
        }

        // The operator alone fixes the ValueType, and the ValueType decides which JSON key is read
        // for the value and how it is parsed.
        Operator operator = parseOperator(json.optString(strings[25]));
        ValueType valueType = typeFor(operator);
        Object value = null;


        // A child that fails to parse is stored as a null entry, so positions are kept.
        // evaluateCompound then treats it as undetermined. If the array is absent, value stays
        // null and evaluateCompound returns null.
        if (valueType == ValueType.COMPOUND) {
            JSONArray valuesArray = json.optJSONArray(strings[19]);
            if (valuesArray != null) {
                List<Condition> values = new ArrayList<Condition>();

                for (int i = 0; i != valuesArray.length(); ++i) {
                    try {
                        Condition condition = Condition.fromJson(valuesArray.getJSONObject(i), resolver);
                        values.add(condition);
                    } catch (Exception e) {
                        // This also catches the JSONException a child throws from its own
                        // duplicate-selector check, so one bad child does not abort the parent.
                        values.add(null);
                    }
                }
                // make list unmodifiable
                value = Collections.unmodifiableList(values);
            }
        } else if (valueType == ValueType.LIST) {
            // Only String and Number entries are kept. Booleans, objects and arrays become null
            // placeholders, and evaluateList turns those into a null result unless some entry
            // matches.
            JSONArray valuesArray = json.optJSONArray(strings[26]);
            if (valuesArray != null) {
                List<Object> values = new ArrayList<Object>();

                for (int i = 0; i != valuesArray.length(); ++i) {

                    if (valuesArray.isNull(i)) {
                        values.add(null);
                    } else {
                        Object object = valuesArray.get(i);

                        if(object instanceof String || object instanceof Number){
                            values.add(valuesArray.get(i));
                        }else{
                            values.add(null);
                        }
                    }
                }
                //make list unmodifiable
                value = Collections.unmodifiableList(values);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray valuesArray = json.optJSONArray(strings[20]);
            if (valuesArray != null) {
                Set<Object> values = new HashSet<Object>();

                for (int i = 0; i != valuesArray.length(); ++i) {

                    if (valuesArray.isNull(i)) {
                        values.add(null);
                    } else {
                        Object object = valuesArray.get(i);
                        if (object instanceof String) {
                            values.add(valuesArray.get(i));
                        } else if (object instanceof Integer || object instanceof Number) {
                            // Numbers are stored as their toString form, so 5 becomes "5". A
                            // resolved set must therefore hold strings for numeric entries to
                            // intersect.
                            values.add(valuesArray.get(i).toString());
                        } else {
                            values.add(null);
                        }
                    }
                }
                //make set unmodifiable
                value = Collections.unmodifiableSet(values);
            }
        } else if (valueType == ValueType.SINGLE || valueType == ValueType.CONFIG) {
            if (json.isNull(strings[29])) {
                value = null;
            } else {
                value = json.get(strings[32]);
                // A boolean literal is dropped to null here. IS_TRUE works through compare's path
                // where a Boolean found value meets a null expected value.
                if (!(value instanceof String || value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // UNKNOWN type: the raw value is kept for toJson, but evaluate always returns null for
            // this type.
            Logger.logInfo(tag, strings[28]);
            value = json.opt(strings[22]);
        }

        int numSelectors = NullUtils.countNonNull(valueName, attributeName, contextId);
        if(numSelectors > 1) {
            throw new JSONException(strings[21]);
        }


        return new Condition(valueType, selector, operator, value, resolver);
    }

    /**
     * Mirrors fromJson. The selector writes its own key, the operator is written by name, and the
     * value is omitted when null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (selector != null) {
            selector.addToJson(json);
        }

        json.put(strings[16], operatorName(operator));

        if (value != null) {
            if (valueType == ValueType.COMPOUND) {
                @SuppressWarnings("unchecked")
                List<Condition> values = (List<Condition>) value;
                JSONArray array = new JSONArray();
                for (Condition condition : values) {
                    if(condition == null) {
                        // JSONObject.NULL keeps a failed child's position. On reparse,
                        // getJSONObject fails on that slot and fromJson records null again, so the
                        // list shape survives a round trip.
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(condition.toJson());
                    }

                }

                json.put(strings[14], array);
            } else if (valueType == ValueType.LIST) {
                @SuppressWarnings("unchecked")
                List<Object> values = (List<Object>) value;
                JSONArray array = new JSONArray();
                for (Object object : values) {
                    array.put(object);
                }

                json.put(strings[18], array);
            } else if (valueType == ValueType.SET) {
                @SuppressWarnings("unchecked")
                Set<Object> values = (Set<Object>) value;
                JSONArray array = new JSONArray();
                // HashSet iteration order is unspecified, so the array order for a SET may differ
                // between runs.
                for (Object object : values) {
                    array.put(object);
                }

                json.put(strings[17], array);
            } else {
                json.put(strings[15], value);
            }
        }

        return json;
    }

    /**
     * The list and each of its entries must be non-null, since toJson is called on every element.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        JSONArray array = new JSONArray();

        for(Condition condition : conditions) {
            array.put(condition.toJson());
        }

        return array;
    }

    // Returns null unless the condition compares a single value or a list.
    public JSONObject toJsonWithContext(Request request) throws JSONException {
        // The value resolved from the request is added beside the condition's own fields. If it
        // resolves to null, org.json's put with a null value removes the key instead of storing
        // it.
        if(this.valueType == ValueType.SINGLE || this.valueType == ValueType.LIST){

            JSONObject json = this.toJson();
            Object resolvedValue = this.resolveValue(request);

            json.put(strings[4], resolvedValue);
            return json;
        }
        return null;
    }

    /**
     * Only a definite true counts. Null, meaning undetermined, is treated like false. Condition
     * defines no equals or hashCode, so the set holds distinct instances.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, Request request) {
        Set<Condition> matching = new HashSet<Condition>();

        for(Condition condition : conditions) {
            Boolean evaluation = condition.evaluate(request);

            if(evaluation != null && evaluation) {
                matching.add(condition);
            }
        }

        return matching;
    }

    /**
     * The result holds every condition whose evaluation was false or null. Each condition is
     * evaluated once, inside filterMatching.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, Request request){

        Set NotMatching = new HashSet(conditions);
        Set Matching = Condition.filterMatching(conditions, request);

        NotMatching.removeAll(Matching);
        return NotMatching;
    }

    /**
     * Conditions whose toJsonWithContext returns null are skipped. These are the COMPOUND, SET,
     * CONFIG and UNKNOWN ones.
     */
    public static JSONArray collectJson(Collection<Condition> conditions, Request request) throws JSONException {
        JSONArray array = new JSONArray();

        for (Condition condition : conditions) {
            JSONObject json = condition.toJsonWithContext(request);

            if (json != null) {
                array.put(json);
            }
        }

        return array;
    }

    /**
     * Evaluates this condition for the given request.
     *
     * @param request the request to evaluate against
     * @return Possible return values:
     * null - value/key is missing or corrupted or operator/ValueType not supported in current context
     * true - conditions was matched
     * false - condition wasn't matched
     */
    public Boolean evaluate(Request request) {
        if(this.valueType == ValueType.UNKNOWN) {
            Logger.logInfo(tag, strings[12]);
            return null;
        }

        // These types need a selector to fetch the value under test from the request.
        if(valueType == ValueType.SINGLE || valueType == ValueType.LIST || valueType == ValueType.SET) {

            if (selector == null) {
                Logger.logImportantWarning(tag, strings[13]);
                return null;
            }

            // The selector's answer decides how compareString treats strings. With true, ordering
            // uses compareVersions. With false, only case-insensitive equality and inequality are
            // possible.
            boolean found = selector.usesVersionComparison(request);

            Object foundValue = resolveValue(request);

            // A missing value makes the condition undetermined. resolveValue has already told the
            // selector through onValueMissing.
            if (foundValue == null) {
                return null;
            }

            if (valueType == ValueType.SINGLE) {
                return evaluateValue(foundValue, found);
            } else if (valueType == ValueType.LIST) {
                return evaluateList(foundValue, found);
            } else if (valueType == ValueType.SET) {
                return evaluateSet(foundValue);
            }

            return false;
        } else if (valueType == ValueType.COMPOUND) {
            return evaluateCompound(request);
        } else if (valueType == ValueType.CONFIG) {
            // CONFIG conditions ignore the selector and read the named entry from the request's
            // ConfigStore.
            return evaluateLeaf(request.getConfigStore());
        }

        // Reached for any ValueType not handled above.
        String errorString = strings[11] + valueType;

        Logger.logError(tag, errorString);
        return null;
    }

    private Boolean evaluateValue(Object foundValue, boolean containerLoadedFromCloud) {
        if (valueType != ValueType.SINGLE) {
            throw new IllegalStateException();
        }

        if (foundValue == null) {
            Logger.logInfo(tag, strings[71]);
            return null;
        }

        // The found value is compared with the stored value using this condition's own operator.
        return compare(foundValue, operator, value, containerLoadedFromCloud);
    }

    /**
     * The found value's runtime type picks the comparison. When one side is a Number and the other
     * a String, the String is first parsed as a double. For example, a found Integer 3 and a
     * stored "3.0" become 3.0 and 3.0, so EQUALS gives true. If the parse fails, the types stay
     * mismatched and the branch below returns null. Found types other than String, Number and
     * Boolean give null.
     */
    private static Boolean compare(Object foundValue, Operator operator, Object value, boolean containerLoadedFromCloud) {
        /*
         * Return types:
         * null - value/key can't be found or corrupted or operator/ValueType not supported in current context
         * true - conditions was matched
         * false - condition wasn't matched
         */

        if (foundValue == null) {
            return null;
        }

        if (foundValue instanceof Number && value instanceof String) {
            try {
                // If parsing fails, value stays a String and the Number branch rejects it with
                // null.
                value = Double.valueOf((String) value);
            }catch (NumberFormatException ignored) {}
        }

        if (foundValue instanceof String && value instanceof Number) {
            try {
                foundValue = Double.valueOf((String) foundValue);
            }catch (NumberFormatException ignored) {}
        }

        if (foundValue instanceof String) {
            if (value == null) {
                Logger.logWarning(tag, strings[42]);
                return null;
            }

            if (!(value instanceof String)) {
                Logger.logWarning(tag, strings[40] + value + strings[39] + value.getClass() + strings[34]);
                return null;
            }

            return compareString((String) foundValue, operator, (String)value, containerLoadedFromCloud);
        }else
        if (foundValue instanceof Number) {
            if (value == null) {
                Logger.logWarning(tag, strings[36]);
                return null;
            }

            if (!(value instanceof Number)) {
                Logger.logWarning(tag, strings[41] + value + strings[38] + value.getClass() + strings[37]);
                return null;
            }

            // Both sides become doubles. Integers larger than 2^53 may lose precision, and nearly
            // equal values are judged with compareNumber's tolerance.
            return compareNumber(((Number) foundValue).doubleValue(), operator, new Double(((Number) value).doubleValue()));
        }else
        if (foundValue instanceof Boolean) {
            // IS_TRUE has no stored value, as fromJson drops booleans, so the found Boolean itself
            // is the result.
            if (value == null && operator == Operator.IS_TRUE) {
                return (Boolean) foundValue;
            }

            if (!(foundValue instanceof Boolean)) {
                return null;
            }

            if (!(value instanceof String)) {
                return null;
            }

            // A Boolean is compared only against one of the two stored literal strings. Any other
            // string is logged and gives null.
            if (value.equals(strings[43])) {
                value = true;
            } else if (value.equals(strings[44])) {
                value = false;
            } else {
                Logger.logWarning(tag, strings[35] + value);
                return null;
            }

            return compareBoolean(((Boolean) foundValue).booleanValue(), operator, ((Boolean) value).booleanValue());
        }

        return null;
    }

    /**
     * Only EQUALS is defined for booleans. Every other operator returns null.
     */
    private static Boolean compareBoolean(boolean value, Operator operator, boolean expected) {
        Logger.logImportantVerbose(tag, strings[67] + operatorName(operator) + strings[68] + value + strings[69] + expected);

        if(operator == Operator.EQUALS) return ( value == expected );

        Logger.logWarning(tag, strings[70] + operator);
        return null;
    }

    /**
     * The differences are judged against a tolerance of 1e-8, so values closer than that count as
     * equal. For example, 0.1+0.2 against 0.3 gives a diff near 5.5e-17: EQUALS is true,
     * GREATER_THAN is false and LESS_THAN_OR_EQUAL is true. Operators not listed return null.
     */
    private static Boolean compareNumber(double value, Operator operator, double expected) {
        Logger.logImportantVerbose(tag, strings[61] + operatorName(operator) + strings[62] + value + strings[60] + expected);
        double epsilon = 0.00000001;
        double diff = value - expected;

        if(operator == Operator.EQUALS)
            return Math.abs(diff) < epsilon;
        if(operator == Operator.NOT_EQUALS)
            return Math.abs(diff) > epsilon;
        if(operator == Operator.GREATER_THAN)
            return diff > epsilon;
        if(operator == Operator.GREATER_THAN_OR_EQUAL)
            return diff > -epsilon;
        if(operator == Operator.LESS_THAN)
            return diff < -epsilon;
        if(operator == Operator.LESS_THAN_OR_EQUAL)
            return diff < epsilon;

        return null;
    }

    /**
     * The regex operators are checked first, so they work whatever the version flag says. Without
     * the flag, only EQUALS and NOT_EQUALS give an answer. With it, all six relations go through
     * compareVersions.
     */
    private static Boolean compareString(String value, Operator operator, String expected, boolean containerLoadedFromCloud){
        Logger.logImportantVerbose(tag, strings[64] + operatorName(operator) + strings[66] + value + strings[65] + expected);

        // Any value matches REGEX
        if(operator == Operator.MATCHES_REGEX)
            return matchesRegex(value, expected);

        // Any value doesn't match REGEX
        if(operator == Operator.NOT_MATCHES_REGEX){
            Boolean matches = matchesRegex(value, expected);
            if (matches == null) return null;
            // An invalid pattern stays null rather than becoming true, so a broken regex never
            // counts as a non-match.
            return !matches;
        }

        // Without version comparison only case-insensitive equality and inequality are supported
        if (!containerLoadedFromCloud) {
            if(operator == Operator.EQUALS)
                return value.toLowerCase().equals(expected.toLowerCase());

            if(operator == Operator.NOT_EQUALS)
                return !value.toLowerCase().equals(expected.toLowerCase());

            return null;
        }

        try {
            // Version equality compares only the numbers that compareVersions extracts, so strings
            // that differ elsewhere can compare equal.
            if(operator == Operator.EQUALS)
                return compareVersions(value, expected) == 0;

            if(operator == Operator.NOT_EQUALS)
                return compareVersions(value, expected) != 0;

            if(operator == Operator.GREATER_THAN)
                return compareVersions(value, expected) > 0;

            if(operator == Operator.GREATER_THAN_OR_EQUAL)
                return compareVersions(value, expected) >= 0;

            if(operator == Operator.LESS_THAN)
                return compareVersions(value, expected) < 0;

            if(operator == Operator.LESS_THAN_OR_EQUAL)
                return compareVersions(value, expected) <= 0;
            return null;
        }catch(NumberFormatException e) {
            Logger.logError(tag, strings[63], e);
            return null;
        }
    }

    /**
     * The match is case-insensitive and must cover the whole string, because it uses matches()
     * rather than find(). The pattern is compiled on every call, and a syntax error gives null.
     */
    private static Boolean matchesRegex(String value, String regex) {
        try {
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex, Pattern.CASE_INSENSITIVE );
            java.util.regex.Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        } catch (PatternSyntaxException exception) {
            Logger.logImportantError(tag, strings[72] + regex);
            return null;
        }
    }

    /**
     * Recurses through COMPOUND children, skipping null ones. Every other condition contributes
     * the URL built from its KeySelector. ApiException from resolveKey and unchecked URL errors
     * propagate to the caller of getKeys.
     */
    private void collectKeys(Set<String> map, Request request) {
        if(value != null && valueType == ValueType.COMPOUND) {
            @SuppressWarnings("unchecked")
            List<Condition> conditions = (List<Condition>) value;

            for (Condition condition : conditions) {
                if (condition != null) {
                    condition.collectKeys(map, request);
                }
            }
        } else {
            String key = resolveKey(request);

            // Excludes both a null URL, which buildUrl returns when a template placeholder has no
            // attribute, and an empty result.
            if(key != null && "".compareTo(key) != 0){
                map.add(key);
            }
        }
    }

    /**
     * Only KeySelector conditions produce a key. The selector's key names a URL template in the
     * request metadata, and a missing template throws ApiException rather than returning null.
     */
    private String resolveKey(Request request){
        if(selector instanceof KeySelector){
            String k = ((KeySelector) selector).getKey();
            String storedKey = null;
            if (k != null) {
                // The template is cast to String, so a non-String entry in the template map throws
                // ClassCastException.
                storedKey = (String) request.getMetadata().getUrlTemplates().get(k); // template stored for the key
            }

            if (storedKey == null) {
                throw new ApiException(strings[33]);
            }

            String result = buildUrl(storedKey, request.getAttributes(), request.getRevision());

            return result;
        }

        return null;
    }

    /**
     * Builds a url from a template given a map of attribute keys and values
     * @param key The template
     * @param attributes The map of attribute keys and values
     * @param appConfigRevisionVersion Value appended to the url as a parameter
     */
    public static String buildUrl(String key, Map<String, Object> attributes, int appConfigRevisionVersion) {
        // If any placeholder lacks an attribute, no URL is built and null is returned.
        String filledKey = fillTemplate(key, attributes);
        if (filledKey == null) {
            return null;
        }
        URL url;
        try {
            url = new URL(filledKey);
        } catch (java.net.MalformedURLException e) {
            // MalformedURLException is rethrown unchecked, so callers see it even though this
            // method declares nothing.
            throw sneakyThrow(e);
        }

        // The revision number is always added as a parameter, after template filling.
        url = appendParams(url, strings[73], Integer.toString(appConfigRevisionVersion));

        return url.toString();
    }

    /**
     * Fills in a template string with URL-encoded values taken by name from a map.
     * @param format    Template format string
     * @param args      Map of values to substitute
     * @return Substituted string, or null if a value is missing
     */
    static String fillTemplate(String format, Map<String, Object> args) {
        // Each match's group 1 names the attribute to insert, and its value is URL-encoded.
        // URLEncoder also percent-encodes '$' and '\', which replaceFirst would otherwise read as
        // group references or escapes.
        String filled = format;
        Pattern pattern = Pattern.compile(strings[0]);
        Matcher matcher = pattern.matcher(filled);

        while(matcher.find()){
            Object objectReplacement = args.get(matcher.group(1));

            if(objectReplacement == null){
                return null;
            }

            String toReplace;
            try{
                toReplace = URLEncoder.encode(objectReplacement.toString(), strings[1]);
            }catch( java.io.UnsupportedEncodingException exception){
                throw sneakyThrow(exception);
            }

            // After each substitution, the matcher is rebuilt over the new string. Its region
            // begins at the match start plus the inserted length, so the next search starts after
            // the value just inserted. For example, a match at 10 replaced by a 7-character value
            // resumes at 17.
            filled = matcher.replaceFirst(toReplace);
            int matcherPointer = matcher.start(0) + toReplace.length();

            matcher = pattern.matcher(filled);
            matcher.region(matcherPointer, filled.length());
        }
        return filled;
    }

    /**
     * Given a URL, appends URL-encoded GET parameters to it
     * @param url           The url to have parameters added to it
     * @param paramName     The name of the parameter to add
     * @param paramValue    The value of the parameter to add
     */
    static URL appendParams(URL url, String paramName, String paramValue) {
        String suffix = url.getQuery() == null || url.getQuery().length() == 0 ? "" : "";

        // Encoding errors and a malformed resulting URL are both rethrown unchecked through
        // sneakyThrow.
        try {
            suffix += URLEncoder.encode(paramName.toString(), strings[81]) + "";
            suffix += URLEncoder.encode(paramValue.toString(), strings[82]);

            return new URL(url.toString() + suffix);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * A fresh set on each call. Duplicate URLs from different children collapse into one entry.
     */
    public Set<String> getKeys(Request request) {
        Set<String> keys = new HashSet<String>();

        collectKeys(keys, request);

        return keys;
    }

    /**
     *
     * @param left Version string being tested
     * @param right Version string reference
     * @return Returns 1 if left is newer than right, -1 if left is older than right, and 0 if they are equal.
     */
    static int compareVersions(String left, String right) {
        Pattern numberPattern = Condition.numberPattern;
        Matcher leftMatcher = numberPattern.matcher(left);
        Matcher rightMatcher = numberPattern.matcher(right);

        int leftNumber = 0;
        int rightNumber = 0;

        boolean leftHasNumbers = true;
        boolean rightHasNumbers = true;


        // Runs while either side still yields a match, and a side with no match left counts as 0.
        // For example, runs 1,10 against 1,9 return 1 in the second round. Runs 1,10 against
        // 1,10,0 compare 0 with 0 in the third round and end equal. Integer.parseInt throws
        // NumberFormatException on a run too large for an int.
        while (leftHasNumbers || rightHasNumbers){
            leftNumber = 0;
            rightNumber = 0;
            leftHasNumbers = leftMatcher.find();
            if (leftHasNumbers) {
                leftNumber = Integer.parseInt(leftMatcher.group());
            }
            rightHasNumbers = rightMatcher.find();
            if (rightHasNumbers) {
                rightNumber = Integer.parseInt(rightMatcher.group());
            }

            if (leftNumber < rightNumber) return -1;
            if (leftNumber > rightNumber) return 1;
        }
        return 0;
    }

    /**
     * Private, so within this class instances come only from fromJson.
     */
    private Condition(ValueType valueType, Selector selector, Operator operator, Object value, AppConfig resolver) {
        super();
        this.valueType = valueType;
        this.selector = selector;
        this.operator = operator;
        this.value = value;
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateList(Object foundValue, boolean containerLoadedFromCloud) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Object> rValues = (List<Object>) value;

        if (foundValue == null) {
            Logger.logInfo(tag, strings[51]);
            return null;
        }

        Logger.logImportantVerbose(tag,
                  strings[54] + operatorName(operator) + strings[55] + foundValue
                + strings[57] + rValues);

        Boolean gate;
        Boolean result = false;

        for (Object rValue : rValues) {
            if (rValue == null) {
                result = null;
                Logger.logImportantVerbose(tag,strings[53] + foundValue + strings[56]);
                continue;
            }

            // After an exact match, the loop breaks unless disabled is set. If disabled is set, it
            // goes on to compare the same entry and then the rest.
            if (foundValue.equals(rValue)) {
                result = true;
                Logger.logImportantVerbose(tag, strings[50] + foundValue + strings[52] + rValue);
                if(!disabled) break;
            }

            if ((gate = compare(foundValue, Operator.EQUALS, rValue, containerLoadedFromCloud)) == null) {
                result = null;
                continue;
            }

            if (gate) {
                result = true;
                if(!disabled) break;
            }
        }

        // evaluate gate on containment
        if (result == null) {
            return null;
        }

        // negate result for not in
        if (operator == Operator.NOT_IN) {
            return !result;
        }

        // return result for in operator
        if (operator == Operator.IN) {
            return result;
        }

        // unknown operator, return null
        return null;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateSet(Object foundValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        Set<Object> sourceSet = (Set<Object>) value;

        if (foundValue == null) {
            Logger.logInfo(tag, strings[8]);
            return null;
        }

        Logger.logImportantVerbose(tag,
                strings[7] + operatorName(operator) +
                        strings[9] + foundValue +
                        strings[10] + value);

        @SuppressWarnings("unchecked")
        Set<Object> target = (Set<Object>) foundValue;

        // The stored set is copied first, because retainAll mutates its receiver and the stored
        // set is unmodifiable.
        Set<Object> intersection = new HashSet<Object>(sourceSet);
        intersection.retainAll(target);
        boolean result = !intersection.isEmpty();

        return result;
    }

    /**
     * An absent or empty child list is undetermined. AND starts true and OR starts false. A null
     * child or a null child result sets the running value to null, but scanning continues, so a
     * later decisive child can still settle it. For AND, [null, false] gives false and [true,
     * null] gives null.
     */
    private Boolean evaluateCompound(Request request) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        List<Condition> conditions = (List<Condition>) value;

        if (conditions.size() < 1) {
            Logger.logDebug(tag, strings[75]);
            return null;
        }

        if (operator == Operator.AND) {
            Boolean value = true;

            for (Condition condition : conditions) {
                if (condition == null) {
                    value = null;
                    continue;
                }

                Boolean tempEvaluation = condition.evaluate(request);

                if (tempEvaluation == null) {
                    value = null;
                    continue;
                }

                if (!tempEvaluation) {
                    value = false;
                    // Breaking here is what lets a false override earlier nulls. If disabled is
                    // set, a later null can turn the result back to null.
                    if(!disabled) break;
                }
            }

            return value;
        }

        if (operator == Operator.OR) {
            Boolean value = false;

            for (Condition condition : conditions) {
                if (condition == null) {
                    value = null;
                    continue;
                }

                Boolean tempEvaluation = condition.evaluate(request);

                if (tempEvaluation == null) {
                    value = null;
                    continue;
                }

                if (tempEvaluation) {
                    value = true;
                    if(!disabled) break;
                }
            }

            return value;
        }

        if (operator == Operator.NOT) {
            // NOT needs exactly one child and negates only a determined result.
            if (conditions.size() != 1) {
                Logger.logError(tag, strings[76]);
                return null;
            }

            Condition condition = conditions.get(0);
            if (condition == null) {
                return null;
            }

            Boolean tempEvaluation = condition.evaluate(request);
            if (tempEvaluation == null) {
                return null;
            }

            return !tempEvaluation;
        }

        // Both need exactly one child. A null child, or one that evaluates to null, counts as
        // undefined. Any determined result, true or false, counts as defined.
        if(operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED){
            if(!(conditions.size() == 1)){
                Logger.logError(tag, strings[77] + operatorName(operator) + strings[74]);
                return null;
            }
            Condition condition = conditions.get(0);
            Boolean tempEvaluation;

            if(condition == null){
                return operator == Operator.IS_UNDEFINED;
            }

            if((tempEvaluation = condition.evaluate(request)) == null){
                return operator == Operator.IS_UNDEFINED;
            }

            return !(operator == Operator.IS_UNDEFINED);
        }
        return null;
    }

    /**
     * The selector must be non-null here. evaluate checks this before it calls.
     */
    private Object resolveValue(Request request) {

        if(valueType != ValueType.SINGLE && valueType != ValueType.LIST && valueType != ValueType.SET) {
            throw new IllegalStateException(strings[80]);
        }

        Object foundValue = selector.resolve(request);

        if (foundValue == null) {
            // Lets the selector react to the miss before null is returned to the caller.
            selector.onValueMissing();
        }

        return foundValue;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateLeaf(ConfigStore snap) {
        if (value != null && value instanceof String) {
            if (operator == Operator.VALUE_IS_NULL) {
                String name = (String) value;
                // Null either when the key is absent or when its stored value is null. KEY_EXISTS
                // checks presence only.
                return (fetchValue(name, snap) == null);
            } else if (operator == Operator.VALUE_IS_NOT_NULL) {
                String name = (String) value;
                return (fetchValue(name, snap) != null);
            } else if (operator == Operator.KEY_EXISTS) {
                String name = (String) value;
                return checkAvailable(name, snap);
            } else if (operator == Operator.KEY_NOT_EXISTS) {
                String name = (String) value;
                return !checkAvailable(name, snap);
            } else if (operator == Operator.VALID_OPERATOR) {
                String versionOperatorS = (String) value;
                Operator versionOperator = parseOperator(versionOperatorS);
                return versionOperator != Operator.UNKNOWN;
            } else if(operator == Operator.INVALID_OPERATOR){
                String versionOperatorS = (String) value;
                Operator versionOperator = parseOperator(versionOperatorS);
                return versionOperator == Operator.UNKNOWN;
            } else {
                Logger.logWarning(tag, strings[2] + operatorName(operator));
                return null;
            }
        } else {
            if (operator == Operator.VALUE_IS_NULL || operator == Operator.KEY_NOT_EXISTS || operator == Operator.INVALID_OPERATOR) {
                return Boolean.TRUE;
            } else if (operator == Operator.VALUE_IS_NOT_NULL || operator == Operator.KEY_EXISTS || operator == Operator.VALID_OPERATOR) {
                return Boolean.FALSE;
            } else {
                Logger.logWarning(tag, strings[3] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Presence is checked first. A RuntimeException from getValue is logged and treated as a null
     * value, not passed up.
     */
    private static Object fetchValue(String name, ConfigStore snap) {
        if(!checkAvailable(name, snap)) return null;
        try {
            Object value = snap.getValue(name);

            if (value == null) {
                Logger.logDebug(tag, strings[46] + name);
            }

            return value;
        } catch (RuntimeException exception) {
            Logger.logError(tag, strings[45] + name, exception);

        }

        Logger.logDebug(tag, strings[47] + name);

        return null;
    }

    private static boolean checkAvailable(String name, ConfigStore snap) {
        // Presence comes from hasKey alone, so a key stored with a null value still counts as
        // present.
        boolean isPresent = snap.hasKey(name);

        if(!isPresent) {
            Logger.logDebug(tag, strings[6] + name + strings[5]);
        }

        return isPresent;
    }

    /**
     * An unrecognised string is logged but still returns UNKNOWN. That operator is absent from
     * operatorTypes, so typeFor maps it to the UNKNOWN ValueType.
     */
    static Operator parseOperator(String operatorS) {
        Operator operator = Operator.fromString(operatorS);
        if (operator == Operator.UNKNOWN) {
            Logger.logImportantWarning(tag,strings[59] + operatorS + strings[58]);
        }

        return operator;
    }

    /**
     * The operator must be non-null, since toString is called on it. UNKNOWN is logged but still
     * named.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.logWarning(tag, strings[48] + operator + strings[49]);
        }

        return operator.toString();
    }

    /**
     * Compiled once and shared by compareVersions. Each match it finds is passed to
     * Integer.parseInt.
     */
    private static final Pattern numberPattern = java.util.regex.Pattern.compile(decode(""));


    /**
     * Maps each known operator to the ValueType that fixes how its value is parsed, serialized and
     * evaluated. INTERSECTS is the only SET entry. Operators missing from the table, UNKNOWN
     * included, fall to ValueType.UNKNOWN.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();
    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);

        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOUND);

        operatorTypes.put(Operator.VALUE_IS_NULL, ValueType.CONFIG);
        operatorTypes.put(Operator.VALUE_IS_NOT_NULL, ValueType.CONFIG);
        operatorTypes.put(Operator.KEY_EXISTS, ValueType.CONFIG);
        operatorTypes.put(Operator.KEY_NOT_EXISTS, ValueType.CONFIG);
        operatorTypes.put(Operator.VALID_OPERATOR, ValueType.CONFIG);
        operatorTypes.put(Operator.INVALID_OPERATOR, ValueType.CONFIG);
    }

    static ValueType typeFor(Operator operator) {
        if(operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }

        // Logged and mapped to UNKNOWN, which makes evaluate return null for this condition.
        Logger.logWarning(tag, strings[78] + operator + strings[79]);
        return ValueType.UNKNOWN;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // index % 5 cycles through the five key values, so the sixth character uses the same
            // key as the first. XOR is its own inverse, so applying this routine twice gives back
            // the input.
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so checked exceptions pass the
        // compiler. The RuntimeException return type lets callers write "throw sneakyThrow(e)",
        // which ends the branch for the compiler even though the method never returns.
        throw (T) thrown;
    }

    /**
     * Every use in the class refers to this table by index, so entries must keep their positions.
     * Static fields initialize in text order, and this one comes last. A static initializer placed
     * above it that read strings would see null.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };
}
