/*
 * Reports each distinct test or test/variant exposure at most once between calls to start, both to
 * the info log and to the runtime log. Nothing is reported before the first start. Each start
 * clears the set of exposures already reported, so the same exposure is reported again after it.
 * All access to that set goes through synchronized methods.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Logs each test and variant exposure of the user once per session.
 */
final class ExposureLogger {
    static final String TAG = ExposureLogger.class.getSimpleName();

    final ExperimentController manager;
    /**
     * Exposures already reported since the last start, compared by test name and variant name.
     */
    private final Set<Exposure> logged = new HashSet<>();
    private boolean started;

    ExposureLogger(ExperimentController manager) {
        this.manager = manager;
    }

    synchronized void start() {
        logged.clear();
        started = true;
    }

    /**
     * With variant false the exposure carries only the test name, so it stays distinct from any
     * test/variant exposure of the same test.
     */
    static Exposure createExposure(ApptimizeTestInfo info, boolean variant) {
        return new Exposure(info.getTestName(), variant ? info.getEnrolledVariantName() : null);
    }

    synchronized void logExposures(Set<Exposure> exposures) {
        if (!started) {
            return;
        }
        for (Exposure exposure : exposures) {
            // add returns false for an exposure already in the set, which is how repeats within
            // one session are skipped.
            if (logged.add(exposure)) {
                Log2.info(TAG, exposure.toString());
                ApptimizeRuntime.log(exposure.toString());
            }
        }
    }

    static final class Exposure {
        final String testName;
        final String variantName;

        Exposure(String testName, String variantName) {
            this.testName = testName;
            this.variantName = variantName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Exposure)) {
                return false;
            }
            Exposure other = (Exposure) o;
            return ConditionValidator.areEqual(testName, other.testName) && ConditionValidator.areEqual(variantName, other.variantName);
        }

        @Override
        public int hashCode() {
            // Null names hash as zero; for example, test A with no variant hashes to 31 times the
            // hash of A.
            return 31 * (testName == null ? 0 : testName.hashCode()) + (variantName == null ? 0 : variantName.hashCode());
        }

        @Override
        public String toString() {
            // Prints the test name alone for test-only exposures and test/variant otherwise.
            return variantName == null ? testName : testName + "/" + variantName;
        }
    }
}
