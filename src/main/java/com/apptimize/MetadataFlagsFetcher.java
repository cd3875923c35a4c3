/*
 * Gets the metadata state flags by running a MetadataFlagsTask on the main thread and waiting; the
 * result starts as an empty set and is returned unchanged if the task sets nothing.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class MetadataFlagsFetcher extends ApiCall<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {

    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> get() {
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result =
                new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        MainThreadExecutor.runAndWait(new MetadataFlagsTask(this, result));

        return result.get();
    }

}
