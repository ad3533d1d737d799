package com.renvaro.business.comms;

import com.renvaro.business.ConnectionStatus;
import com.renvaro.business.RemoteConnectionState;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.auth.LoginFunctions;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.common.CollectionChangedListener;
import com.renvaro.common.NotifyCollectionChangedEventObject;
import com.renvaro.common.ObservableCollection;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.SecurityTokenExpiredException;
import com.renvaro.services.ServiceCallFailedException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CommsScheduler - executes service requests.
 * Requests are processed one-at-a-time from a queue constructed using a simple prioritisation scheme.
 */
public enum CommsScheduler implements RemoteConnectionState.ConnectionStatusChangeListener, CollectionChangedListener
{
    /**
     * Retrieves instance
     */
    Instance;

    private static final String _tag = "CommsScheduler";

    private static final int MAX_ERRORS_BEFORE_DISRUPTION = 3;

    private CommsSchedulerUpdatedEventSupport _eventSupport = new CommsSchedulerUpdatedEventSupport();

    /**
     * Represents the queue of requests awaiting processing
     */
    private ObservableCollection<CommsRequest> _pendingList;

    /**
     * The request that is currently being processed
     */
    private CommsRequest _currentRequest;

    /**
     * Used to provide thread safety for shared objects
     */
    private ReentrantLock _lock = new ReentrantLock();
    /**
     * For tracking errors so we can set connection disrupted if necessary
     */
    private int _conseqErrorCount = 0;

    private Set<Object> batchActivityLocks = new HashSet<>();

    /**
     * Sends the specified ServiceRequest object to the CommsScheduler.
     * Handles retrying the comms request as appropriate
     *
     * @param request         Comms Request to send
     * @param maxRetriesCount Retry limit; sending stops once the attempt index exceeds it
     */
    public void send(CommsRequest request, int maxRetriesCount)
    {
        // Each pass calls send once, so a request is sent up to maxRetriesCount + 2 times. With a
        // limit of 2, attempts run for i = 0, 1, 2 and 3, and the check 3 > 2 then returns.
        for(int i = 0; ; i++)
        {
            send(request);
            // Raising the priority after every attempt puts a retried request ahead of queued
            // requests of its former priority when it is queued again. The increment also happens
            // after the final attempt.
            request.setPriority(request.getPriority() + 1);

            if (request.getSucceeded() || request.getCancelled())
            {
                return;
            }

            if (!request.getCanRetry())
            {
                return;
            }

            if (i > maxRetriesCount)
            {
                return;
            }
        }
    }

    /**
     * Sends the specified ServiceRequest object to the CommsScheduler,
     * and waits for it to complete.
     *
     * @param request Comms Service Request to send
     */
    public void send(CommsRequest request)
    {
        if (request == null)
            throw new IllegalArgumentException("Cannot send null request!");

        EventLog.addLogEntry(_tag, LogSeverity.Information, "send() invoked on: " + request.getName() + " and hashcode: " + request.hashCode());

        // lock is acquired here, and released as appropriate below
        _lock.lock();

        // Cleared on every attempt so the end-of-send check reflects only this call's outcome.
        request.setSent(false);

        // if there are no outstanding requests, and the connection is at least as good as
        // than it needs to be, send this request ...
        if (_currentRequest == null && _pendingList.size() == 0 && RemoteConnectionState.getInstance().getConnectionState().ordinal() >= getMinimumRequiredConnectionState())
        {
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Sending request with empty queue: " + request.getName());

            // Claiming the slot while still holding the lock means any concurrent send sees a
            // current request and queues instead.
            _currentRequest = request;

            // The lock must be released before actioning. actionCurrentRequest takes it again in
            // its finally block, and holding it through the call would stop other threads from
            // queueing for the whole network call.
            _lock.unlock();

            onCommsSchedulerUpdated();

            actionCurrentRequest();
        }
        else
        {
            EventLog.addLogEntry(_tag, LogSeverity.Information, "Non-immediate send for: " + request.getName() + " and hashcode: " + request.hashCode());
            EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("RemoteConnectionState: %1$s", RemoteConnectionState.getInstance().getConnectionState()));

            // ... otherwise queue it and wait
            addToPendingList(request);

            // Released before waiting so that processNextRequest, running on another thread, can
            // take the lock, make this request current and call endWait on it.
            _lock.unlock();

            // wait until request is marked as done then return
            try
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("CommsScheduler::send() about to call waitOne() for request name: %1$s, hashcode %2$s", request.getName(), request.hashCode()));

                request.waitOne();

                EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("CommsScheduler::send() returned from wait for request name: %1$s, hashcode %2$s", request.getName(), request.hashCode()));
            }
            catch (InterruptedException e)
            {
                EventLog.logException(_tag, LogSeverity.Warning, e, "CommsScheduler: Thread interrupted while waiting for request: " + request.getName());
                // Nobody is left to action the request, so it is cancelled and leaves the queue.
                Thread.currentThread().interrupt();
                request.cancel();
            }

            if (request.getCancelled() || request.getTimedOut())
            {
                // request was ignored, so make sure it gets removed from the list
                removeUnsentRequest(request);
            }
            // or request was scheduled to be actioned ...
            else if (request == _currentRequest)
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Scheduled request: " + request.getName() + " and hashcode " + request.hashCode());
                actionCurrentRequest();
            }
            // or some other thread has taken control, in which case leave it well alone ...
            else if (_currentRequest != null)
            {
                EventLog.addLogEntry(_tag, LogSeverity.Error, "Scheduled request was not the current request name: " + request.getName() + " and hashcode: " + request.hashCode());
            }
            // ... or else error
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Warning, "Current request was null, whilst processed request is " + request.getName() + " and hashcode: " + request.hashCode());
            }
        }

        // This only logs. A request that was neither cancelled, succeeded, failed with an
        // exception nor sent still returns normally.
        if (!request.getCancelled() && !request.getSucceeded() && request.getException() == null && !request.getSent())
            EventLog.addLogEntry(_tag, LogSeverity.Error, "Request reached end of send method with no good outcome: " + request.getName() + " and hashcode: " + request.hashCode());
    }

    /**
     * Default constructor
     */
    CommsScheduler()
    {
        // The scheduler listens to its own queue so every add or remove raises an updated event.
        // It also listens to connection changes so queued requests resume when the link allows.
        _pendingList = new ObservableCollection<>();
        _pendingList.registerCollectionChangedListener(this);

        RemoteConnectionState.getInstance().registerConnectionStatusChangeListener(this);
    }


    /**
     * Executes the currently scheduled request
     */
    private void actionCurrentRequest()
    {
        boolean errorOccurred = false;
        boolean continueProcessingRequests = true;

        try
        {
            // A request cancelled between hand-off and here is not actioned, but the finally block
            // still clears the slot and the queue moves on.
            if (_currentRequest.getCancelled())
            {
                // cancelled upon entry, do not action or get exception
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Ignoring cancelled request: " + _currentRequest.getName());
            }
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Actioning request: " + _currentRequest.getName());

                // Marks the connection Active for the duration of the call. The finally block
                // reverts it unless batch activity is registered.
                RemoteConnectionState.getInstance().setConnectionIsActive(true);

                _currentRequest.action();

                // Any success ends a run of consecutive errors.
                resetErrorCount();
            }
        }
        catch (SecurityTokenExpiredException e)
        {
            errorOccurred = false;
            EventLog.logException(_tag, LogSeverity.Error, e, "Security token problem for " + _currentRequest.getName());
            // token expired: terminate the request without advancing the error count
            _currentRequest.sendFailed(e, true);

            // An expired token neither counts as a connection error nor lets the queue continue.
            // Queued requests wait until a connection status change calls processNextRequest.
            NewAuthenticator.getInstance().tokenHasExpired(true);
            continueProcessingRequests = false;
        }
        catch (ServiceFaultException e)
        {
            // Authentication failures stop the queue instead of counting as connection errors.
            // Whether the authenticator may retry depends on the fault code.
            if (LoginFunctions.isErrorCodeAnAuthenticationFailure(e.getFault().getErrorCode()))
            {
                EventLog.logException("CommsScheduler", LogSeverity.Error, e, "Going offline due to auth problem with " + _currentRequest.getName());
                boolean retryable = LoginFunctions.isAuthFailureRetryable(e.getFault().getErrorCode());
                _currentRequest.sendFailed(e, retryable);
                NewAuthenticator.getInstance().tokenHasExpired(retryable);
                continueProcessingRequests = false;
            }
            else
            {
                errorOccurred = true;
                EventLog.logException("CommsScheduler", LogSeverity.Error, e);
                // let the other end handle this exception, using the generic handler for comms requests: terminate the request, and advance the error count
                boolean retryable = isServiceFaultRetryable(e.getFault().getErrorCode());
                // Only the codes accepted by isServiceFaultRetryable are passed on as retryable.
                _currentRequest.sendFailed(e, retryable);
            }
        }
        catch (RequestedServiceNotAvailableException e)
        {
            errorOccurred = false;
            EventLog.logException(_tag, LogSeverity.Error, e);
            // service not available: terminate the request, but don't advance the error count
            _currentRequest.sendFailed(e, true);
        }
        catch (ServiceUnavailableException e)
        {
            errorOccurred = true;
            EventLog.logException(_tag, LogSeverity.Error, e);
            // service not available: terminate the request and advance the error count
            _currentRequest.sendFailed(e, true);
        }
        catch (ServiceCallFailedException e)
        {
            errorOccurred = true;
            EventLog.logException(_tag, LogSeverity.Error, e);

            boolean retryable = true;

            _currentRequest.sendFailed(e, retryable);
        }
        catch (TimeoutException e)
        {
            errorOccurred = true;
            EventLog.logException(_tag, LogSeverity.Error, e);
            // inner request timed out, terminate the request but advance the error count
            _currentRequest.sendFailed(e, true);
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is a subclass of IOException, so this handler has to stay
            // ahead of the IOException one. Placed after it, the handler would be unreachable and
            // the code would not compile.
            errorOccurred = true;
            EventLog.logException(_tag, LogSeverity.Error, e, "SocketTimeoutException handled by the CommsScheduler");

            boolean retryable = true;
            _currentRequest.sendFailed(e, retryable);
        }
        catch (IOException e)
        {
            errorOccurred = true;

            EventLog.logException(_tag, LogSeverity.Error, e, "IOException handled by the CommsScheduler");
            EventLog.logException(_tag, LogSeverity.Error, e);

            boolean retryable = true;
            _currentRequest.sendFailed(e, retryable);
        }
        // This is an error which the CommsScheduler doesn't know how to handle
        catch (Throwable t)
        {
            // An unknown failure is reported as not retryable and still lets the queue move on.
            EventLog.logException(_tag, t, "CommsScheduler: Unexpected exception actioning request");

            // Terminate the request, but do not advance the error count.
            _currentRequest.sendFailed(t, false);
        }
        finally
        {
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "actionCurrentRequest complete, waiting for lock");

            // This runs on every exit path, including for a cancelled request, so the
            // single-request slot is freed before the next request is taken.
            _lock.lock();
            {
                if (_currentRequest != null)
                    EventLog.addLogEntry(_tag, LogSeverity.Trace, "actionCurrentRequest() complete for " + _currentRequest.getName() + "; able to continue? " + continueProcessingRequests);
                else
                    EventLog.addLogEntry(_tag, LogSeverity.Error, "Something has set our request to null - thread overlap?");

                _currentRequest = null;
            }
            _lock.unlock();
            onCommsSchedulerUpdated();

            // While any batch activity lock is held, the connection stays Active between requests.
            // setBatchActivityInProgress reverts it once the last lock is released and no request
            // is current.
            if (!isBatchActivityUnderway())
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "Setting ConnectionStatus back from Active after end of activity");
                RemoteConnectionState.getInstance().setConnectionIsActive(false);
            }
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "Not setting ConnectionStatus back from Active because batch activity ongoing");
            }
        }

        // only reached when none of the handlers above has thrown
        if (errorOccurred)
            advanceErrorCount();

        // processNextRequest only hands the next request to its waiting thread. That request is
        // actioned on its own thread, not here.
        if (continueProcessingRequests)
        {
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler::actionCurrentRequest asking for next request");
            processNextRequest();
        }
        else
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler::actionCurrentRequest cannot continue");
    }

    /**
     * Adds the specified request to the pending list.
     *
     * @param request Request to add
     */
    private void addToPendingList(CommsRequest request)
    {
        EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("CommsScheduler: Adding request to pending queue (%1$d request(s)) : %2$s",
                _pendingList.size(), request.getName()));

        // enforce a naive level of prioritisation
        int index = 0;
        while (index < _pendingList.size())
        {
            // The comparison is strictly greater, so a new request goes after all requests of
            // equal priority, keeping them first-in first-out. With queued priorities [5, 3, 3], a
            // new 3 lands at index 3 and a new 4 at index 1.
            if (request.getPriority() > _pendingList.get(index).getPriority())
            {
                break;
            }
            else
            {
                index++;
            }
        }

        _pendingList.add(index, request);
    }

    /**
     * Increments the connection error count.
     */
    private void advanceErrorCount()
    {
        _conseqErrorCount++;

        // The count is kept after signalling disruption, so the next success clears it.
        if (_conseqErrorCount >= MAX_ERRORS_BEFORE_DISRUPTION)
        {
            RemoteConnectionState.getInstance().setDisrupted();
        }
    }

    /**
     * Gets the minimum connection state required to service requests.
     *
     * @return Minimum required connection state
     */
    private int getMinimumRequiredConnectionState()
    {
        // the minimum connection state is DISRUPTED, unless we are anonymous and still
        // CONNECTING, in which case it is CONNECTING

        int minimumRequiredState = ConnectionStatus.Disrupted.ordinal();

        NewAuthenticator authenticator = NewAuthenticator.getInstance();
        // Connecting is enough only for an anonymous session, where no credentials exist and the
        // configuration allows anonymous tasks.
        if (authenticator.getCurrentCredentials() == null && authenticator.getAuthenticationConfig().isAnonymousTasksAllowed())
        {
            if (RemoteConnectionState.getInstance().getConnectionState() == ConnectionStatus.Connecting)
            {
                minimumRequiredState = ConnectionStatus.Connecting.ordinal();
            }
        }

        // This is returned as an ordinal and callers compare with >=, so it relies on
        // ConnectionStatus being declared in order of increasing quality.
        return minimumRequiredState;
    }

    /**
     * Gets the first item from the pending queue.
     *
     * @return First item from the pending queue
     */
    private CommsRequest getNextItem()
    {
        // This must be called with _lock held, as processNextRequest does. Cancelled or closed
        // requests at the head are discarded, and the request returned is also removed from the
        // list. Returns null when the list is empty or holds only dead requests.
        CommsRequest result = null;

        if (_pendingList.size() == 0)
        {
            onCommsSchedulerUpdated();
        }


        while (_pendingList.size() > 0 && result == null)
        {
            // take first item from list
            CommsRequest first = _pendingList.get(0);
            // skip it if it has been cancelled or is already dead
            if (first.getCancelled() || first.isClosed())
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("Killing cancelled or dead request from pending queue (%1$d request(s) left) : was name %2$s, hashcode %3$s",
                        _pendingList.size() - 1, first.getName(), first.hashCode()));
            }
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, String.format("Found serviceable request from pending queue (%1$d request(s) left) : was name %2$s, hashcode %3$s",
                        _pendingList.size() - 1, first.getName(), first.hashCode()));
                result = first;
            }

            _pendingList.remove(0);
        }

        return result;
    }

    /**
     * @return True if there are any batch activity locks set
     */
    private boolean isBatchActivityUnderway()
    {
        return batchActivityLocks.size() > 0;
    }

    /**
     * For determining whether the service fault should be viewed as a temporary failure or not
     *
     * @param errorCode Error code to test
     * @return Whether the service fault should be viewed as a temporary failure or not
     */
    public static boolean isServiceFaultRetryable(int errorCode)
    {
        // Only these two fault codes are treated as temporary; every other code counts as a
        // permanent failure.
        return errorCode == 50006 ||
                errorCode == 54020;
    }

    /**
     * Processes the next request in the queue
     */
    private void processNextRequest()
    {
        // get the next item from the list and remove it
        _lock.lock();
        try
        {
            // Enforces one request at a time. The running request calls back here from
            // actionCurrentRequest when it finishes.
            if (_currentRequest != null)
            {
                EventLog.addLogEntry(_tag, LogSeverity.Warning, "Can't process next request because one is ongoing");
                return;
            }

            CommsRequest nextItem = getNextItem();

            if (nextItem != null)
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Got next request: " + nextItem.getName() + ", hashcode " + nextItem.hashCode());

                // This is set under the lock before endWait, so the woken send thread finds
                // request == _currentRequest and actions the request itself.
                _currentRequest = nextItem;


                onCommsSchedulerUpdated();

                // end the wait on the given request to allow it to continue

                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Calling endWait on: " + nextItem.getName());

                nextItem.endWait();
            }
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler::processNextRequest - next item was null");
            }
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Removes an unsent request from the pending list
     *
     * @param request Request to remove
     */
    private void removeUnsentRequest(CommsRequest request)
    {
        if (request.getTimedOut())
        {
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Removing timed out request: " + request.getName());
        }
        else if (request.getCancelled())
        {
            EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Removing cancelled request: " + request.getName());
        }

        _lock.lock();
        {
            if (_pendingList.contains(request))
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Removing request from list: " + request.getName());

                _pendingList.remove(request);
            }
            else
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Unsent request was not in the pending list: " + request.getName());

                // could be the current request, in which case need to wake ongoing processing
                if (request == _currentRequest)
                {
                    EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Ignoring current request since it's been cancelled or timed out: " + request.getName());

                    // The slot is freed first, else processNextRequest sees it taken and returns.
                    // The lock is reentrant, so calling processNextRequest while holding it does
                    // not block this thread.
                    _currentRequest = null;
                    processNextRequest();
                }
            }
        }
        _lock.unlock();
    }

    /**
     * reset the connection error count and clear any associated connection error
     */
    private void resetErrorCount()
    {
        if (_conseqErrorCount != 0)
        {
            _conseqErrorCount = 0;
            RemoteConnectionState.getInstance().clearConnectionError();
        }
    }

    /**
     * Cancels all requests.
     */
    public void cancelAll()
    {
        _lock.lock();

        try
        {
            // cancel pending requests
            for (CommsRequest request : _pendingList)
            {
                EventLog.addLogEntry(_tag, LogSeverity.Trace, "CommsScheduler: Cancelling request " + request.getName());

                // Only queued requests are cancelled; the current one runs on. Cancelled entries
                // stay in the list until getNextItem drops them or their waiting thread removes
                // them.
                request.cancel();
            }
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Gets the current request.
     *
     * @return Current request
     */
    public CommsRequest getCurrentRequest()
    {
        _lock.lock();

        try
        {
            return _currentRequest;
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * @return An unmodifiable view of the pending list
     */
    public List<CommsRequest> getPendingList()
    {
        _lock.lock();
        try
        {
            // This is a live read-only view, not a copy. It reflects later queue changes, and
            // reading it is not covered by the lock taken here.
            return Collections.unmodifiableList(_pendingList);
        }
        finally
        {
            _lock.unlock();
        }
    }

    public int getPendingTaskCompletionRequestsCount()
    {
        int count = 0;
        _lock.lock();
        try
        {
            for (CommsRequest request : _pendingList)
            {
                if (request.isTaskCompletionRequest())
                {
                    count++;
                }
            }
        }
        finally
        {
            _lock.unlock();
        }
        return count;
    }

    /**
     * Called when the contents of the collection change
     *
     * @param e Event arguments
     */
    public void onCollectionChanged(NotifyCollectionChangedEventObject e)
    {
        // every notification on the pending list causes a
        // notification that the scheduler has been updated
        onCommsSchedulerUpdated();
    }

    public void onCommsSchedulerUpdated()
    {
        _eventSupport.fireEventAsync(new EventObject(this));
    }

    @Override
    public void onConnectionStateDescriptionChanged(RemoteConnectionState.ConnectionDescriptionChangeEvent event)
    {
    }

    @Override
    public void onConnectionStatusChanged(RemoteConnectionState.ConnectionStatusChangeEvent event)
    {
        // Get next request if neither the previous nor the new state is Active,
        // and the new state is at least the minimum required state

        if (event.getPreviousConnectionState() != ConnectionStatus.Active && event.getNewConnectionState() != ConnectionStatus.Active && event.getNewConnectionState().ordinal() >= getMinimumRequiredConnectionState())
        {
            // Status changes into or out of Active are skipped, because the scheduler switches
            // Active itself around each request and moves the queue on from actionCurrentRequest.
            processNextRequest();
        }
    }


    public void registerCommsSchedulerUpdatedEventListener(CommsSchedulerUpdatedEventListener listener)
    {
        _eventSupport.registerListener(listener);
    }

    public void setBatchActivityInProgress(Object callingObject, boolean value)
    {
        // Taken so that the lock set and the current request are not changed under this call.
        _lock.lock();
        // Locks are keyed by the caller object through HashSet equality. Adding a lock already
        // held, or releasing one not held, only logs and changes nothing.
        if (batchActivityLocks.contains(callingObject) && !value)
        {
            batchActivityLocks.remove(callingObject);
        }
        else if (!batchActivityLocks.contains(callingObject) && value)
        {
            batchActivityLocks.add(callingObject);
        }
        else
        {
            EventLog.addLogEntry(LogSeverity.Error, "Attempting to add/remove batch activity lock not held");
        }

        //if we have no more batch activity locks, we can and should revert our connection state to non-Active
        if (!isBatchActivityUnderway())
        {
            // With a request still running, reverting the Active state is left to
            // actionCurrentRequest when that request finishes.
            if (_currentRequest == null)
            {
                EventLog.addLogEntry(LogSeverity.Information, "Setting state back from Active bc no more batch activity");
                RemoteConnectionState.getInstance().setConnectionIsActive(false);
            }
            else
            {
                EventLog.addLogEntry(LogSeverity.Information, "Not setting state back from Active bc current request remains");
            }
        }
        _lock.unlock();
    }

    public void unregisterCommsSchedulerUpdatedEventListener(CommsSchedulerUpdatedEventListener listener)
    {
        _eventSupport.unregisterListener(listener);
    }
}
