package com.renvaro.business.comms;

import android.accounts.OperationCanceledException;

import com.renvaro.business.AuthenticationException;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.common.AutoResetEvent;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;

/**
 * Base class of all communications requests.
 */
public abstract class CommsRequest implements Closeable {
    /**
     * Indicates that there's no timeout for a request.
     */
    public static final int InfiniteTimeout = -1;

    /**
     * A single static lock shared by every request, so close() and isClosed() on any instance
     * serialize against each other. It guards only _closed; the other flags are read and written
     * without it.
     */
    private static final Object _closeFlagWaitLock = new Object();

    private boolean _canRetry;
    private boolean _cancelled;
    private boolean _closed;
    private boolean _connectOnSend;
    private Throwable _exception;
    private boolean _sent;
    private boolean _timedOut;
    private boolean _waiting;
    private int _priority;
    private int _timeout;
    private DateTime _createdAt;
    private String _name;
    private CommsDirection _direction;
    /**
     * Created unsignalled. endWait() always signals it, even when no thread is waiting, and
     * waitOne() blocks on it.
     */
    private AutoResetEvent _waitHandle = new AutoResetEvent(false);

    /**
     * Creates a new instance.
     *
     * @param name      The name for this request.
     * @param direction The comms direction for this request.
     * @param priority  The priority for this request.
     */
    public CommsRequest(String name, CommsDirection direction, int priority) {
        _name = name;
        _direction = direction;
        _priority = priority;
        // Every request starts with no time limit. waitOne() treats any value of -1 or lower as
        // unbounded.
        _timeout = CommsRequest.InfiniteTimeout;

        /*
         * Record the date/time the communication was created.
         */
        _createdAt = new DateTime();
    }

    /**
     * Resets flags and runs the action.
     *
     * @exception android.accounts.OperationCanceledException
     * @exception AuthenticationException
     * @exception RequestedServiceNotAvailableException
     * @exception ServiceUnavailableException
     * @exception InvalidResultException
     * @exception java.io.IOException
     */
    public void action()
            throws OperationCanceledException, AuthenticationException, RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException, TimeoutException {
        // Clearing these first lets a request that is run again start from a clean state.
        // _cancelled, _timedOut and _canRetry are not reset here.
        _sent = false;
        _exception = null;
        // doAction() reports an expected failure by calling sendFailed(), not by throwing. If it
        // throws, sendSucceeded() is skipped and _sent stays false.
        doAction();

        /*
         * The exception object has a value only if sendFailed has been called.
         */
        if (_exception == null) {
            sendSucceeded();
        }
    }

    /**
     * Cancels the request.
     * No action will be taken if the request is cancelled after it has
     * already been sent.
     */
    public void cancel() {
        // Once sent, a cancel is ignored, so a request that has already gone out keeps its success
        // or failure result. endWait() wakes any thread blocked in waitOne() so it can see the
        // cancel.
        if (!_sent) {
            _cancelled = true;
            endWait();
        }
    }

    /**
     * Close this object and ensure all of its resources are released.
     */
    @Override
    public void close() {
        // Repeated calls are harmless: only the first logs and destroys the wait handle.
        synchronized (_closeFlagWaitLock) {
            if (!_closed) {
                EventLog.addLogEntry(LogSeverity.Trace, "CommsRequest: Disposing " + getName());

                if (_waitHandle != null) {
                    _waitHandle.destroy();
                }

                _closed = true;
            }
        }
    }

    /**
     * Performs the action for this request.
     * When this method returns, if an exception has not been thrown, the
     * request is considered to have been processed successfully.
     *
     * @exception android.accounts.OperationCanceledException
     * @exception AuthenticationException
     * @exception RequestedServiceNotAvailableException
     * @exception ServiceUnavailableException
     * @exception InvalidResultException
     * @exception java.io.IOException
     */
    public abstract void doAction()
            throws OperationCanceledException, AuthenticationException, RequestedServiceNotAvailableException, ServiceUnavailableException, InvalidResultException, IOException, TimeoutException;

    /**
     * Ends a wait on this request if there is one in progress.
     */
    public void endWait() {
        // Clearing the flag here means a second endWait() for the same wait logs the warning. The
        // handle is signalled either way.
        if (_waiting) {
            _waiting = false;
        } else {
            EventLog.addLogEntry(LogSeverity.Warning, "Called endWait() on a request that's not waiting - flag will be set anyway");
        }
        _waitHandle.set();
    }

    /**
     * Returns the value indicating whether or not this request can be retried.
     *
     * @return <see langword="true"/> if this request can be retried;
     * false otherwise.
     */
    public boolean getCanRetry() {
        return _canRetry;
    }

