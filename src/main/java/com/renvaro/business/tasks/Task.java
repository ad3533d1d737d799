/*
 * Stores one task as JSON in its own file. New tasks come from form data through the constructor;
 * existing ones come from load, which parses the file into the fields. The fields are written back
 * by save through the same key names, and missing or null keys fall back to defaults. Form edits
 * go to a lazily created WorkingTask, which is cached and guarded by synchronized(this).
 * complete() folds the working copy back into the task, saves it, queues a completion TaskEvent
 * through TaskEventManager, deletes the working file and triggers TaskEventQueue to send.
 */
package com.renvaro.business.tasks;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.business.forms.TaskFlag;
import com.renvaro.business.forms.TaskWithData;
import com.renvaro.business.tasks.exceptions.FailedToLoadTaskException;
import com.renvaro.business.tasks.exceptions.FailedToSaveEventException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;
import com.renvaro.common.StringUtility;
import com.renvaro.common.UUIDUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import org.joda.time.DateTime;

import serialisation.DateTimeSerialiser;

/**
 * A task saved on the device: what it is, its state and its form data. Each task is one file
 * "<localTaskId>.task" in the task directory, saved through the EncryptedDataSerialiser (plain
 * JSON files are read too). While the form is being filled in, the changes go to a separate
 * working copy (WorkingTask) until the task is completed.
 */
public class Task {
    public static final String FileExtension = "task";
    public static final String WorkingFileExtension = "working";

    /**
     * Message name of the task event queued when a task is completed.
     */
    public static final String CompleteMessageName = "Complete";

    private UUID _localTaskId;
    private String _name;
    private UUID _formTypeId;
    /**
     * Never null after the constructor, setTaskQueueId or load: null and missing values all become
     * UUIDUtility.Empty.
     */
    private UUID _taskQueueId = UUIDUtility.Empty;
    private TaskStatus _status = TaskStatus.New;
    private boolean _mandatory;
    private boolean _scheduled;
    private DateTime _createdAt;
    private String _userName;
    private String _userDisplayName;
    private ArrayList<TaskFlag> _flags = new ArrayList<TaskFlag>();
    private List<String> _navigationHistory = new ArrayList<String>();
    /**
     * File name relative to the tasks directory. Null means no working copy is recorded, and it is
     * persisted under the "WorkingTaskFile" key.
     */
    private String _workingTaskFileName;
    private TaskWithData _taskWithData = new TaskWithData();
    private File _file;
    /**
     * Cached working copy. Every read and write of it happens inside synchronized(this).
     */
    private WorkingTask _workingTask;

    /**
     * Used by subclasses and by load.
     */
    protected Task() {
    }

    /**
     * A new task for the given form data, with a new local id. It is written only by save().
     */
    public Task(TaskWithData taskWithData) {
        _localTaskId = UUID.randomUUID();
        _taskWithData = taskWithData;
        _formTypeId = taskWithData.getFormTypeId();
        _name = taskWithData.getFormTypeName();
        _userName = taskWithData.getUserName();
        // A missing creation time becomes the current time here, whereas loadFromJson leaves it
        // null.
        _createdAt = taskWithData.getCreatedAt() != null ? taskWithData.getCreatedAt() : new DateTime();
        // Only the path is fixed here; nothing exists on disk until save() writes it.
        _file = new File(TaskManager.getTasksDirectory(), _localTaskId + "." + FileExtension);
    }

    /**
     * Copies every property and a copy of the data of the other task.
     */
    protected void copyFrom(Task other) throws FailedToLoadTaskException {
        // _file, _workingTask and _workingTaskFileName are not copied and keep this object's own
        // values.
        _localTaskId = other._localTaskId;
        _name = other._name;
        _formTypeId = other._formTypeId;
        _taskQueueId = other._taskQueueId;
        _status = other._status;
        _mandatory = other._mandatory;
        _scheduled = other._scheduled;
        _createdAt = other._createdAt;
        _userName = other._userName;
        _userDisplayName = other._userDisplayName;
        // The lists are copied rather than shared, so later edits to either task do not show in
        // the other.
        _flags = new ArrayList<TaskFlag>(other._flags);
        _navigationHistory = new ArrayList<String>(other._navigationHistory);
        try {
            _taskWithData = other._taskWithData.copy();
        } catch (Exception e) {
            // Any failure while copying the data, checked or not, is reported as a load failure.
            throw new FailedToLoadTaskException("Failed to copy the data of task " + other, e);
        }
    }

