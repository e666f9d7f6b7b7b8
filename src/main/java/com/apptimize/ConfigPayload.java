/*
 * Holds one configuration entry built from JSON: a name, a key, targeting rules, metadata events
 * and a read-only list of variant components. fromJson builds it, filling in a default for a
 * missing or empty name or key and failing when the variants array is absent, while toJson writes
 * it back by letting the rule and event sets add their fields to the same object first. As a
 * ConfigNode it is a leaf with no children that returns metadata conditions as its all-conditions
 * list and targeting conditions as its any-conditions list, and it hands itself to a TypeVisitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPayload implements Jsonable, ConfigNode {

    private final static String[] STRINGS;

    // Decodes the string table once at class load, XOR-ing each entry with a five-value rolling key.
    static {
        final String[] strings = new String[9];
        String key = "";
        int nextByte = 0;
        int currentCipher = -1;
        // currentCipher counts finished passes starting at -1, so the default branch stores the
        // first entry; each branch then writes slot nextByte, advances nextByte and currentCipher
        // and resets key, and the case 7 pass fills slot 8 and leaves the labeled loop, which
        // fills all nine slots.
        decode:
        while (true) {
            final char[] array = key.toCharArray();
            int n = 0;
            while (n < array.length) {
                int xor;
                // The key value cycles every five characters, so for example character 7 uses 7 %
                // 5 = 2 and is XOR-ed with 85.
                switch (n % 5) {
                    case 0: {
                        xor = 82;
                        break;
                    }
                    case 1: {
                        xor = 96;
                        break;
                    }
                    case 2: {
                        xor = 85;
                        break;
                    }
                    case 3: {
                        xor = 86;
                        break;
                    }
                    default: {
                        xor = 95;
                        break;
                    }
                }
                array[n] = (char)(array[n] ^ xor);
                ++n;
            }
            // Interning makes equal entries share one String instance.
            final String s = new String(array).intern();
            switch (currentCipher) {
                default: {
                    strings[nextByte] = s;
                    nextByte = 1;
                    key = "";
                    currentCipher = 0;
                    break;
                }
                case 0: {
                    strings[nextByte] = s;
                    nextByte = 2;
                    key = "";
                    currentCipher = 1;
                    break;
                }
                case 1: {
                    strings[nextByte] = s;
                    nextByte = 3;
                    key = "";
                    currentCipher = 2;
                    break;
                }
                case 2: {
                    strings[nextByte] = s;
                    nextByte = 4;
                    key = "";
                    currentCipher = 3;
                    break;
                }
                case 3: {
                    strings[nextByte] = s;
                    nextByte = 5;
                    key = "";
                    currentCipher = 4;
                    break;
                }
                case 4: {
                    strings[nextByte] = s;
                    nextByte = 6;
                    key = "";
                    currentCipher = 5;
                    break;
                }
                case 5: {
                    strings[nextByte] = s;
                    nextByte = 7;
                    key = "";
                    currentCipher = 6;
                    break;
                }
                case 6: {
                    strings[nextByte] = s;
                    nextByte = 8;
                    key = "";
                    currentCipher = 7;
                    break;
                }
                case 7: {
                    strings[nextByte] = s;
                    break decode;
                }
            }
        }
        // Assigned only after every slot is filled, so no reader sees a partial table.
        STRINGS = strings;
    }

    private final String name;
    private final String key;
    private final RuleSet targeting;
    private final List<Component> variants;
    private final EventSet metadata;
    
    ConfigPayload(final String name, final String key, final RuleSet targeting, final EventSet metadata, final List<Component> list) {
        this.name = name;
        this.key = key;
        this.targeting = targeting;
        this.metadata = metadata;
        // The stored list is a read-only view, so callers can't add or remove variants through
        // this object, but later changes to the caller's own list still show through it.
        this.variants = Collections.unmodifiableList((List<? extends Component>)list);
    }
    
    /**
     * Reads name and key, then has RuleSet and EventSet parse their own parts from the same
     * object, and then converts the variants array into components.
     */
    public static ConfigPayload fromJson(final JSONObject jsonObject, final AppConfig appConfig) {
        try {
            // optString yields an empty string for a missing key, so both the missing and the
            // empty case fall back to the default entry.
            String name = jsonObject.optString(ConfigPayload.STRINGS[1]);
            if (name == null || "".equals(name)) {
                name = ConfigPayload.STRINGS[4];
            }
            String key = jsonObject.optString(ConfigPayload.STRINGS[3]);
            if (key == null || "".equals(key)) {
                key = ConfigPayload.STRINGS[0];
            }
            final RuleSet targeting = RuleSet.fromJson(jsonObject, appConfig);
            final EventSet metadata = EventSet.fromJson(jsonObject, appConfig);
            final JSONArray optJSONArray = jsonObject.optJSONArray(ConfigPayload.STRINGS[5]);
            // The variants array is the only required field; without it parsing stops with an
            // ApiException instead of building a payload with no variants.
            if (optJSONArray == null) {
                throw new ApiException(ConfigPayload.STRINGS[2]);
            }
            final List<Component> variants = Component.fromJsonArray(optJSONArray);
            return new ConfigPayload(name, key, targeting, metadata, variants);
        }
        catch (Throwable thrown) {
            // The throwable is rethrown unchanged, so JSON errors and the ApiException reach the
            // caller as they are, not wrapped.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Field order matters only if the rule or event set writes keys that are written again below,
     * since a later put replaces an earlier one.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        this.targeting.toJson(jsonObject);
        this.metadata.toJson(jsonObject);
        jsonObject.put(ConfigPayload.STRINGS[7], this.name);
        jsonObject.put(ConfigPayload.STRINGS[6], this.key);
        if (this.variants != null) {
            jsonObject.put(ConfigPayload.STRINGS[8], Component.toJsonArray(this.variants));
        }
        return jsonObject;
    }
    
    /**
     * Wraps this entry's key and name as a single pair in a one-element list, alongside the shared
     * variants list.
     */
    public ListItem toConfigContext() {
        final ArrayList<KeyNamePair> list = new ArrayList<KeyNamePair>();
        list.add(new KeyNamePair(this.key, this.name));
        return new ListItem(list, this.variants);
    }
    
    @Override
    public List<Condition> getAllConditions() {
        // The all-conditions list comes from the metadata event set.
        return this.metadata.getAll();
    }
    
    @Override
    public List<Condition> getAnyConditions() {
        // The any-conditions list comes from the targeting rule set.
        return this.targeting.getAll();
    }
    
    @Override
    public boolean accept(final TypeVisitor typeVisitor) {
        // Double dispatch: the visitor's overload for ConfigPayload decides what happens, and its
        // result is passed back.
        return typeVisitor.visit(this);
    }
    
    @Override
    public List<ConfigNode> getChildren() {
        // A payload is a leaf, so tree walks stop here; the empty list can't be modified.
        return Collections.emptyList();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown as is;
        // callers write "throw rethrow(x)" only so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
