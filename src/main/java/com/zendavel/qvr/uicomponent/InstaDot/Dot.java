package com.zendavel.qvr.uicomponent.InstaDot;

/**
 * One page dot of {@link InstaDotView}: holds the state that picks its size and paint.
 */
public class Dot {

    /** The dot's look: the current page, a plain page, or a shrunk dot near the edge of the strip. */
    public enum State {
        ACTIVE, INACTIVE, MEDIUM, SMALL
    }

    private State mState = State.INACTIVE;

    /** Returns the dot's state. */
    public State getState() {
        return mState;
    }

    /** Sets the dot's state. */
    public void setState(State state) {
        mState = state;
    }
}
