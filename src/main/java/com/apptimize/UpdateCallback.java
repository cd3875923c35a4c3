/*
 * Maps the batch outcome to finishRequest: proceed passes true and onFailure passes false to the
 * handler's outer object.
 */
package com.apptimize;

/**
 * Ends the download request of a ResponseHandlerRunnable once its data was applied or refused.
 */
class UpdateCallback extends BatchCallback {
    final ResponseHandlerRunnable handler;

    UpdateCallback(ResponseHandlerRunnable handler) {
        this.handler = handler;
    }

    @Override
    void proceed() {
        handler.outer.finishRequest(true);
    }

    @Override
    void onFailure() {
        handler.outer.finishRequest(false);
    }
}