    /**
     * Returns the value indicating whether the request was cancelled or not.
     * Note that it is possible to be not sent and not cancelled.
     */
    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Returns the flag indicating whether the target business needs to
     * perform a connect before it can send this request.
     */
    public boolean getConnectOnSend() {
        return _connectOnSend;
    }

    /**
     * The date at which the request was created.
     */
    public DateTime getCreatedAt() {
        return _createdAt;
    }

    /**
     * Returns the direction of the request.
     */
    public CommsDirection getDirection() {
        return _direction;
    }

    /**
     * The exception that was thrown when processing this request, or null
     * if no exception was thrown.
     */
    public Throwable getException() {
        return _exception;
    }

    /**
     * Returns the name of the request.
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the priority.
     */
    public int getPriority() {
        return _priority;
    }

    /**
     * Returns the value indicating whether the request has been sent.
     * This will be true if the request has been sent successfully or
     * if an exception occurred whilst attempting to send the request.
     */
    public boolean getSent() {
        return _sent;
    }

    /**
     * Returns the value indicating whether the request has been successfully
     * sent.
     */
    public boolean getSucceeded() {
        // action() never checks _cancelled, so a request cancelled before sending and then run
        // anyway still reports false here.
        return _sent && !_cancelled && _exception == null;
    }

    /**
     * Returns the value indicating whether or not the request timed out.
     */
    public boolean getTimedOut() {
        return _timedOut;
    }

    /**
     * Returns the timeout value of the request.
     */
    public int getTimeout() {
        return _timeout;
    }

    /**
     * Returns the value indicating whether this object has been closed.
     */
    public boolean isClosed() {
        synchronized (_closeFlagWaitLock) {
            return _closed;
        }
    }

    /**
     * Returns the value indicating whether or not the request is an internal
     * completion tracking task.
     * This always returns <see langword="false"/> for CommsRequest.
     */
    public boolean isTaskCompletionRequest() {
        return false;
    }

    /**
     * Flags the request as having been sent but failed with an exception.
     *
     * @param ex Exception.
     */
    public void sendFailed(Throwable ex, boolean canRetry) {
        // This is the only place _canRetry is written, so it keeps the value from the last failure
        // even after a later success. Marking the request as sent makes getSent() true on failure
        // as well.
        _exception = ex;
        _canRetry = canRetry;
        _sent = true;
    }

    /**
     * Flags the request as having been sent successfully.
     */
    public void sendSucceeded() {
        _exception = null;
        _sent = true;
    }

    /**
     * Sets the flag indicating whether the target business needs to
     * perform a connect before it can send this request.
     */
    public void setConnectOnSend(boolean value) {
        _connectOnSend = value;
    }

    /**
     * The priority.
     */
    public void setPriority(int value) {
        _priority = value;
    }

    public void setSent(boolean value) {
        _sent = value;
    }

    /**
     * The timeout value.
     */
    public void setTimeout(int value) {
        _timeout = value;
    }

    /**
     * Will wait on the internal wait handle for a maximum of Timeout
     * milliseconds (if the timeout value is not -1 which indicates infinite
     * timeout; in this case, the calling thread is put to sleep indefinitely
     * until another thread calls endWait() which will set this flag and wake
     * the waiting thread).
     */
    public boolean waitOne() throws InterruptedException {
        LogSeverity severity = LogSeverity.Trace;
        EventLog.addLogEntry(severity, "CommsRequest::waitOne() called on " + this.getClass().getSimpleName());
        boolean completed = true;
        // A closed or already-waiting request returns true at once without blocking. Callers
        // cannot tell this apart from a signalled wait.
        if (_waiting || isClosed()) {
            if (isClosed()) {
                EventLog.addLogEntry(severity, "CommsRequest: " + this.getName() + " asked for wait but is closed, so returning");
            } else if (_waiting) {
                EventLog.addLogEntry(severity, "CommsRequest: " + this.getName() + " asked for wait but is already waiting, so returning");
            }
        } else {
            _waiting = true;
            EventLog.addLogEntry(severity, "CommsRequest::waitOne() stage 2 on " + this.getClass().getSimpleName());
            // Any timeout of -1 or lower waits without limit. A timeout of 0 takes the timed
            // branch. For example, 5000 waits at most 5 seconds.
            if (_timeout <= CommsRequest.InfiniteTimeout) {
                _waitHandle.waitOne();
            } else {
                completed = _waitHandle.waitOne(_timeout, TimeUnit.MILLISECONDS);
            }

            EventLog.addLogEntry(severity, "CommsRequest: " + this.getName() + " exited wait");

            if (!completed) {
                // Set only here and never cleared in this class, so it stays true for later waits.
                _timedOut = true;
                EventLog.addLogEntry(severity, "CommsRequest: " + this.getName() + " timed out");
            }

            // Cleared so a later waitOne() can block again.
            _waiting = false;
        }

        return completed;
    }
}
