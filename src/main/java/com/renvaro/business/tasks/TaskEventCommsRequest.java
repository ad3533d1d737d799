/*
 * Wraps one TaskEvent as a message send to the task queue. The message is taken from the event
 * when the request is built. The completion flag tells the comms layer whether this request
 * completes a task. sendAsync runs CommsScheduler.Instance.send on a daemon thread and then tells
 * each listener registered before or during the send. SentData turns the message back into its
 * name and JSON content, unzipping GZip content when flagged.
 */
package com.renvaro.business.tasks;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.SendTaskMessageCommsRequest;
import com.renvaro.common.GZip;
import com.renvaro.services.taskqueue.TaskData;
import com.renvaro.services.taskqueue.TaskMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Sends one task event's message to the task queue service. It can be sent through the
 * CommsScheduler by the caller, or with sendAsync, which tells the registered
 * TaskEventRequestSentListeners once the send has finished.
 */
public class TaskEventCommsRequest extends SendTaskMessageCommsRequest {
    private final TaskEvent _event;
    /**
     * A copy-on-write list, so listeners can register while the send thread is iterating without a
     * concurrent modification error.
     */
    private final List<TaskEventRequestSentListener> _listeners = new CopyOnWriteArrayList<TaskEventRequestSentListener>();

    public TaskEventCommsRequest(TaskEvent event) {
        // The message is fixed at construction; later changes to the event's message are not
        // picked up by this request.
        super(event.getMessage());
        _event = event;
    }

    /**
     * A request for a new event of the task named messageName, carrying the given JSON data.
     */
    public TaskEventCommsRequest(Task task, String messageName, JSONObject data) {
        // The JSON object becomes pretty-printed text, and a null object gives an event with no
        // content.
        this(TaskEventManager.createEvent(task, messageName, data == null ? null
                : ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(data)));
    }

    @Override
    public boolean isTaskCompletionRequest() {
        // Returns the flag set on the event, for example by Task.complete().
        return _event.getIsCompletionEvent();
    }

    /**
     * What the request sent.
     */
    public SentData getData() {
        return new SentData(_event.getMessage());
    }

    public void registerRequestSentListener(TaskEventRequestSentListener listener) {
        // Null and an already registered listener are ignored, so each listener is told at most
        // once per send.
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * Sends the request through the CommsScheduler on a new thread, then tells the listeners on
     * that thread.
     */
    public void sendAsync() {
        Thread thread = new Thread(() -> {
            try {
                CommsScheduler.Instance.send(this);
            } finally {
                for (TaskEventRequestSentListener listener : _listeners) {
                    listener.requestSent();
                }
            }
        }, "TaskEventCommsRequest");
        // As a daemon, the thread does not keep the process alive if it exits mid-send.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The message of a task event request as data for the task's form.
     */
    public static class SentData {
        private final TaskMessage _message;

        SentData(TaskMessage message) {
            _message = message;
        }

        public String getMessageName() {
            return _message.getMessageName();
        }

        /**
         * The JSON content of the message (unzipped when compressed), or null when it has none.
         */
        public JSONObject getTaskData() throws IOException {
            TaskData data = _message.getTaskData();
            // A message with no content, whether null or zero bytes, gives null rather than a
            // parse error.
            if (data == null || data.getContent() == null || data.getContent().length == 0) {
                return null;
            }
            byte[] content = data.getCompressed() ? GZip.decompress(data.getContent()) : data.getContent();
            try {
                return ApplicationBase.getJSONMapper().readValue(new String(content, StandardCharsets.UTF_8), JSONObject.class);
            } catch (UncheckedIOException e) {
                // The mapper's unchecked wrapper is unwrapped, so callers see the underlying
                // IOException.
                throw e.getCause();
            }
        }
    }
}
