/*
 * Detects a two-step sequence in timestamped readings: first the state must equal the target id,
 * then a reading must carry one of the trigger ids in its additional state. checkSequence advances
 * a two-state machine and returns true once per completed sequence. The stored timestamps let a
 * step fire again only for a reading strictly newer than the one that last fired it.
 */
package com.oppo.engineermode.camera.focus.trigger;

import java.util.Set;

public class TriggerTracker {

    private enum TriggerState {WAITING_FOR_TRIGGER, TRIGGERED}

    private int mTargetId;
    private Set<Integer> mTriggerIds;

    private TriggerState mState;
    private Long mTriggerTimestamp;
    private Long mResetTimestamp;

    public TriggerTracker(int targetId, Set<Integer> triggerIds) {
        mTargetId = targetId;
        mTriggerIds = triggerIds;

        mState = TriggerState.WAITING_FOR_TRIGGER;
        mTriggerTimestamp = null;
        mResetTimestamp = null;
    }


    /**
     * Clears both timestamps so the next reading may fire either step; the current state is left
     * as it is.
     */
    public void reset() {
        mTriggerTimestamp = null;
        mResetTimestamp = null;
    }

    /**
     * Check if there was a trigger for the target in this metadata set.
     */
    public boolean checkSequence(long timestamp, Integer state, Integer additionalState) {
        boolean isStateActive = state != null && state.intValue() == mTargetId;
        boolean isTriggerActive = mTriggerIds.contains(additionalState);

        if (mState == TriggerState.WAITING_FOR_TRIGGER &&
                (mTriggerTimestamp == null || timestamp > mTriggerTimestamp) &&
                isStateActive) {
            mState = TriggerState.TRIGGERED;
            mTriggerTimestamp = timestamp;
        }

        // Both steps can fire in one call: with state equal to the target and additionalState in
        // the trigger set at timestamp 100, the first block sets TRIGGERED and 100, then this
        // block resets to waiting and returns true.
        if (mState == TriggerState.TRIGGERED &&
                (mResetTimestamp == null || timestamp > mResetTimestamp) &&
                isTriggerActive) {
            mState = TriggerState.WAITING_FOR_TRIGGER;
            mResetTimestamp = timestamp;
            return true;
        }

        return false;
    }

}
