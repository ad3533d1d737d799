/*
 * Turns a TaskMessage into the nested parameters of the SendTaskMessage operation and invokes it.
 * The message's fields become one message parameter and its task data a nested array. Each
 * attachment becomes a further nested AttachmentInfo array holding its Index and Content.
 */
package com.renvaro.services.taskqueue;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Task Queue service.
 */
public class TaskQueueServiceClient extends WcfServiceClient {
    public TaskQueueServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("TaskQueue", url, keepAliveHttps, userName, passToken);
    }

    /**
     * Sends one task message.
     */
    public void sendTaskMessage(TaskMessage message)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        TaskData data = message.getTaskData();
        // Stays null when the message carries no task data, so TaskData is sent as null.
        Param[] taskData = null;
        if (data != null) {
            List<Param> attachments = new ArrayList<>();
            // A null attachment collection is skipped like an empty one.
            if (data.getAttachments() != null) {
                for (AttachmentInfo attachment : data.getAttachments()) {
                    attachments.add(param("AttachmentInfo", new Param[] {
                            param("Index", attachment.getIndex()),
                            param("Content", attachment.getContent())
                    }));
                }
            }
            // An empty attachment list is sent as null rather than as an empty list, so no
            // attachments and a null collection reach the service the same way.
            taskData = new Param[] {
                    param("Format", data.getFormat()),
                    param("Compressed", data.getCompressed()),
                    param("Content", data.getContent()),
                    param("Attachments", attachments.isEmpty() ? null : attachments)
            };
        }
        invoke("SendTaskMessage", param("message", new Param[] {
                param("TaskId", message.getTaskId()),
                param("MessageName", message.getMessageName()),
                param("SentAt", message.getSentAt()),
                param("TaskData", taskData)
        }));
    }
}
