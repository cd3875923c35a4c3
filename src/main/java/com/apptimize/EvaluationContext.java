/*
 * A bundle of the inputs that targeting is checked against in one run, held in final fields. Each
 * with method returns a new context that differs in one field, so deriving a context never changes
 * the original. The maps are stored as passed and not copied, so a caller's later change to a map
 * shows in every context that shares it.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

final class EvaluationContext {
    private final AttributeProvider attributeProvider;
    private final Map<String, Object> attributes;
    private final Map<String, Object> metadata;
    private final Map<String, Boolean> serviceFlags;
    private final Map<String, Set<String>> groups;
    private final Settings configuration;
    private final int version;

    EvaluationContext(AttributeProvider attributeProvider, Map<String, Object> attributes, Map<String, Object> metadata,
                      Map<String, Boolean> serviceFlags, Map<String, Set<String>> groups, Settings configuration, int version) {
        this.attributeProvider = attributeProvider;
        this.attributes = attributes;
        this.metadata = metadata;
        this.serviceFlags = serviceFlags;
        this.groups = groups;
        this.configuration = configuration;
        this.version = version;
    }

    EvaluationContext withServiceFlags(Map<String, Boolean> flags) {
        return new EvaluationContext(attributeProvider, attributes, metadata, flags, groups, configuration, version);
    }

    EvaluationContext withGroups(Map<String, Set<String>> newGroups) {
        return new EvaluationContext(attributeProvider, attributes, metadata, serviceFlags, newGroups, configuration, version);
    }

    /**
     * Example: ctx.withVersion(3) reports version 3 while ctx keeps its own version, and all other
     * fields are the same objects.
     */
    EvaluationContext withVersion(int newVersion) {
        return new EvaluationContext(attributeProvider, attributes, metadata, serviceFlags, groups, configuration, newVersion);
    }

    AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * CustomCriterion looks up its value here by the criterion's name.
     */
    Map<String, Object> getMetadata() {
        return metadata;
    }

    Map<String, Boolean> getServiceFlags() {
        return serviceFlags;
    }

    Map<String, Set<String>> getGroups() {
        return groups;
    }

    Settings getConfiguration() {
        return configuration;
    }

    int getVersion() {
        return version;
    }
}
