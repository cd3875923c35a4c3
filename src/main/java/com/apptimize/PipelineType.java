/*
 * Passed to each fetch source to choose which operation it runs.
 */
package com.apptimize;

/**
 * The operation the fetch sources run: new data (DOWNLOAD) or the stored data again (UPLOAD).
 */
enum PipelineType {
    DOWNLOAD,
    UPLOAD
}
