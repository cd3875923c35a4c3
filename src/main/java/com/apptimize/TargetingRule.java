/*
 * Parses targeting rules from JSON into a tree of TargetingRule nodes and evaluates them against
 * an EvaluationContext to true, false or null, where null means the result cannot be decided. It
 * can also serialize rules back to JSON and collect URL keys from them. parse reads a criterion
 * and an operator, and the operator's entry in typeByOperator picks the value's shape: a scalar, a
 * list, a string set, nested subrules, or an attribute or operator name. evaluate dispatches on
 * that shape to one evaluator, and compound rules recurse into their subrules. JSON keys, log text
 * and the number pattern all come from a string table that the static initializer decodes when the
 * class loads.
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

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingRule {
    public static int loopGuard;

    /**
     * Maps each recognized operator to the value shape it works on. The shape decides which JSON
     * key parse reads, how toJson writes the value and which evaluator evaluate calls. An operator
     * missing from this map, such as UNRECOGNIZED, gets INVALID from typeOf.
     */
    private static final Map<Operator, ValueType> typeByOperator;

    /**
     * Compiled once from masked text and shared by every compareVersions call, which reads
     * successive matches of it from each string as integers.
     */
    private static final Pattern numberPattern;

    static final String logTag = TargetingRule.class.getSimpleName();

    /**
     * Decoded string table, filled once in the static initializer. Methods refer to entries only
     * by index, as JSON keys, charset names and pieces of log messages.
     */
    private static final String[] strings;

    private AppContext context;

    /**
     * Fixed at construction from typeOf(operator). Every evaluator first checks it matches its own
     * shape and throws IllegalStateException if it does not.
     */
    private ValueType valueType;
    /**
     * The last criterion key found by parse, or null. VALUE, LIST and SET rules then evaluate to
     * null.
     */
    private Criterion criterion;
    private Operator operator;
    /**
     * Its runtime type follows valueType. It is a String or Number for VALUE and ATTRIBUTE, an
     * unmodifiable List of String, Number or null for LIST, an unmodifiable Set of String for SET,
     * and an unmodifiable List of subrules, some possibly null, for COMPOUND. It is null when the
     * JSON had no matching entry.
     */
    private Object value;

    static {
        // The string table is stored masked and decoded once when the class loads.
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Each masked entry is decoded in place, so an index here refers to the same string
        // everywhere in the class. Decoding happens before typeByOperator and numberPattern are
        // built.
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            strings[i] = decode(masked[i]);
        }

        typeByOperator = new HashMap<Operator, ValueType>();
        typeByOperator.put(Operator.EQUALS, ValueType.VALUE);
        typeByOperator.put(Operator.NOT_EQUALS, ValueType.VALUE);
        typeByOperator.put(Operator.MATCHES_REGEX, ValueType.VALUE);
        typeByOperator.put(Operator.NOT_MATCHES_REGEX, ValueType.VALUE);
        typeByOperator.put(Operator.GREATER_THAN, ValueType.VALUE);
        typeByOperator.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.VALUE);
        typeByOperator.put(Operator.LESS_THAN, ValueType.VALUE);
        typeByOperator.put(Operator.LESS_THAN_OR_EQUAL, ValueType.VALUE);
        typeByOperator.put(Operator.IS_TRUE, ValueType.VALUE);
        typeByOperator.put(Operator.IN_LIST, ValueType.LIST);
        typeByOperator.put(Operator.NOT_IN_LIST, ValueType.LIST);
        typeByOperator.put(Operator.INTERSECTS, ValueType.SET);
        typeByOperator.put(Operator.AND, ValueType.COMPOUND);
        typeByOperator.put(Operator.OR, ValueType.COMPOUND);
        typeByOperator.put(Operator.NOT, ValueType.COMPOUND);
        typeByOperator.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        typeByOperator.put(Operator.IS_DEFINED, ValueType.COMPOUND);
        typeByOperator.put(Operator.IS_NULL, ValueType.ATTRIBUTE);
        typeByOperator.put(Operator.IS_NOT_NULL, ValueType.ATTRIBUTE);
        typeByOperator.put(Operator.EXISTS, ValueType.ATTRIBUTE);
        typeByOperator.put(Operator.NOT_EXISTS, ValueType.ATTRIBUTE);
        typeByOperator.put(Operator.IS_SUPPORTED, ValueType.ATTRIBUTE);
        typeByOperator.put(Operator.IS_NOT_SUPPORTED, ValueType.ATTRIBUTE);

        numberPattern = Pattern.compile(decode(""));
    }

    // XOR-unmasks a string with a repeating five-value key.
    private static String decode(String maskedValue) {
        char[] chars = maskedValue.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters. Character i is XORed with the value chosen by
            // i % 5. Because XOR undoes itself, the same step both masks and unmasks.
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns one shared instance per distinct decoded text.
        return new String(chars).intern();
    }

    /**
     * Private, so rules are built only through parse.
     */
    private TargetingRule(ValueType valueType, Criterion criterion, Operator operator, Object value,
                          AppContext context) {
        this.valueType = valueType;
        this.criterion = criterion;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * SneakyThrows lets checked JSONExceptions, from data.get or the final check, escape without a
     * throws clause. A nested call from the COMPOUND branch catches them and records a null
     * subrule.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public static TargetingRule parse(JSONObject data, AppContext context) {
        Criterion criterion = null;

        // The criterion keys are checked in a fixed order and each one found replaces the one
        // before. If several are present, the last one checked that exists in the JSON wins, so a
        // key criterion outranks a condition criterion, which outranks device, app-version and
        // custom ones.
        String customCriterion = data.optString(strings[31], null);
        if (customCriterion != null) {
            criterion = new CustomCriterion(customCriterion);
        }
        String appVersionCriterion = data.optString(strings[34], null);
        if (appVersionCriterion != null) {
            criterion = new AppVersionCriterion(appVersionCriterion);
        }
        String deviceCriterion = data.optString(strings[28], null);
        if (deviceCriterion != null) {
            criterion = new DeviceCriterion(deviceCriterion);
        }
        String conditionCriterion = data.optString(strings[30], null);
        if (conditionCriterion != null) {
            criterion = new ConditionCriterion(conditionCriterion, context);
        }
        String keyCriterion = data.optString(strings[40], null);
        if (keyCriterion != null) {
            criterion = new KeyCriterion(keyCriterion);
        }

        // If the operator text is unknown, parseOperator yields UNRECOGNIZED. typeOf then gives
        // INVALID, so the value is read by the final else branch and the rule later evaluates to
        // null.
        Operator operator = parseOperator(data.optString(strings[37]));
        ValueType valueType = typeOf(operator);
        Object value;
        if (valueType == ValueType.COMPOUND) {
            JSONArray jsonArray = data.optJSONArray(strings[27]);
            if (jsonArray == null) {
                value = null;
            } else {
                List<TargetingRule> riders = new ArrayList<TargetingRule>();
                // A subrule that fails to parse becomes a null entry rather than failing the
                // parent. This keeps its position so the list's size and order match the JSON
                // array.
                for (int i = 0; i != jsonArray.length(); i++) {
                    try {
                        riders.add(parse(jsonArray.getJSONObject(i), context));
                    } catch (Exception ignored) {
                        riders.add(null);
                    }
                }
                value = Collections.unmodifiableList(riders);
            }
        } else if (valueType == ValueType.LIST) {
            JSONArray jsonArray = data.optJSONArray(strings[33]);
            if (jsonArray == null) {
                value = null;
            } else {
                List<Object> riders = new ArrayList<Object>();
                for (int i = 0; i != jsonArray.length(); i++) {
                    if (jsonArray.isNull(i)) {
                        riders.add(null);
                        continue;
                    }
                    Object item = jsonArray.get(i);
                    // Only strings and numbers are kept as list items. Any other JSON value, such
                    // as a nested object or a boolean, is stored as null, which evaluateList
                    // treats as unknown.
                    if ((item instanceof String) || (item instanceof Number)) {
                        riders.add(jsonArray.get(i));
                    } else {
                        riders.add(null);
                    }
                }
                value = Collections.unmodifiableList(riders);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray jsonArray = data.optJSONArray(strings[39]);
            if (jsonArray == null) {
                value = null;
            } else {
                Set<String> riders = new HashSet<String>();
                for (int i = 0; i != jsonArray.length(); i++) {
                    if (jsonArray.isNull(i)) {
                        riders.add(null);
                        continue;
                    }
                    Object item = jsonArray.get(i);
                    if (item instanceof String) {
                        riders.add((String) jsonArray.get(i));
                    } else if (item instanceof Integer || item instanceof Number) {
                        riders.add(jsonArray.get(i).toString());
                    } else {
                        riders.add(null);
                    }
                }
                value = Collections.unmodifiableSet(riders);
            }
        } else {
            if (valueType == ValueType.VALUE || valueType == ValueType.ATTRIBUTE) {
                // A null or missing entry under this key leaves the value null. Otherwise the
                // entry under the other key is read, and anything that is not a String or Number
                // is dropped to null.
                if (data.isNull(strings[35])) {
                    value = null;
                } else {
                    Object raw = data.get(strings[29]);
                    if (!(raw instanceof String) && !(raw instanceof Number)) {
                        raw = null;
                    }
                    value = raw;
                }
            } else {
                Log2.warn(logTag, strings[32]);
                value = data.opt(strings[38]);
            }
        }

        // Runs after the criteria are built. Having more than one of the custom, app-version and
        // condition criteria, as ConditionValidator counts them, rejects the whole rule with a
        // JSONException.
        if (ConditionValidator.countPresent(customCriterion, appVersionCriterion, conditionCriterion) > 1) {
            throw new JSONException(strings[36]);
        }
        return new TargetingRule(valueType, criterion, operator, value, context);
    }

    @SuppressWarnings("unchecked")
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // The criterion adds its own fields to the object. The operator is written by name even
        // when the value is null.
        if (criterion != null) {
            criterion.writeTo(jsonObj);
        }
        jsonObj.put(strings[76], operatorName(operator));

        if (value == null) {
            return jsonObj;
        }
        if (valueType == ValueType.COMPOUND) {
            List<TargetingRule> riders = (List<TargetingRule>) value;
            JSONArray array = new JSONArray();
            for (TargetingRule rider : riders) {
                // A subrule that failed to parse is written as JSONObject.NULL, keeping the array
                // aligned with the subrule list.
                if (rider == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(rider.toJson());
                }
            }
            jsonObj.put(strings[77], array);
        } else if (valueType == ValueType.LIST) {
            List<Object> riders = (List<Object>) value;
            JSONArray array = new JSONArray();
            for (Object rider : riders) {
                array.put(rider);
            }
            jsonObj.put(strings[78], array);
        } else if (valueType == ValueType.SET) {
            Set<Object> riders = (Set<Object>) value;
            JSONArray array = new JSONArray();
            for (Object rider : riders) {
                array.put(rider);
            }
            jsonObj.put(strings[74], array);
        } else {
            jsonObj.put(strings[75], value);
        }
        return jsonObj;
    }

    /**
     * Each rule's toJson output becomes one element, in list order.
     */
    public static JSONArray toJsonArray(List<TargetingRule> riders) throws JSONException {
        JSONArray array = new JSONArray();
        for (TargetingRule rider : riders) {
            array.put(rider.toJson());
        }
        return array;
    }

    /**
     * Returns null for any shape other than VALUE and LIST, and toJsonArrayMatching drops those.
     * Otherwise it returns the rule's JSON plus the criterion's current value, which is null when
     * there is no criterion.
     */
    public JSONObject toJsonWithResult(EvaluationContext evaluationContext) throws JSONException {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST) {
            return null;
        }

        JSONObject json = toJson();
        Object criterionValue = criterion != null ? resolveValue(evaluationContext) : null;
        json.put(strings[13], criterionValue);
        return json;
    }

    /**
     * Only rules whose evaluate returns TRUE are kept. Both false and null count as not matching.
     * The result is a HashSet, so the same rule object listed twice appears once.
     */
    public static Set<TargetingRule> filterMatching(List<TargetingRule> riders,
                                                    EvaluationContext evaluationContext) {
        Set<TargetingRule> out = new HashSet<TargetingRule>();
        for (TargetingRule rider : riders) {
            Boolean result = rider.evaluate(evaluationContext);
            if (result != null && result) {
                out.add(rider);
            }
        }
        return out;
    }

    /**
     * The complement of filterMatching within the input. It includes rules that evaluated to false
     * and rules that evaluated to null.
     */
    public static Set<TargetingRule> filterNotMatching(List<TargetingRule> riders,
                                                       EvaluationContext evaluationContext) {
        Set<TargetingRule> out = new HashSet<TargetingRule>(riders);
        out.removeAll(filterMatching(riders, evaluationContext));
        return out;
    }

    /**
     * Despite the name, no evaluation result filters here. Every VALUE or LIST rule is included
     * with its criterion value, and the other shapes are skipped.
     */
    public static JSONArray toJsonArrayMatching(Collection<TargetingRule> riders,
                                                EvaluationContext evaluationContext) throws JSONException {
        JSONArray out = new JSONArray();
        for (TargetingRule rider : riders) {
            JSONObject riderJson = rider.toJsonWithResult(evaluationContext);
            if (riderJson != null) {
                out.put(riderJson);
            }
        }
        return out;
    }

    /**
     * Returns null whenever a result cannot be decided. This covers an invalid operator, no
     * criterion, a missing criterion value, an unsupported operator or mismatched types. Callers
     * must handle null separately from false.
     */
    public Boolean evaluate(EvaluationContext evaluationContext) {
        if (valueType == ValueType.INVALID) {
            Log2.warn(logTag, strings[16]);
            return null;
        }

        if (valueType == ValueType.VALUE ||
                valueType == ValueType.LIST ||
                valueType == ValueType.SET) {
            if (criterion == null) {
                Log2.info(logTag, strings[14]);
                return null;
            }
            // The flag from comparesAsVersion is later passed to compareStrings. There it switches
            // string EQUALS and NOT_EQUALS from case-insensitive text comparison to version
            // comparison, and it enables the ordering operators.
            boolean exists = criterion.comparesAsVersion(evaluationContext);
            Object criterionValue = resolveValue(evaluationContext);
            if (criterionValue == null) {
                return null;
            }

            if (valueType == ValueType.VALUE) {
                return evaluateScalar(criterionValue, exists);
            }
            if (valueType == ValueType.LIST) {
                return evaluateList(criterionValue, exists);
            }
            if (valueType == ValueType.SET) {
                return evaluateSet(criterionValue);
            }
            // Not reachable, because the enclosing condition admits only the three shapes handled
            // above.
            return false;
        }

        if (valueType == ValueType.COMPOUND) {
            return evaluateCompound(evaluationContext);
        }
        if (valueType == ValueType.ATTRIBUTE) {
            return evaluateWithProvider(evaluationContext.getAttributeProvider());
        }

        Log2.error(logTag, strings[15] + valueType);
        return null;
    }

    private Boolean evaluateScalar(Object criterionValue, boolean criterionExists) {
        if (valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        }
        if (criterionValue == null) {
            Log2.warn(logTag, strings[25]);
            return null;
        }
        return compareValues(criterionValue, operator, value, criterionExists);
    }

    private static Boolean compareValues(Object criterionValue, Operator operator, Object value,
                                         boolean exists) {
        if (criterionValue == null) {
            return null;
        }

        //Handle cross type pairs when it could be valid
        if (criterionValue instanceof Number && value instanceof String) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {}
        }
        // The reverse coercion: criterion "2.5" against rule value Number 2 becomes Double 2.5, so
        // GREATER_THAN gives 0.5 > 1e-8, which is true.
        if (criterionValue instanceof String && value instanceof Number) {
            try {
                criterionValue = Double.valueOf((String) criterionValue);
            } catch (NumberFormatException ignored) {}
        }

        if (criterionValue instanceof String) {
            if(value == null) {
                Log2.info(logTag, strings[10]);
                return null;
            }
            if (!(value instanceof String)) {
                Log2.info(logTag, strings[2] + value + strings[7] + (value.getClass()) + strings[4]);
                return null;
            }
            return compareStrings((String) criterionValue, operator, (String) value, exists);
        }
        if (criterionValue instanceof Number) {
            if(value == null) {
                Log2.info(logTag, strings[1]);
                return null;
            }
            if (!(value instanceof Number)) {
                Log2.info(logTag, strings[5] + value + strings[9] + (value.getClass()) + strings[6]);
                return null;
            }
            return compareDoubles(((Number) criterionValue).doubleValue(), operator,
                                  ((Number) value).doubleValue());
        }
        // For a Boolean criterion, IS_TRUE needs no rule value and simply returns the criterion
        // itself.
        if (criterionValue instanceof Boolean && value == null && operator == Operator.IS_TRUE) {
            return (Boolean) criterionValue;
        }
        if (criterionValue instanceof Boolean && value instanceof String) {
            boolean newValue;
            // The rule value must equal one of two table strings, which mean true and false. Any
            // other text gives null. Only EQUALS is then supported, by compareBooleans.
            if (value.equals(strings[0])) {
                newValue = true;
            } else if (value.equals(strings[8])) {
                newValue = false;
            } else {
                Log2.info(logTag, strings[3] + value);
                return null;
            }
            return compareBooleans((Boolean) criterionValue, operator, newValue);
        }

        return null;
    }

    /**
     * Supports EQUALS only. Every other operator is logged and gives null.
     */
    private static Boolean compareBooleans(boolean critValue, Operator operator, boolean cmpValue) {
        Log2.verbose(logTag, strings[67] + operatorName(operator) +
                strings[66] + critValue + strings[69] + cmpValue);

        if (operator == Operator.EQUALS) {
            return critValue == cmpValue;
        }
        Log2.info(logTag, strings[68] + operator);
        return null;
    }

    private static Boolean compareDoubles(double a, Operator operator, double b) {
        Log2.verbose(logTag, strings[54] + operatorName(operator) +
                strings[52] + a + strings[53] + b);

        // Comparisons allow a tolerance of 1e-8. For example, a=1.000000001 and b=1 give
        // diff=1e-9, so EQUALS, GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL are true, while
        // GREATER_THAN and LESS_THAN are false.
        final double diff = a - b;
        final double EPSILON = 0.00000001;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < EPSILON;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > EPSILON;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > EPSILON;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -EPSILON;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -EPSILON;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < EPSILON;
        }
        // Operators without a numeric meaning, such as the regex ones or IS_TRUE, reach here and
        // give null.
        return null;
    }

    private static Boolean compareStrings(String a, Operator operator, String b, boolean exists) {
        Log2.verbose(logTag, strings[71] + operatorName(operator) +
                strings[73] + a + strings[72] + b);

        // The regex operators are checked before the comparesAsVersion flag, so they work the same
        // either way. The rule value b is the pattern and the criterion value a is the text being
        // tested.
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(a, b);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean result = matchesRegex(a, b);
            if (result == null) {
                return null;
            }
            return !result;
        }

        // Without the version flag, only case-insensitive equality is available. For example,
        // "Beta" EQUALS "beta" is true, while GREATER_THAN gives null.
        if (!exists) {
            if (operator == Operator.EQUALS) {
               return a.toLowerCase().equals(b.toLowerCase());
            }
            if (operator == Operator.NOT_EQUALS) {
                return !a.toLowerCase().equals(b.toLowerCase());
            }
            return null;
        }

        try {
            if (operator == Operator.EQUALS) {
                return compareVersions(a, b) == 0;
            } else if (operator == Operator.NOT_EQUALS) {
                return compareVersions(a, b) != 0;
            } else if (operator == Operator.GREATER_THAN) {
                return compareVersions(a, b) > 0;
            } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(a, b) >= 0;
            } else if (operator == Operator.LESS_THAN) {
                return compareVersions(a, b) < 0;
            } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                return compareVersions(a, b) <= 0;
            }
        } catch (NumberFormatException e) {
            Log2.error(logTag, strings[70], e);
            return null;
        }
        return null;
    }

    private static Boolean matchesRegex(String value, String regex) {
        try {
            // The pattern is compiled on every call with case-insensitive matching. matches()
            // requires the whole value to match, not just part of it.
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            Log2.error(logTag, strings[43] + regex);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void collectKeys(Set<String> keys, EvaluationContext evaluationContext) {
        // Compound rules contribute only their subrules' keys, skipping null subrules. A compound
        // rule with a null value falls through and is treated like a leaf.
        if (value != null && valueType == ValueType.COMPOUND) {
            List<TargetingRule> riders = (List<TargetingRule>) value;
            for (TargetingRule rider : riders) {
                if (rider != null) {
                    rider.collectKeys(keys, evaluationContext);
                }
            }
            return;
        }

        String key = resolveUrl(evaluationContext);
        // Leaves without a KeyCriterion give null here, and empty URLs are also ignored. Neither
        // is added to the set.
        if (key == null || "".compareTo(key) == 0) {
            return;
        }
        keys.add(key);
    }

    @SneakyThrows
    private String resolveUrl(EvaluationContext evaluationContext) {
        // Only key criteria have URLs. Every other rule yields null.
        if (!(criterion instanceof KeyCriterion)) {
            return null;
        }
        KeyCriterion keyCriterion = (KeyCriterion) criterion;
        String keyName = KeyCriterion.keyOf(keyCriterion);
        String urlValue = null;
        if (keyName != null) {
            urlValue = (String) evaluationContext.getConfiguration().getUrlTemplates().get(keyName);
        }
        // A null key name or a key with no template both throw ConfigException. SneakyThrows lets
        // it through undeclared, so it escapes getKeys to the caller.
        if (urlValue == null) {
            throw new ConfigException(strings[44]);
        }
        // The context's version is passed as buildUrl's experimentId parameter.
        return buildUrl(urlValue, evaluationContext.getAttributes(), evaluationContext.getVersion());
    }

    @SneakyThrows
    public static String buildUrl(String url, Map<String, Object> attributes, int experimentId) {
        // Null means some placeholder had no attribute. In that case no URL is built and the
        // caller skips the key.
        String urlValue = substitutePlaceholders(url, attributes);
        if (urlValue == null) {
            return null;
        }
        // new URL can throw MalformedURLException, which SneakyThrows passes on undeclared. The
        // experiment id is then appended as a query parameter under a fixed table key.
        URL urlObj = appendQueryParams(new URL(urlValue), strings[26],
                                       Integer.toString(experimentId));
        return urlObj.toString();
    }

    @SneakyThrows
    static String substitutePlaceholders(String value, Map<String, Object> attributes) {
        String substituted = value;
        // Group 1 of each match names the attribute to insert. The value is URL-encoded with the
        // table's charset before insertion.
        Pattern pattern = Pattern.compile(strings[42]);
        Matcher matcher = pattern.matcher(substituted);

        while (matcher.find()) {
            Object replacement = attributes.get(matcher.group(1));
            // One missing attribute abandons the whole template. For example, two placeholders
            // where only the first attribute exists return null, not a half-filled URL.
            if (replacement == null) {
                return null;
            }
            String encoded = URLEncoder.encode(replacement.toString(), strings[41]);
            substituted = matcher.replaceFirst(encoded);
            // After each replacement a new matcher is built over the updated string. Its region
            // starts where the inserted text ends, so the search resumes past the text just
            // inserted.
            int replacementEnd = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(substituted);
            matcher.region(replacementEnd, substituted.length());
        }
        return substituted;
    }

    @SneakyThrows
    static URL appendQueryParams(URL url, String key, String value) {
        String query = url.getQuery();
        String separator = (query != null && query.length() != 0) ? "" : "";
        // The key and value are each URL-encoded and added to the end of the URL's full text, so
        // the result is a new URL object.
        String keyValue = separator + URLEncoder.encode(key.toString(), strings[82]) +
                "" + URLEncoder.encode(value.toString(), strings[81]);
        return new URL(url.toString() + keyValue);
    }

    /**
     * Returns a new set on each call. It may throw ConfigException from resolveUrl when a key
     * criterion has no template.
     */
    public Set<String> getKeys(EvaluationContext evaluationContext) {
        Set<String> keys = new HashSet<String>();
        collectKeys(keys, evaluationContext);
        return keys;
    }

    /**
     * Walks the matches of both strings in step and parses each as an int. When one side runs out
     * of matches it counts as 0, so the shorter version is padded with zeros. For example, matches
     * 1,2 against 1,2,0 are equal, and 1,10 against 1,9 compare as 1. It returns -1, 0 or 1.
     */
    static int compareVersions(String a, String b) {
        Matcher matcher1 = numberPattern.matcher(a);
        Matcher matcher2 = numberPattern.matcher(b);
        boolean hasAnotherNumber1 = true;
        boolean hasAnotherNumber2 = true;

        // The loop ends only once both matchers have run out. The last pass then compares 0 with 0
        // and falls through to return 0.
        while (hasAnotherNumber1 || hasAnotherNumber2) {
            int number1 = 0;
            hasAnotherNumber1 = matcher1.find();
            if (hasAnotherNumber1) {
                number1 = Integer.parseInt(matcher1.group());
            }
            int number2 = 0;
            hasAnotherNumber2 = matcher2.find();
            if (hasAnotherNumber2) {
                number2 = Integer.parseInt(matcher2.group());
            }

            if (number1 < number2) {
                return -1;
            } else if (number1 > number2) {
                return 1;
            }
        }

        return 0;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateList(Object criterionValue, boolean criterionExists) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        List<Object> values = (List<Object>) value;
        if (criterionValue == null) {
            Log2.warn(logTag, strings[57]);
            return null;
        }

        Log2.verbose(logTag, strings[60] + operatorName(operator) +
                strings[64] + criterionValue + strings[63] + values);

        // The result starts as no match. A null list item or an undecidable comparison marks it
        // unknown, but the scan continues so a later match can still make it true. For example,
        // with items ["a", null, "b"], "b" gives true, while "c" stays null for both IN_LIST and
        // NOT_IN_LIST.
        Boolean result = false;
        for (Object otherValue : values) {
            if (otherValue == null) {
                result = null;
                Log2.verbose(logTag, strings[61] + criterionValue + strings[58]);
                continue;
            }

            // Plain equals is tried first. If it fails, compareValues runs with EQUALS so mixed
            // types still match, such as Integer 3 against Double 3.0, or "3" against 3.
            if (criterionValue.equals(otherValue)) {
                result = true;
                Log2.verbose(logTag, strings[62] + criterionValue + strings[59] +
                        otherValue);
                break;
            }
            Boolean comparisonResult = compareValues(criterionValue, Operator.EQUALS, otherValue, criterionExists);
            if (comparisonResult == null) {
                result = null;
                continue;
            }

            if (comparisonResult) {
                result = true;
                break;
            }
        }
        if (result == null) {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST) {
            return !result;
        }
        if (operator == Operator.IN_LIST) {
            return result;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateSet(Object criterionValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        Set<String> values = (Set<String>) value;
        if (criterionValue == null) {
            Log2.warn(logTag, strings[23]);
            return null;
        }

        Log2.verbose(logTag, strings[22] + operatorName(operator) +
                strings[24] + criterionValue + strings[21] + values);

        // Expects the criterion's value to be a set of strings. The result is true when at least
        // one element is shared. For example, rule {"a","b"} against criterion {"b","c"} is true,
        // while against {"c"} it is false.
        Set<String> otherValues = (Set<String>) criterionValue;
        Set<String> intersection = new HashSet<String>(values);
        intersection.retainAll(otherValues);
        return new Boolean(!intersection.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateCompound(EvaluationContext evaluationContext) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        List<TargetingRule> riders = (List<TargetingRule>) value;

        // An empty subrule list gives null rather than the AND or OR identity value.
        if (riders.size() < 1) {
            Log2.debug(logTag, strings[17]);
            return null;
        }

        if (operator == Operator.AND) {
            // A false subrule returns at once. Unknown subrules make the result null but do not
            // stop the loop, so a later false still wins. For example, [true, null, false] gives
            // false, while [true, null] gives null.
            Boolean result = true;
            for (TargetingRule rider : riders) {
                if (rider == null) {
                    result = null;
                    continue;
                }
                Boolean riderResult = rider.evaluate(evaluationContext);
                if (riderResult == null) {
                    result = null;
                } else if (!riderResult) {
                    return false;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // The mirror of AND: a true subrule returns at once, and unknowns give null only if
            // nothing is true. For example, [false, null, true] gives true, while [false, null]
            // gives null.
            Boolean result = false;
            for (TargetingRule rider : riders) {
                if (rider == null) {
                    result = null;
                    continue;
                }
                Boolean riderResult = rider.evaluate(evaluationContext);
                if (riderResult == null) {
                    result = null;
                } else if (riderResult) {
                    return true;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one subrule. Any other count, or an unknown result, gives null.
            if (riders.size() != 1) {
                Log2.error(logTag, strings[20]);
                return null;
            }
            TargetingRule rider = riders.get(0);
            if (rider == null) {
                return null;
            }
            Boolean evaluated = rider.evaluate(evaluationContext);
            if (evaluated == null) {
                return null;
            }
            return !evaluated;
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            if (riders.size() != 1) {
                Log2.error(logTag, strings[19] + operatorName(operator) +
                        strings[18]);
                return null;
            }

            TargetingRule rider = riders.get(0);
            if (rider == null) {
                return operator == Operator.IS_UNDEFINED;
            }
            Boolean evaluated = rider.evaluate(evaluationContext);
            if (evaluated == null) {
                return operator == Operator.IS_UNDEFINED;
            }
            return operator != Operator.IS_UNDEFINED;
        }
        return null;
    }

    /**
     * Evaluates attribute presence and operator support conditions against the attribute provider.
     */
    private Boolean evaluateWithProvider(AttributeProvider attributeProvider) {
        // The value names the attribute to check. For IS_SUPPORTED and IS_NOT_SUPPORTED it instead
        // names an operator, which is checked against the known operators.
        if (value != null && value instanceof String) {
            if (operator == Operator.IS_NULL) {
                // Null covers an absent attribute, a present attribute whose value is null, and a
                // provider that threw, so IS_NULL is true in all three cases.
                return lookupValue((String) value, attributeProvider) == null;
            }
            if (operator == Operator.IS_NOT_NULL) {
                return lookupValue((String) value, attributeProvider) != null;
            }
            if (operator == Operator.EXISTS) {
                return hasValue((String) value, attributeProvider);
            }
            if (operator == Operator.NOT_EXISTS) {
                return !hasValue((String) value, attributeProvider);
            }
            if (operator == Operator.IS_SUPPORTED) {
                return parseOperator((String) value) != Operator.UNRECOGNIZED;
            }
            if (operator == Operator.IS_NOT_SUPPORTED) {
                return parseOperator((String) value) == Operator.UNRECOGNIZED;
            }
            Log2.info(logTag, strings[50] + operatorName(operator));
        } else if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS ||
                operator == Operator.IS_NOT_SUPPORTED) {
            return true;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS ||
                operator == Operator.IS_SUPPORTED) {
            return false;
        } else {
            Log2.info(logTag, strings[51] + operatorName(operator));
            return null;
        }
        // Reached when the value is a string but the operator has no attribute meaning. That case
        // was logged above.
        return null;
    }

    private Object resolveValue(EvaluationContext evaluationContext) {
        if (valueType != ValueType.VALUE &&
                valueType != ValueType.LIST &&
                valueType != ValueType.SET) {
            // Only the criterion-based shapes have a criterion value to resolve. Callers reach
            // this only after checking the criterion is not null.
            throw new IllegalStateException(strings[65]);
        }

        Object value = criterion.getValue(evaluationContext);
        if (value == null) {
            // The criterion is told about the missing value before null is returned, and evaluate
            // then returns null.
            criterion.reportMissingValue();
        }
        return value;
    }

    private static Object lookupValue(String key, AttributeProvider attributeProvider) {
        // Attribute presence is checked before reading. An absent attribute gives null without
        // calling getAttribute.
        if (!hasValue(key, attributeProvider)) {
            return null;
        }
        try {
            Object value = attributeProvider.getAttribute(key);
            if (value == null) {
                Log2.debug(logTag, strings[48] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Log2.error(logTag, strings[47] + key, e);
            Log2.debug(logTag, strings[49] + key);
        }
        return null;
    }

    private static boolean hasValue(String key, AttributeProvider attributeProvider) {
        boolean hasValue = attributeProvider.hasAttribute(key);
        if (!hasValue) {
            Log2.debug(logTag, strings[46] + key + strings[45]);
        }
        return hasValue;
    }

    /**
     * Unknown operator text is logged and returned as UNRECOGNIZED, not rejected.
     */
    static Operator parseOperator(String rule) {
        Operator operator = Operator.fromString(rule);
        if (operator == Operator.UNRECOGNIZED) {
            Log2.info(logTag, strings[11] + rule + strings[12]);
        }
        return operator;
    }

    /**
     * Logs when the operator is UNRECOGNIZED but still returns its toString text.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNRECOGNIZED) {
            Log2.info(logTag, strings[80] + operator + strings[79]);
        }
        return operator.toString();
    }

    /**
     * Anything absent from typeByOperator, including UNRECOGNIZED, becomes INVALID. evaluate then
     * returns null for that rule.
     */
    static ValueType typeOf(Operator operator) {
        if (typeByOperator.containsKey(operator)) {
            return typeByOperator.get(operator);
        }
        Log2.info(logTag, strings[55] + operator + strings[56]);
        return ValueType.INVALID;
    }
}
