/*
 * Sends the archived event-log files off the device in one of two ways. uploadLog gzips each
 * ".log" file in the archived log directory, newest first, and sends it through the shared
 * CommsScheduler, deleting each file only after its request succeeds; it then uploads the
 * attachments listed in attachments.txt. emailLog copies every archived file into a freshly
 * rebuilt folder under the app cache directory and hands the copies to a mail app through an
 * ACTION_SEND_MULTIPLE intent and a FileProvider. Upload failures stop the run at the failing file
 * and surface as UploadLogFailedException with a localized message.
 */
package com.renvaro.business;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.comms.AddLogEntryAttachmentCommsRequest;
import com.renvaro.business.comms.CommsRequest;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.UploadLogCommsRequest;
import com.renvaro.common.FileUtility;
import com.renvaro.common.GZip;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;
import com.renvaro.utilities.LogEntryAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static members, so all calls share the cache folder and the global context from
 * ApplicationBase.
 */
public final class LogUploader
{
    // ****************************************************************
    // FIELDS
    // ****************************************************************

    private static final String _debugTag = "1stTouch.LogUploader";
    /**
     * Folder under the cache directory that is deleted and recreated on every email, so it only
     * ever holds the copies from the latest send.
     */
    private static final String _externalLogDirectoryName = "1stTouchLogs";

    // ****************************************************************
    // PUBLIC METHODS
    // ****************************************************************

    public static void uploadLog() throws UploadLogFailedException
    {
        // Upload entry point; it always works on the same archived directory that emailLog reads.
        File logDirectory = EventLog.getArchivedLogDirectory();
        uploadLog(logDirectory);
    }

    /**
     * Does nothing when the path is not an existing directory. Log files go first, so a failing
     * log upload throws before any attachment is sent.
     */
    private static void uploadLog(File logDirectory) throws UploadLogFailedException
    {
        if (logDirectory.isDirectory())
        {
            if (logDirectory.exists())
            {
                uploadLogFiles(logDirectory);
                uploadAttachments(logDirectory);
            }
        }
    }

    /**
     * Removes any earlier copy folder recursively before recreating it, so files from a previous
     * send are never attached again. Copies keep their source names, and the returned array
     * follows the order of fromFiles.
     */
    private static File[] copyFilesToExternalStorage(File[] fromFiles) throws IOException
    {
        ArrayList<File> toFiles = new ArrayList<>();
        File externalDir = getExternalLogsDirectory();
        if (externalDir.exists())
        {
            FileUtility.delete(externalDir, true);
        }
        externalDir.mkdir();

        for (File fromFile : fromFiles)
        {
            File destinationFile = new File(externalDir, fromFile.getName());
            FileUtility.copy(fromFile, destinationFile);
            toFiles.add(destinationFile);
        }
        return toFiles.toArray(new File[0]);
    }

