/*
 * A Criterion whose value is found by key. The key selects a URL template from the configuration,
 * the template is filled from the context's attributes and version, and the resulting URL is
 * looked up in the context's groups.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyCriterion extends Criterion {
    private static final String field = "";
    private final String key;

    KeyCriterion(String key) {
        super(null);
        this.key = key;
    }

    static String keyOf(KeyCriterion criterion) {
        return criterion.key;
    }

    @Override
    Object getValue(EvaluationContext evaluationContext) {
        String template = evaluationContext.getConfiguration().getUrlTemplates().get(key);
        if (template == null) {
            return null;
        }
        String url = TargetingRule.buildUrl(template, evaluationContext.getAttributes(), evaluationContext.getVersion());
        // A missing template or a URL that cannot be built both yield null.
        return url == null ? null : evaluationContext.getGroups().get(url);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(field, key);
    }
}
