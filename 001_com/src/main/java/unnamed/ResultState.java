/*
 * Status-only payload: the three factories each return a new instance with flags set to CODE_TWO
 * (pending), CODE_THREE (failed) or CODE_FOUR (completed).
 */
package unnamed;

public final class ResultState extends ParticipantPayload {

    public static ResultState ofPending() {
        ResultState state = new ResultState();
        state.flags = StatusCode.CODE_TWO;
        return state;
    }

    public static ResultState ofFailed() {
        ResultState state = new ResultState();
        state.flags = StatusCode.CODE_THREE;
        return state;
    }

    public static ResultState ofCompleted() {
        ResultState state = new ResultState();
        state.flags = StatusCode.CODE_FOUR;
        return state;
    }

}
