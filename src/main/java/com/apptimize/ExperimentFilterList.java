/*
 * A list filled at construction with a ReflectiveLogSink followed by a TrackerBridge, in that
 * order.
 */
package com.apptimize;

import java.util.ArrayList;

final class ExperimentFilterList extends ArrayList<ExperimentFilter> {
    ExperimentFilterList(ExperimentController manager) {
        add(new ReflectiveLogSink());
        add(new TrackerBridge());
    }
}
