package com.apptimize;

import java.util.ArrayList;

final class ExperimentFilterList extends ArrayList<ExperimentFilter> {
    ExperimentFilterList(ExperimentManager2 manager) {
        add(new ReflectiveLogSink());
        add(new TrackerBridge());
    }
}
