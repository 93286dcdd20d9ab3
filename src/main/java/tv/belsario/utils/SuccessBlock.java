/*
 * Pairs a success flag with an untyped result object. Both are set in the constructor and read
 * through the getters.
 */
package tv.belsario.utils;

public class SuccessBlock {

    boolean successStatus;

    Object info;

    public SuccessBlock(boolean successStatus, Object info) {
        this.successStatus = successStatus;
        this.info = info;
    }

    public boolean isSuccessStatus() {
        return successStatus;
    }

    public Object getInfo() {
        return info;
    }
}
