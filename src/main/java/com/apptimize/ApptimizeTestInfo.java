/*
 * Value object for one test enrollment, built only inside the package and exposed to the app
 * through three public accessors; ids, dates, cycle and variant ids are readable only from package
 * code.
 */
package com.apptimize;

import java.util.Date;

/**
 * A test the user is enrolled in, as handed to the app's listeners.
 */
public class ApptimizeTestInfo {
    final String testName;
    /**
     * The boxed Long and Integer ids may be null, unlike variantId and cycle, which are
     * primitives.
     */
    final Long testId;
    final String testLabel;
    final String variantName;
    final Long codeBlockId;
    /**
     * The Date objects are stored as passed, so later changes made to them show through.
     */
    final Date activationDate;
    final Date enrollmentDate;
    final boolean participated;
    final long cycle;
    final int variantId;
    final Integer serverVariantId;
    final String userId;
    final String appKey;

    ApptimizeTestInfo(String testName, Long testId, String testLabel, String variantName, Long codeBlockId, Date activationDate, Date enrollmentDate,
            boolean participated, long cycle, int variantId, Integer serverVariantId, String userId, String appKey) {
        this.testName = testName;
        this.testId = testId;
        this.testLabel = testLabel;
        this.variantName = variantName;
        this.codeBlockId = codeBlockId;
        this.activationDate = activationDate;
        this.enrollmentDate = enrollmentDate;
        this.participated = participated;
        this.cycle = cycle;
        this.variantId = variantId;
        this.serverVariantId = serverVariantId;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
