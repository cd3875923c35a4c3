/*
 * Exercises targeting rule evaluation. Rules are built by reflection from a criterion, an operator
 * and a value, and evaluated against a context assembled from maps the tests fill in, plus an
 * attribute provider. evaluate returns true or false, or null when the rule cannot be decided, as
 * with a missing attribute, a type mismatch or a bad pattern. Two tests start the whole SDK
 * through startSdk to check that metadata and fetched group lists reach the controller's
 * evaluation context. The last test fetches group lists through a tag manager under both failure
 * policies.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * These maps go into every context built by context(), and each test fills only the map its
     * criteria read.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> metadata = new HashMap<>();
    private final Map<String, Boolean> flags = new HashMap<>();
    private final Map<String, Object> provided = new HashMap<>();

    /**
     * Answers the attribute operators from the provided map; a key mapped to null counts as
     * present but null.
     */
    private final AttributeProvider provider = new AttributeProvider() {
        public Map<String, Object> getAttributes() {
            return provided;
        }

        public Object getAttribute(String name) {
            return provided.get(name);
        }

        public boolean hasAttribute(String name) {
            return provided.containsKey(name);
        }
    };

    // TargetingRule.parse reads its criterion and operator under hidden (empty) JSON keys, so rules are built directly.
    private static TargetingRule rule(Criterion criterion, Operator operator, Object value) throws Exception {
        // The constructor is private, so it is opened by reflection; typeOf derives the value type
        // from the operator, and the app context is left null.
        Constructor<TargetingRule> ctor = TargetingRule.class.getDeclaredConstructor(
                ValueType.class, Criterion.class, Operator.class, Object.class, AppContext.class);
        ctor.setAccessible(true);
        return ctor.newInstance(TargetingRule.typeOf(operator), criterion, operator, value, null);
    }

    private Boolean eval(Criterion criterion, Operator operator, Object value) throws Exception {
        return rule(criterion, operator, value).evaluate(context());
    }

    /**
     * Builds a fresh context on each call, with no group lists, the current device info and 1 as
     * the last argument, so changes to the maps are seen.
     */
    private EvaluationContext context() {
        return new EvaluationContext(provider, attributes, metadata, flags,
                Collections.<String, Set<String>>emptyMap(), DeviceInfo.current(), 1);
    }

    /**
     * Serves an empty metadata document, installs the given storage before setup and flushes the
     * main thread before returning the initializer. The caller closes the server, and teardown
     * disables the SDK.
     */
    static SdkInitializer startSdk(BackendServer server, SnapshotProvider storage) {
        server.serve("/metadata", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        SdkInitializer.storageOverride = storage;
        Properties properties = new Properties();
        properties.setProperty("metadata_url", server.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "targeting-key", new ApptimizeOptions(), properties);
        MainThreadExecutor.runAndWait(new NoOpTask());
        return Apptimize.initializer;
    }

    @After
    public void stop() {
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
    }

    // Through the start: metadata set on the manager is what its rules are evaluated against.
    @Test
    public void metadataSetThroughTheStartDrivesARule() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            ExperimentController manager = startSdk(server, new EventsTest.MemoryStorage()).experimentManager;
            manager.setMetadata(MetadataKey.CUSTOM_ATTRIBUTES, "plan", "gold");
            assertEquals("gold", manager.getMetadata(MetadataKey.CUSTOM_ATTRIBUTES, "plan"));
            // The rule compares plan with Gold although gold was set, so the match must ignore
            // case.
            assertTrue(rule(new CustomCriterion("plan"), Operator.EQUALS, "Gold").evaluate(manager.createEvaluationContext()));
        }
    }

    // Group lists through the start. The group-list URL of a rule cannot be built (hidden placeholder pattern),
    // so the list is fetched by its own task; the fetched list reaches the manager's evaluation input.
    @Test
    public void groupListFetchedThroughTheStartReachesTheEvaluation() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            server.serve("/list", 200, "application/json", "[\"g\"]".getBytes(StandardCharsets.UTF_8));
            SdkInitializer init = startSdk(server, new EventsTest.MemoryStorage());
            // The tag manager's listener is the URL loader that receives fetched lists; one
            // pending fetch is counted, and no batch callback is given.
            UrlLoader loader = (UrlLoader) init.tagManager.getListener();
            String url = server.baseUrl() + "/list";
            FetchCompletionListener listener = new FetchCompletionListener(loader, new AtomicInteger(1), null, FailurePolicy.REPORT_FAILURES);
            // The task runs on the tag manager's executor and get() waits for it, so the list is
            // in place before the context is built. The list is keyed by the URL it came from.
            init.tagManager.executor.submit(new UrlRequestTask(loader, url, listener)).get();
            assertEquals(Collections.singleton("g"), init.experimentManager.createEvaluationContext().getGroups().get(url));
        }
    }

    @Test
    public void valueOperatorsCompareNumbersStringsAndBooleans() throws Exception {
        attributes.put("age", 30);
        attributes.put("os", "Android");
        flags.put("beta", true);
        // Numbers compare across types: 30 equals 30 and 30.0, and the string 40 is still compared
        // as a number. Strings compare ignoring case, while a string against the number 3 is
        // undecided.
        assertTrue(eval(new DeviceCriterion("age"), Operator.EQUALS, 30));
        assertFalse(eval(new DeviceCriterion("age"), Operator.GREATER_THAN, "40"));
        assertTrue(eval(new DeviceCriterion("age"), Operator.LESS_THAN_OR_EQUAL, 30.0));
        assertTrue(eval(new DeviceCriterion("os"), Operator.EQUALS, "android"));
        assertFalse(eval(new DeviceCriterion("os"), Operator.NOT_EQUALS, "ANDROID"));
        assertNull(eval(new DeviceCriterion("os"), Operator.EQUALS, 3));
        assertTrue(eval(new ConditionCriterion("beta", null), Operator.IS_TRUE, null));
    }

    @Test
    public void listOperatorsLookForTheValue() throws Exception {
        attributes.put("os", "B");
        // List membership ignores case and passes over entries of another type, such as 1. A null
        // entry when nothing matched makes the result undecided.
        assertTrue(eval(new DeviceCriterion("os"), Operator.IN_LIST, Arrays.asList(1, "b")));
        assertFalse(eval(new DeviceCriterion("os"), Operator.NOT_IN_LIST, Arrays.asList("a", "b")));
        assertFalse(eval(new DeviceCriterion("os"), Operator.IN_LIST, Arrays.asList("a", "c")));
        assertNull(eval(new DeviceCriterion("os"), Operator.IN_LIST, Arrays.asList("a", null)));
    }

    @Test
    public void setOperatorIntersects() throws Exception {
        metadata.put("groups", new HashSet<>(Arrays.asList("x", "y")));
        // INTERSECTS is true when the two sets share an element: {x, y} meets {y} but not {z}.
        assertTrue(eval(new CustomCriterion("groups"), Operator.INTERSECTS, Collections.singleton("y")));
        assertFalse(eval(new CustomCriterion("groups"), Operator.INTERSECTS, Collections.singleton("z")));
    }

    @Test
    public void compoundOperatorsCombineTheirRules() throws Exception {
        attributes.put("age", 30);
        TargetingRule yes = rule(new DeviceCriterion("age"), Operator.EQUALS, 30);
        TargetingRule no = rule(new DeviceCriterion("age"), Operator.EQUALS, 31);
        TargetingRule unknown = rule(new DeviceCriterion("missing"), Operator.EQUALS, 1);
        EvaluationContext ctx = context();
        // Evaluation is three-valued. AND with a false rule is false, and AND of true and
        // undecided is undecided, while OR with a true rule is true even beside an undecided one.
        // IS_UNDEFINED and IS_DEFINED ask whether the inner rule had a result, so the false rule
        // counts as defined.
        assertFalse(rule(null, Operator.AND, Arrays.asList(yes, no)).evaluate(ctx));
        assertNull(rule(null, Operator.AND, Arrays.asList(yes, unknown)).evaluate(ctx));
        assertTrue(rule(null, Operator.OR, Arrays.asList(unknown, yes)).evaluate(ctx));
        assertFalse(rule(null, Operator.NOT, Collections.singletonList(yes)).evaluate(ctx));
        assertTrue(rule(null, Operator.IS_UNDEFINED, Collections.singletonList(unknown)).evaluate(ctx));
        assertTrue(rule(null, Operator.IS_DEFINED, Collections.singletonList(no)).evaluate(ctx));
    }

    @Test
    public void rulesMissingAPartStillListTheirKeysAndResults() throws Exception {
        TargetingRule yes = rule(new DeviceCriterion("age"), Operator.EQUALS, 30);
        // A compound rule with a null child lists no keys instead of failing, and a rule without a
        // criterion still yields one entry in the matching JSON array.
        assertTrue(rule(null, Operator.AND, Arrays.asList(yes, null)).getKeys(context()).isEmpty());
        assertEquals(1, TargetingRule.toJsonArrayMatching(Collections.singletonList(rule(null, Operator.EQUALS, 1)), context()).length());
    }

    @Test
    public void attributeOperatorsAskTheProvider() throws Exception {
        provided.put("plan", "gold");
        provided.put("empty", null);
        // With no criterion, the value names the attribute to look up in the provider: plan is set
        // and not null, empty is present but null, and other is absent. IS_SUPPORTED checks the
        // value against operator names, and a null name counts as null.
        assertFalse(eval(null, Operator.IS_NULL, "plan"));
        assertTrue(eval(null, Operator.IS_NULL, "empty"));
        assertTrue(eval(null, Operator.EXISTS, "empty"));
        assertTrue(eval(null, Operator.NOT_EXISTS, "other"));
        assertTrue(eval(null, Operator.IS_SUPPORTED, "MATCHES_REGEX"));
        assertTrue(eval(null, Operator.IS_NOT_SUPPORTED, "SOUNDS_LIKE"));
        assertTrue(eval(null, Operator.IS_NULL, null));
    }

    @Test
    public void regexOperatorsMatchIgnoringCase() throws Exception {
        attributes.put("model", "Pixel 8");
        // Patterns match ignoring case, so pixel \d matches Pixel 8; a pattern that cannot compile
        // makes the rule undecided instead of throwing.
        assertTrue(eval(new DeviceCriterion("model"), Operator.MATCHES_REGEX, "pixel \\d"));
        assertTrue(eval(new DeviceCriterion("model"), Operator.NOT_MATCHES_REGEX, "nexus.*"));
        assertNull(eval(new DeviceCriterion("model"), Operator.MATCHES_REGEX, "("));
    }

    @Test
    public void versionCompareStopsAtTheHiddenNumberPattern() throws Exception {
        attributes.put("version", "1.10");
        // The number pattern is a hidden (empty) string: every match is "", parseInt fails and the rule stays undecided.
        assertNull(eval(new AppVersionCriterion("version"), Operator.GREATER_THAN, "1.9"));
        // Without version comparison the same strings compare by equality only.
        assertTrue(eval(new DeviceCriterion("version"), Operator.EQUALS, "1.10"));
    }

    @Test
    public void ruleWithMissingAttributeIsUndecided() throws Exception {
        // A missing attribute leaves even the negative list operator undecided, and an unknown key
        // does the same for INTERSECTS.
        assertNull(eval(new DeviceCriterion("nothing"), Operator.EQUALS, "x"));
        assertNull(eval(new DeviceCriterion("nothing"), Operator.NOT_IN_LIST, Arrays.asList("x")));
        assertNull(eval(new KeyCriterion("list"), Operator.INTERSECTS, Collections.singleton("x")));
    }

    @Test
    public void metadataUpdatesReportChangesAndFeedTargeting() throws Exception {
        MetadataStore store = new MetadataStore();
        // update reports whether anything changed, so setting the same value again returns false.
        // getUserAttributes shows only custom attributes, while getAllValues merges every key,
        // which lets plan feed a custom criterion. Setting plan to null counts as a change, and
        // once user metadata is cleared nothing remains.
        assertTrue(store.update(MetadataKey.CUSTOM_ATTRIBUTES, Collections.<String, Object>singletonMap("plan", "gold")));
        assertFalse(store.update(MetadataKey.CUSTOM_ATTRIBUTES, Collections.<String, Object>singletonMap("plan", "gold")));
        store.update(MetadataKey.USER_METADATA, Collections.<String, Object>singletonMap("name", "ann"));
        assertEquals("gold", store.getUserAttributes().get("plan"));
        assertFalse(store.getUserAttributes().containsKey("name"));
        metadata.putAll(store.getAllValues());
        assertTrue(eval(new CustomCriterion("plan"), Operator.EQUALS, "GOLD"));
        assertTrue(store.update(MetadataKey.CUSTOM_ATTRIBUTES, Collections.<String, Object>singletonMap("plan", null)));
        store.clear(MetadataKey.USER_METADATA);
        assertTrue(store.getAllValues().isEmpty());
    }

    @Test
    public void groupListWithOneFailedUrlUnderEachFailurePolicy() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            // The bad URL answers 404 and the good one a two-group list. With failures ignored,
            // the batch of two ends in one proceed; with failures reported, it ends in one
            // onFailure, and never in both.
            server.serve("/ok", 200, "application/json", "[\"g1\",\"g2\"]".getBytes(StandardCharsets.UTF_8));
            server.serve("/bad", 404, "text/plain", new byte[0]);
            String ok = server.baseUrl() + "/ok";
            String bad = server.baseUrl() + "/bad";

            int[] ignored = fetchTwo(FailurePolicy.IGNORE_FAILURES, bad, ok);
            assertEquals(1, ignored[0]);
            assertEquals(0, ignored[1]);

            int[] reported = fetchTwo(FailurePolicy.REPORT_FAILURES, bad, ok);
            assertEquals(0, reported[0]);
            assertEquals(1, reported[1]);
        }
    }

    // Returns {successes, failures} of the batch after fetching both URLs.
    private int[] fetchTwo(FailurePolicy policy, String bad, String ok) throws Exception {
        // The callback runs completion tasks inline and evaluates against this test's context, so
        // the results are visible as soon as both tasks return.
        TagManager manager = StorageTest.tagManager(new EventsTest.MemoryStorage());
        final int[] counts = new int[2];
        manager.setCallback(new TagCallback() {
            public void complete(Runnable task) {
                task.run();
            }

            public EvaluationContext getEvaluationContext() {
                return context();
            }
        });
        BatchCallback done = new BatchCallback() {
            void proceed() {
                counts[0]++;
            }

            void onFailure() {
                counts[1]++;
            }
        };
        UrlLoader loader = (UrlLoader) manager.getListener();
        // The counter starts at 2, so the batch callback runs once, after both requests have
        // finished.
        FetchCompletionListener listener = new FetchCompletionListener(loader, new AtomicInteger(2), done, policy);
        new UrlRequestTask(loader, bad, listener).run();
        new UrlRequestTask(loader, ok, listener).run();
        // The good list is stored under its URL, while the failed URL leaves no tag behind.
        assertEquals(new HashSet<>(Arrays.asList("g1", "g2")), manager.getSettings().getGroups().get(ok));
        assertFalse(manager.getTags().containsKey(bad));
        return counts;
    }
}
