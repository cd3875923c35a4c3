/*
 * Holds everything stored about one fetch and round-trips it through JSON as a fixed-position
 * array under FIELDS. toJson writes eleven entries in order: five identity strings, the payload's
 * source JSON, the enrolled ids, the event id, then the signature, primary id and secondary id.
 * parse reads the same indices back and parses the payload again with ExperimentData.fromJson, so
 * both methods must change together.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored state of one experiment fetch; immutable, the with-methods return copies.
 */
class ExperimentState {
    // Key of the field array in the JSON form; hidden (empty) like every string of the tree
    static final String FIELDS = "";

    private final String clientId;
    private final String hash;
    private final String salt;
    private final String userId;
    private final String appKey;
    private final ExperimentData payload;
    private final Set<Long> enrolledIds;
    private final long eventId;
    private final String signature;
    private final String primaryId;
    private final String secondaryId;

    ExperimentState(String clientId, String hash, String salt, String userId, String appKey, ExperimentData payload,
                    Set<Long> enrolledIds, long eventId, boolean signed) {
        // The signature comes from ConditionValidator.currentSignature() only when signed is true,
        // and both identity ids start null; parse instead restores the stored signature through
        // the private constructor.
        this(clientId, hash, salt, userId, appKey, payload, enrolledIds, eventId,
                signed ? ConditionValidator.currentSignature() : null, null, null);
    }

    private ExperimentState(String clientId, String hash, String salt, String userId, String appKey, ExperimentData payload,
                            Set<Long> enrolledIds, long eventId, String signature, String primaryId, String secondaryId) {
        this.clientId = clientId;
        this.hash = hash;
        this.salt = salt;
        this.userId = userId;
        this.appKey = appKey;
        this.payload = payload;
        // Copied into an unmodifiable set, so later changes to the caller's set don't alter this
        // state.
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.eventId = eventId;
        this.signature = signature;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    ExperimentPayload getPayload() {
        return payload;
    }

    String getHash() {
        return hash;
    }

    String getSalt() {
        return salt;
    }

    String getUserId() {
        return userId;
    }

    Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    /**
     * Unlike getEnrolledIds, returns a mutable copy that the caller can change freely.
     */
    Set<Long> getEnrolledTestIds() {
        return new HashSet<Long>(enrolledIds);
    }

    long getEventId() {
        return eventId;
    }

    String getSignature() {
        return signature;
    }

    /**
     * Returns a new state; the constructor copies the ids, so the passed set is not shared with
     * it.
     */
    ExperimentState withEnrolledTestIds(Set<Long> ids) {
        return new ExperimentState(clientId, hash, salt, userId, appKey, payload, ids, eventId, signature, primaryId, secondaryId);
    }

    ExperimentState withIdentity(String primary, String secondary) {
        return new ExperimentState(clientId, hash, salt, userId, appKey, payload, enrolledIds, eventId, signature, primary, secondary);
    }

    JSONObject toJson() throws JSONException {
        JSONArray fields = new JSONArray();
        // opt writes JSONObject.NULL for a null string, so every later field keeps its index.
        fields.put(opt(clientId)).put(opt(hash)).put(opt(salt)).put(opt(userId)).put(opt(appKey));
        fields.put(payload.getSource()).put(new JSONArray(enrolledIds)).put(eventId);
        fields.put(opt(signature)).put(opt(primaryId)).put(opt(secondaryId));
        return new JSONObject().put(FIELDS, fields);
    }

    static ExperimentState parse(JSONObject json, AppContext context) throws JSONException {
        JSONArray fields = json.getJSONArray(FIELDS);
        Set<Long> ids = new HashSet<Long>();
        // Index 6 must be an array of numbers and index 7 a number, or JSONException is thrown.
        JSONArray idArray = fields.getJSONArray(6);
        for (int i = 0; i < idArray.length(); i++) {
            ids.add(idArray.getLong(i));
        }
        return new ExperimentState(str(fields, 0), str(fields, 1), str(fields, 2), str(fields, 3), str(fields, 4),
                ExperimentData.fromJson(fields.getJSONObject(5), context), ids, fields.getLong(7),
                str(fields, 8), str(fields, 9), str(fields, 10));
    }

    private static Object opt(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String str(JSONArray fields, int index) {
        // Reverses opt: a JSON null at the index becomes Java null, and anything else is read as a
        // string.
        return fields.isNull(index) ? null : fields.optString(index);
    }
}
