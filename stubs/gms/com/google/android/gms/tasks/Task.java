/*
 * Stand-in for the Google sign-in client (stubs/gms): the sign-in service cannot run here. Only the
 * members that the framework calls; see README.
 */
package com.google.android.gms.tasks;

/** A finished task: it holds either its result or the exception it failed with. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The result; the failure is thrown when it is of type exceptionType. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception))
                throw exceptionType.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