    /**
     * Reads a task file, plain JSON or encrypted.
     */
    public static Task load(File file) throws FailedToLoadTaskException {
        Task task = new Task();
        task.loadFromFile(file);
        return task;
    }

    protected void loadFromFile(File file) throws FailedToLoadTaskException {
        try {
            // Plain JSON files come back from the serialiser as they are.
            String text = EncryptedDataSerialiser.load(file);
            // Parsing happens before _file is set, so a failed load leaves the file unset and the
            // task unusable for save.
            loadFromJson(ApplicationBase.getJSONMapper().readValue(text, JSONObject.class));
            _file = file;
        } catch (Throwable e) {
            String message = "Failed to load task from " + file.getName() + ": " + e.getMessage();
            EventLog.logException(e, message);
            throw new FailedToLoadTaskException(message, e);
        }
    }

    private static UUID readUUID(JSONObject json, String key) {
        // org.json's isNull is true both for a missing key and for an explicit JSON null. Both
        // cases, and an empty string, end as null.
        String text = json.isNull(key) ? null : json.optString(key, "");
        return StringUtility.isNullOrEmpty(text) ? null : UUID.fromString(text);
    }

    private static String readString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, "");
    }

    private void loadFromJson(JSONObject json) throws Exception {
        _localTaskId = readUUID(json, "LocalTaskId");
        if (_localTaskId == null) {
            // LocalTaskId is the only required key, since file names and events are keyed by it.
            throw new IllegalStateException("The task has no LocalTaskId");
        }
        _name = readString(json, "Name");
        _formTypeId = readUUID(json, "FormTypeId");
        UUID taskQueueId = readUUID(json, "TaskQueueId");
        _taskQueueId = taskQueueId == null ? UUIDUtility.Empty : taskQueueId;
        String status = readString(json, "Status");
        // A missing status means New. An unknown name makes valueOf throw, which fails the whole
        // load.
        _status = StringUtility.isNullOrEmpty(status) ? TaskStatus.New : TaskStatus.valueOf(status);
        // A missing or null flag reads as false.
        _mandatory = !json.isNull("Mandatory") && json.getBoolean("Mandatory");
        _scheduled = !json.isNull("Scheduled") && json.getBoolean("Scheduled");
        String createdAt = readString(json, "CreatedAt");
        // CreatedAt is read back with DateTime.parse, so it must stay readable from what
        // DateTimeSerialiser writes in saveToJson.
        _createdAt = StringUtility.isNullOrEmpty(createdAt) ? null : DateTime.parse(createdAt);
        _userName = readString(json, "UserName");
        _userDisplayName = readString(json, "UserDisplayName");
        _workingTaskFileName = readString(json, "WorkingTaskFile");

        _flags = new ArrayList<TaskFlag>();
        JSONArray flags = json.optJSONArray("Flags");
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                // An unrecognised flag name throws and fails the load rather than being skipped.
                _flags.add(TaskFlag.valueOf(flags.get(i).toString()));
            }
        }

        _navigationHistory = new ArrayList<String>();
        JSONArray history = json.optJSONArray("NavigationHistory");
        if (history != null) {
            for (int i = 0; i < history.length(); i++) {
                _navigationHistory.add(history.get(i).toString());
            }
        }

        // Without a "TaskData" object the task gets an empty TaskWithData, not null.
        _taskWithData = new TaskWithData();
        JSONObject data = json.optJSONObject("TaskData");
        if (data != null) {
            _taskWithData.loadFromJson(data);
        }
    }

    private JSONObject saveToJson() throws Exception {
        JSONObject json = new JSONObject();
        // Throws if _localTaskId is null, which is only possible on an instance from the protected
        // constructor that was never loaded.
        json.put("LocalTaskId", _localTaskId.toString());
        json.put("Name", _name);
        // org.json removes a key when it is put with a null value. Null fields are therefore left
        // out of the file and read back as null by the read helpers.
        json.put("FormTypeId", _formTypeId == null ? null : _formTypeId.toString());
        json.put("TaskQueueId", _taskQueueId == null ? null : _taskQueueId.toString());
        json.put("Status", _status.name());
        json.put("Mandatory", _mandatory);
        json.put("Scheduled", _scheduled);
        json.put("CreatedAt", _createdAt == null ? null : DateTimeSerialiser.INSTANCE.serialise(_createdAt));
        json.put("UserName", _userName);
        json.put("UserDisplayName", _userDisplayName);
        json.put("WorkingTaskFile", _workingTaskFileName);

        JSONArray flags = new JSONArray();
        for (TaskFlag flag : _flags) {
            flags.put(flag.name());
        }
        json.put("Flags", flags);

        JSONArray history = new JSONArray();
        for (String entry : _navigationHistory) {
            history.put(entry);
        }
        json.put("NavigationHistory", history);

        json.put("TaskData", _taskWithData.saveToJson());
        return json;
    }

    /**
     * Writes the task to its file through the EncryptedDataSerialiser.
     */
    public void save() throws FailedToSaveTaskException {
        // This only works once _file is set, either by the public constructor, a successful load
        // or setFile.
        writeTo(_file);
    }

    protected void writeTo(File file) throws FailedToSaveTaskException {
        try {
            String text = ApplicationBase.getJSONMapper().writerWithDefaultPrettyPrinter().writeValueAsString(saveToJson());
            EncryptedDataSerialiser.save(text, file);
        } catch (Throwable e) {
            String message = "Failed to save task " + this + ": " + e.getMessage();
            EventLog.logException(e, message);
            throw new FailedToSaveTaskException(message, e);
        }
    }

    /**
     * The working copy, loaded from its file or, when there is none yet, a copy of this task to
     * be kept as "<localTaskId>.working", written by its first save.
     */
    public WorkingTask getWorkingTask() throws FailedToLoadTaskException, FailedToSaveTaskException {
        synchronized (this) {
            if (_workingTask == null) {
                // A recorded name whose file has disappeared falls through to a fresh copy named
                // after the local id, rather than failing.
                if (_workingTaskFileName != null && getWorkingTaskFile().exists()) {
                    _workingTask = new WorkingTask(this);
                } else {
                    _workingTask = new WorkingTask(this, _localTaskId + "." + WorkingFileExtension, false);
                }
            }
            return _workingTask;
        }
    }

    /**
     * Makes the given in-memory working copy the one complete() takes its data from.
     */
    void adoptWorkingTask(WorkingTask workingTask) {
        synchronized (this) {
            _workingTask = workingTask;
        }
    }

    /**
     * Unlike adoptWorkingTask, this also records the file name and saves, so a later load finds
     * the working copy.
     */
    void setWorkingTask(WorkingTask workingTask, String fileName) throws FailedToSaveTaskException {
        synchronized (this) {
            _workingTask = workingTask;
            _workingTaskFileName = fileName;
        }
        // The save runs outside the lock, so writing the file never blocks other threads waiting
        // on this task.
        save();
    }

    /**
     * The file of the working copy, or null when the task has none.
     */
    public File getWorkingTaskFile() {
        return _workingTaskFileName == null ? null : new File(TaskManager.getTasksDirectory(), _workingTaskFileName);
    }

    /**
     * Takes the working copy's data as the task's data, marks the task Completed, queues a
     * "Complete" task event carrying the data for the task queue, removes the working copy and
     * starts sending the waiting events.
     */
    public void complete() throws FailedToLoadTaskException, FailedToSaveTaskException, FailedToSaveEventException {
        // This creates the working copy if none exists, so completing an unedited task uses a copy
        // of its own data.
        WorkingTask workingTask = getWorkingTask();
        try {
            _taskWithData = workingTask.getTaskWithData().copy();
        } catch (Exception e) {
            throw new FailedToSaveTaskException("Failed to copy the working data of task " + this, e);
        }
        _navigationHistory = new ArrayList<String>(workingTask.getNavigationHistory().getEntries());
        _status = TaskStatus.Completed;
        // The first save records the task as Completed with its final data before any event exists
        // for it.
        save();

        TaskEvent event = TaskEventManager.createEvent(this, CompleteMessageName, _taskWithData);
        event.setIsCompletionEvent(true);
        // If saving the event fails, the task stays Completed on disk with its working copy still
        // in place.
        event.save();

        File workingFile = getWorkingTaskFile();
        synchronized (this) {
            _workingTask = null;
            _workingTaskFileName = null;
        }
        // The working file is deleted only when it exists and is not the task's own file.
        if (workingFile != null && workingFile.exists() && !workingFile.equals(_file)) {
            workingFile.delete();
        }
        // The second save persists the cleared WorkingTaskFile, so a reload does not look for the
        // deleted working copy.
        save();

        EventLog.addLogEntry(LogSeverity.Information, "Task completed: " + this);
        TaskEventQueue.sendWaitingEventsAsync();
    }

    public File getFile() {
        return _file;
    }

    protected void setFile(File file) {
        _file = file;
    }

    public UUID getLocalTaskId() {
        return _localTaskId;
    }

    public TaskWithData getTaskWithData() {
        return _taskWithData;
    }

    protected void setTaskWithData(TaskWithData taskWithData) {
        _taskWithData = taskWithData;
    }

    public ArrayList<TaskFlag> getFlags() {
        return _flags;
    }

    public DateTime getCreatedAt() {
        return _createdAt;
    }

    void setCreatedAt(DateTime createdAt) {
        _createdAt = createdAt;
    }

    void setFormTypeId(UUID formTypeId) {
        _formTypeId = formTypeId;
    }

    void setMandatory(boolean mandatory) {
        _mandatory = mandatory;
    }

    void setName(String name) {
        _name = name;
    }

    public INavigationHistory getNavigationHistory() {
        // A snapshot: changes made to the task after this call do not show in the returned
        // history.
        final List<String> entries = Collections.unmodifiableList(new ArrayList<String>(_navigationHistory));
        return () -> entries;
    }

    /**
     * Stores the history and saves the task straight away.
     */
    void setNavigationHistory(INavigationHistory history) throws FailedToStoreNavigationHistoryException {
        // Null clears the history rather than failing. The entries are copied, so the caller's
        // list can change without affecting the task.
        _navigationHistory = history == null ? new ArrayList<String>() : new ArrayList<String>(history.getEntries());
        try {
            save();
        } catch (FailedToSaveTaskException e) {
            throw new FailedToStoreNavigationHistoryException(e.getMessage(), e);
        }
    }

    void setScheduled(boolean scheduled) {
        _scheduled = scheduled;
    }

    public TaskStatus getStatus() {
        return _status;
    }

    /**
     * Sets the status and saves the task.
     */
    void setStatusViaEditor(TaskStatus status) throws FailedToSaveTaskException {
        _status = status;
        save();
    }

    /**
     * Sets the status without saving.
     */
    void setStatusInternal(TaskStatus status) {
        // The change reaches the file only through a later save, for example from
        // setStatusViaEditor or complete.
        _status = status;
    }

    /**
     * The id of the task on the task queue; Empty for a task created on the device.
     */
    public UUID getTaskQueueId() {
        return _taskQueueId;
    }

    void setTaskQueueId(UUID taskQueueId) {
        _taskQueueId = taskQueueId == null ? UUIDUtility.Empty : taskQueueId;
    }

    void setUserDisplayName(String userDisplayName) {
        _userDisplayName = userDisplayName;
    }

    public String getUserName() {
        return _userName;
    }

    void setUserName(String userName) {
        _userName = userName;
    }

    @Override
    public String toString() {
        // This text is what the log and exception messages in this class and in TaskEventManager
        // show for a task.
        return _name + " (" + _localTaskId + ", " + _status + ")";
    }
}
