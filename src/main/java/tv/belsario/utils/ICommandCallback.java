/*
 * Receives the outcome of a command: its data on success, or an error.
 */
package tv.belsario.utils;

public interface ICommandCallback<T> {
    void onSuccess(T data);

    void onFailure(BelsarioError error);
}
