/*
 * Forwards enrollment differences to the ExperimentController, passing every unenrollment on with
 * reason OTHER.
 */
package com.apptimize;

/**
 * Receives the enrollment differences between two fetch results.
 */
class DiffCallback {
    final ExperimentController manager;

    DiffCallback(ExperimentController manager) {
        this.manager = manager;
    }

    void onEnrolled(ExperimentRecord record) {
        manager.onEnrolled(record);
    }

    void onUnenrolled(ExperimentRecord record) {
        manager.onUnenrolled(record, Apptimize.UnenrollmentReason.OTHER);
    }
}
