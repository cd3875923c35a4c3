/*
 * Immutable record of one applied instant update or winner, passed out to the app: Lombok's
 * @Getter generates a public getter for every field, while the package-private constructor means
 * only this package creates instances.
 */
package com.apptimize;

import lombok.Getter;

/**
 * An instant update or a winner applied to a variable of the app.
 */
@Getter
public class ApptimizeInstantUpdateOrWinnerInfo {
    /**
     * Tells which kind of change this record describes; the winner pair and the update pair of
     * value and variable name sit side by side.
     */
    final InstantUpdateType type;
    final Object winningValue;
    final String winnerVariableName;
    final Object updateValue;
    final String updateVariableName;
    final Object declaredValue;
    final String valueType;
    final String userId;
    final String appKey;

    ApptimizeInstantUpdateOrWinnerInfo(InstantUpdateType type, Object winningValue, String winnerVariableName, Object updateValue,
            String updateVariableName, Object declaredValue, String valueType, String userId, String appKey) {
        this.type = type;
        this.winningValue = winningValue;
        this.winnerVariableName = winnerVariableName;
        this.updateValue = updateValue;
        this.updateVariableName = updateVariableName;
        this.declaredValue = declaredValue;
        this.valueType = valueType;
        this.userId = userId;
        this.appKey = appKey;
    }
}