    /**
     * Never throws to the caller: an empty archive or a failed copy shows a long toast, the latter
     * with the IOException message inserted into the error string.
     */
    public static void emailLog(Context activityOrContext, String[] recipientsEmails, String subject,
                                String body)
    {
        try
        {
            File[] logsFilesToSend = getLogFilesForSending();
            if (logsFilesToSend.length == 0)
            {
                Toast.makeText(activityOrContext,
                        activityOrContext.getString(R.string.error_emailing_logs_no_files),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                emailLogFiles(activityOrContext, recipientsEmails, subject, body, logsFilesToSend);
            }
        }
        catch (IOException exc)
        {
            String message = exc.getMessage();
            String errorText = activityOrContext.getString(R.string.error_emailing_logs, message);
            Toast.makeText(activityOrContext, errorText, Toast.LENGTH_LONG).show();
        }
    }

    private static void emailLogFiles(Context activityOrContext, String[] recipientsEmails, String subject,
                                      String body, File[] logsFilesToSend)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");

        // Add the recipients.
        if (!(recipientsEmails == null) && (recipientsEmails.length > 0))
        {
            // Recipients are set only for a non-null, non-empty array; otherwise the mail app
            // opens with no addressees filled in.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, recipientsEmails);
        }

        // Add the subject.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Add the body text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

        // Add the file attachment.
        ArrayList<Uri> attachments = new ArrayList<>();

        for (File outFile : logsFilesToSend)
        {
            outFile.setReadable(true);
            // The authority is the package name plus ".provider" and must match the app's declared
            // FileProvider, or getUriForFile throws; the files passed in here are the
            // cache-directory copies.
            attachments.add(FileProvider.getUriForFile(
                    activityOrContext,
                    activityOrContext.getPackageName() + ".provider",
                    outFile));
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in needs to be an Activity.
        activityOrContext.startActivity(sendIntent);
    }

    /**
     * The whole file is compressed into memory before sending; an IOException is rethrown with the
     * localized error_getting_log_data text.
     */
    private static byte[] getCompressedLogData(File logFile) throws UploadLogFailedException
    {
        try
        {
            ByteArrayOutputStream targetStream = GZip.compressFile(logFile);
            return targetStream.toByteArray();
        }
        catch (IOException exc)
        {
            String exceptionMessage = ApplicationBase.getGlobalContext()
                    .getString(R.string.error_getting_log_data, exc.getMessage());
            throw new UploadLogFailedException(exceptionMessage, exc);
        }
    }

    private static File getExternalLogsDirectory()
    {
        return new File(ApplicationBase.getGlobalContext().getCacheDir(), _externalLogDirectoryName);
    }

    /**
     * Returns the cache copies, or the empty array unchanged when there is nothing to send, which
     * emailLog turns into the no-files toast.
     */
    private static File[] getLogFilesForSending() throws IOException
    {
        File[] logsFiles = getLogFilesToEmail();
        if (logsFiles.length > 0)
        {
            return copyFilesToExternalStorage(logsFiles);
        }
        else
        {
            return logsFiles;
        }
    }

    private static File[] getLogFilesToEmail()
    {
        File logDirectory = EventLog.getArchivedLogDirectory();
        if ((logDirectory != null) && logDirectory.exists())
        {
            // Unlike the upload path, no ".log" filter is applied, so every entry in the
            // directory, including attachments.txt, is emailed.
            return logDirectory.listFiles();
        }
        else
        {
            return new File[0];
        }
    }

    /**
     * Reads the attachment fully into memory. The request is closed by try-with-resources even
     * when the send fails, and a failed send becomes an IOException whose message is "No
     * exception" when the request recorded none.
     */
    private static void uploadAttachment(String logEntryId,
                                         String attachmentFileName,
                                         String originalFileName) throws IOException
    {
        File attachmentFile = new File(attachmentFileName);
        byte[] attachment = FileUtility.readAllBytes(attachmentFile);
        try (CommsRequest request = new AddLogEntryAttachmentCommsRequest(
                logEntryId,
                originalFileName,
                attachment))
        {
            CommsScheduler.Instance.send(request);
            if (!request.getSucceeded())
            {
                throw new IOException(request.getException() == null
                        ? "No exception"
                        : request.getException().getMessage(), request.getException());
            }
        }
    }

    private static void uploadAttachments(File logDirectory) throws UploadLogFailedException
    {
        try
        {
            // attachments.txt is deleted only after every listed attachment was sent; if one
            // fails, the index stays and the next run sends the whole list again from the start.
            File attachmentsFile = new File(logDirectory, "attachments.txt");
            LogEntryAttachment[] attachments = EventLog.getLogEntryAttachments(attachmentsFile);
            for (LogEntryAttachment attachment : attachments)
            {
                uploadAttachment(attachment.getLogEntryId(), attachment.getAttachmentFileName(),
                        attachment.getOriginalFileName());
            }
            attachmentsFile.delete();
        }
        catch (IOException exc)
        {
            String message = ApplicationBase.getGlobalContext().getString(
                    R.string.error_uploading_log_attachments, exc.getMessage());
            throw new UploadLogFailedException(message, exc);
        }
    }

    private static void uploadLogFile(File logFile) throws UploadLogFailedException
    {
        byte[] logData = getCompressedLogData(logFile);

        // The request carries the environment from ServiceLocator and the current EventLog user
        // alongside the gzipped bytes.
        try (CommsRequest request = new UploadLogCommsRequest(
                ServiceLocator.Instance.getEnvironment(),
                EventLog.getCurrentUser(),
                logData))
        {
            // Unlike attachment uploads, this uses the send overload that takes an extra argument,
            // here 3.
            CommsScheduler.Instance.send(request, 3);
            if (!request.getSucceeded())
            {
                String exceptionMessage = request.getException() == null
                        ? "No exception"
                        : request.getException().getMessage();
                String message = ApplicationBase.getGlobalContext()
                        .getString(R.string.error_uploading_log, exceptionMessage);
                throw new UploadLogFailedException(message, request.getException());
            }
        }
    }

    private static void uploadLogFiles(File logDirectory) throws UploadLogFailedException
    {
        // Only names ending in ".log" are uploaded; attachments.txt and the attachment files are
        // handled separately.
        File[] logFiles = logDirectory.listFiles((dir, name) -> name.endsWith(".log"));
        // Newest files first.
        Arrays.sort(logFiles, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
        // With files last modified at 100 and 200, Long.compare(200, 100) orders the 200 file
        // first, so the newest log is sent first.
        for (File logFile : logFiles)
        {
            EventLog.addLogEntry(_debugTag, LogSeverity.Information,
                    String.format("Uploading log file '%s'", logFile.getPath()));
            uploadLogFile(logFile);
            EventLog.addLogEntry(_debugTag, LogSeverity.Information,
                    String.format("Deleting log file '%s'", logFile.getPath()));
            // Reached only when uploadLogFile returned without throwing, so a failure leaves this
            // file and all older ones in place for the next call.
            logFile.delete();
        }
    }
}
