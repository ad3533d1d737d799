package com.renvaro.business.tasks;

import android.content.Context;
import android.util.Base64;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.EncryptedDataSerialiser;
import com.renvaro.business.R;
import com.renvaro.business.comms.CommsScheduler;
import com.renvaro.business.comms.GetTaskResourceCommsRequest;
import com.renvaro.business.comms.GetTaskResourceDataCommsRequest;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.usernotifications.UserNotificationPublisher;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.FileUtility;
import com.renvaro.services.FaultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public enum TaskResourceManager 
{
	Instance;
	
	/**
	 * Changing this value changes which partial files can be resumed. Partial files whose length
	 * is not a multiple of the new size are discarded.
	 */
	private final static int _maxDownloadBlockSize = 128 * 1024; // 128kb
	private final static int _retryTime = 10; // 10s
	/**
	 * This limit is compared with the summed lengths of the files in the task resources directory
	 * only. Partial and extracted files are not counted.
	 */
	private final static int _cacheLimit = 50 * 1024 * 1024; // 50mb		
	
	private List<TaskResource> _taskResourceList = new ArrayList<TaskResource>();
	
	private static final String TaskResourcesDirectoryName = "TaskResources";
	private static File _taskResourcesDirectory;
	public static File getTaskResourcesDirectory()
	{
		// The directory is created on first use and cached for the life of the process.
		if(_taskResourcesDirectory == null)
		{
			_taskResourcesDirectory = new File(ApplicationBase.getDataDirectory(), TaskResourcesDirectoryName);
			if(!_taskResourcesDirectory.exists())
				_taskResourcesDirectory.mkdir();
		}
		return _taskResourcesDirectory;
	}
	
	// We also require a directory we can use to extract the task resources into
	private static final String TaskResourcesExtractedDirectoryName = "TaskResourcesExtracted";
	private static File _taskResourcesExtractedDirectory;
	public static File getTaskResourcesExtractedDirectory()
	{
		if(_taskResourcesExtractedDirectory == null)
		{
			_taskResourcesExtractedDirectory = new File(ApplicationBase.getDataDirectory(), TaskResourcesExtractedDirectoryName);
			if(!_taskResourcesExtractedDirectory.exists())
				_taskResourcesExtractedDirectory.mkdir();
		}
		return _taskResourcesExtractedDirectory;
	}
	
	private static final String TaskResourcesPartialDownloadsDirectoryName = "TaskResourcesPartialDownloads";
	private static File _taskResourcesPartialDownloadsDirectory;
	public static File getTaskResourcesPartialDownloadsDirectory()
	{
		if(_taskResourcesPartialDownloadsDirectory == null)
		{
			_taskResourcesPartialDownloadsDirectory = new File(ApplicationBase.getDataDirectory(), TaskResourcesPartialDownloadsDirectoryName);
			if(!_taskResourcesPartialDownloadsDirectory.exists())
				_taskResourcesPartialDownloadsDirectory.mkdir();
		}
		return _taskResourcesPartialDownloadsDirectory;
	}
	
	// Will get the TaskResource with the specified name or create one if it does not exist
	public TaskResource getTaskResource(String name)
	{
		// See if we have the file listed
		for(TaskResource item: _taskResourceList)
		{
			if(item.getName().equals(name))
			{
				return item;
			}
		}
		
		// Add the resource
		TaskResource taskResource = new TaskResource(name);					
		// Any lookup of an unknown name adds a NotDownloaded entry, including lookups from
		// resetTaskResource and the initialise scan.
		_taskResourceList.add(taskResource);
		return taskResource;
	}

	// Flags cached resources as downloaded and restarts any partial downloads left over from a previous run
	public void initialise()
	{
		// Enumerate the directory of cached files, any files in here will automatically be flagged as downloaded
		for(File file: getTaskResourcesDirectory().listFiles())
		{
			TaskResource taskResource = getTaskResource(file.getName());
			// Each file in the cache directory is marked Downloaded by name alone, without
			// checking its contents.
			taskResource.setPercentDownloaded(100);
			taskResource.setStatus(TaskResourceStatus.Downloaded);
		}
		
		// We also need to restart downloading for any partials
		for(File file: getTaskResourcesPartialDownloadsDirectory().listFiles())
			requestDownload(file.getName(), null);
	}
		
	// Downloads the task resource block by block into the partial downloads directory, then stores it encrypted
	public void processRequestDownload(String name, String searchString)
	{					
		// The lock is held for the whole download, including the 10 second retry sleeps, so
		// downloads run one at a time and purge or reset calls wait until the current download
		// ends.
		synchronized (this) 
		{
			TaskResource taskResource = getTaskResource(name);
					
			// We will only attempt to download something that has not been downloaded already
			if(taskResource.getStatus().equals(TaskResourceStatus.NotDownloaded))
			{
				EventLog.addLogEntry(LogSeverity.Information, "Requesting task resource: " + name);
				
				taskResource.setStatus(TaskResourceStatus.Downloading);
				taskResource.setPercentDownloaded(0);				
				onTaskResourceUpdated(taskResource);
	
				GetTaskResourceCommsRequest getTaskResourceCommsRequest = null;
				GetTaskResourceDataCommsRequest getTaskResourceDataCommsRequest = null;
				FileOutputStream fileOutputStream = null;
				
				// Breaking out of this stops the download but still purges afterwards
				download:
				try
				{						
					int size;
					boolean requestSucceeded = false;
					String searchStringUsed = searchString != null ? searchString : name;
					
					// Allow this call to be cancelled
					getTaskResourceCommsRequest = new GetTaskResourceCommsRequest(name, searchStringUsed);
					
					do 
					{
						CommsScheduler.Instance.send(getTaskResourceCommsRequest);
						
						// Look for a cancel request
						if(getTaskResourceCommsRequest.getCancelled())
						{
							EventLog.addLogEntry(LogSeverity.Information, "Task resource download cancelled: " + name);
								
							taskResource.setStatus(TaskResourceStatus.NotDownloaded);
							taskResource.setPercentDownloaded(0);							
							onTaskResourceUpdated(taskResource);
							break download;
						}

						if(!getTaskResourceCommsRequest.getSucceeded())
						{
							// Fault exceptions are treated as permanent and end the download. Any
							// other failure is retried every 10 seconds.
							if(getTaskResourceCommsRequest.getException() instanceof FaultException || getTaskResourceCommsRequest.getException() instanceof ServiceFaultException)
							{
								EventLog.logException(LogSeverity.Error, getTaskResourceCommsRequest.getException(), "Error downloading task resource: " + name);
								
								taskResource.setStatus(TaskResourceStatus.NotDownloaded);
								taskResource.setPercentDownloaded(0);
																
								onTaskResourceUpdated(taskResource);						        
						        
						        Context context = ApplicationBase.getGlobalContext();
								// All three failure paths publish with the same id.
								UserNotificationPublisher.publish(65285, new TaskResourceDownloadFailedUserNotification(context, context.getString(R.string.business_failed_to_download_task_resource, taskResource.getName())));
								
								break download;
							}
							else
							{
								EventLog.logException(LogSeverity.Warning, getTaskResourceCommsRequest.getException(), "Error downloading task resource: " + name + ", retrying in " + _retryTime + " seconds...");
								Thread.sleep(_retryTime * 1000);
								continue;
							}
						}	
						
						requestSucceeded = true;
						
					} while(!requestSucceeded);
								
					// Create the partial file
					File taskResourcePartialDownloadFile = new File(getTaskResourcesPartialDownloadsDirectory(), name);				
					
					// Add a check if the partial download is not a devisible by the max download block size, reset it and start again
					if(taskResourcePartialDownloadFile.exists() && (taskResourcePartialDownloadFile.length() % _maxDownloadBlockSize) != 0)
						taskResourcePartialDownloadFile.delete();
					
					// Every block except the last is exactly 128 KB, so a partial file left by an
					// earlier run is only resumed when its length is a whole number of blocks; any
					// other length was deleted just above and the download starts again from zero.
					if(!taskResourcePartialDownloadFile.exists())
						taskResourcePartialDownloadFile.createNewFile();								
					
					// The stream is opened in append mode so that resumed blocks land after the
					// bytes already in the partial file.
					fileOutputStream = new FileOutputStream(taskResourcePartialDownloadFile, true);
					size = getTaskResourceCommsRequest.getSize();
					// For example, a size of 300,000 gives blocks = 2 and blockTotal = 3, with a
					// last block of 300,000 - 262,144 = 37,856 bytes. When the size is an exact
					// multiple, such as 262,144, the last block requested has 0 bytes.
					int blocks = (size / _maxDownloadBlockSize);
					int blockTotal = blocks + 1;
				    									
					// Work out which block we are up to from the length of the partial file
					int blockIndex = (int)taskResourcePartialDownloadFile.length() / _maxDownloadBlockSize; 
					if(blockIndex > 0)
					{					            				        			        
						// The file length is a long, so multiplying it by 100 does not overflow
						// int before the division.
						taskResource.setPercentDownloaded((int)((taskResourcePartialDownloadFile.length() * 100) / size));
						onTaskResourceUpdated(taskResource);						
					}
					
					// Download the remaining blocks
					while (blockIndex < blockTotal)
					{				  
						int blockSize = blockIndex == blocks ? (size - (blockIndex * _maxDownloadBlockSize)) : _maxDownloadBlockSize;
						if(getTaskResourceDataCommsRequest != null)
							getTaskResourceDataCommsRequest.close();
						getTaskResourceDataCommsRequest = new GetTaskResourceDataCommsRequest(name, (blockIndex * _maxDownloadBlockSize), blockSize);
											
						EventLog.addLogEntry(LogSeverity.Information, "Downloading task resource: " + name + ", block " + (blockIndex + 1) + " of " + blockTotal);
						
						CommsScheduler.Instance.send(getTaskResourceDataCommsRequest);
					
						// Perform the check after the send and handle request failure
						if(getTaskResourceDataCommsRequest.getCancelled())
						{
							EventLog.addLogEntry(LogSeverity.Information, "Task resource download cancelled: " + name);
														
							taskResource.setStatus(TaskResourceStatus.NotDownloaded);
							taskResource.setPercentDownloaded(0);   		
						
							onTaskResourceUpdated(taskResource);
						        
						    taskResourcePartialDownloadFile.delete();
						    // Returning here skips the purge at the end of the method, unlike
						    // break download, and it also discards the partial file.
						    return;
						}
							
						if(!getTaskResourceDataCommsRequest.getSucceeded())
						{
							if(getTaskResourceDataCommsRequest.getException() instanceof FaultException || getTaskResourceDataCommsRequest.getException() instanceof ServiceFaultException)
							{
								EventLog.logException(LogSeverity.Error, getTaskResourceDataCommsRequest.getException(), "Error downloading task resource: " + name);
								
						        taskResource.setStatus(TaskResourceStatus.NotDownloaded);
						        taskResource.setPercentDownloaded(0);   
						        
						        onTaskResourceUpdated(taskResource);						        
						        
						        taskResourcePartialDownloadFile.delete();
						        
						        Context context = ApplicationBase.getGlobalContext();
								UserNotificationPublisher.publish(65285, new TaskResourceDownloadFailedUserNotification(context, context.getString(R.string.business_failed_to_download_task_resource, taskResource.getName())));								
								
								return;
							}
							else
							{
								EventLog.logException(LogSeverity.Warning, getTaskResourceDataCommsRequest.getException(), "Error downloading task resource: " + name + ", retrying in " + _retryTime + " seconds...");
								Thread.sleep(_retryTime * 1000);
								// Decrementing here cancels out the increment below, so the same
								// block is requested again. Failures other than faults retry
								// without limit.
								blockIndex--;	// We will go around again
							}
						}
						else
						{
							fileOutputStream.write(getTaskResourceDataCommsRequest.getData());
							
							taskResource.setPercentDownloaded((int)((taskResourcePartialDownloadFile.length() * 100) / size));	
							onTaskResourceUpdated(taskResource);
						}
						
						// Onto the next block
						blockIndex++;
					}
					
					// Save this to the task resources directory and flag as downloaded
					final File taskResourceDownloadFile = new File(getTaskResourcesDirectory(), name);
					// The stored copy is the Base64 text of the raw bytes, saved through the
					// encrypted serialiser. The partial file is deleted only after the save
					// returns. If the save throws, the partial file stays, and initialise restarts
					// it on the next run.
					EncryptedDataSerialiser.save(Base64.encodeToString(FileUtility.readAllBytes(taskResourcePartialDownloadFile), Base64.DEFAULT), taskResourceDownloadFile);						
					taskResourcePartialDownloadFile.delete();
					
					taskResource.setStatus(TaskResourceStatus.Downloaded);	
					taskResource.setPercentDownloaded(100);		
					
					onTaskResourceUpdated(taskResource);
												
					EventLog.addLogEntry(LogSeverity.Information, "Downloaded task resource: " + name);
				}
				catch(Throwable ex)
				{
					EventLog.logException(LogSeverity.Error, ex, "Error downloading task resource: " + name);
						
					taskResource.setStatus(TaskResourceStatus.NotDownloaded);
					taskResource.setPercentDownloaded(0);   
					
					onTaskResourceUpdated(taskResource);	 
					
					Context context = ApplicationBase.getGlobalContext();
					UserNotificationPublisher.publish(65285, new TaskResourceDownloadFailedUserNotification(context, context.getString(R.string.business_failed_to_download_task_resource, taskResource.getName())));	
				}
				finally
				{
					// Free these up
					if(getTaskResourceCommsRequest != null)
						getTaskResourceCommsRequest.close();
					
					if(getTaskResourceDataCommsRequest != null)
						getTaskResourceDataCommsRequest.close();
					
					if(fileOutputStream != null)
					{
						try
						{
							fileOutputStream.close();
						}
						catch (IOException exFileCLose)
						{
						}
					}
				}
			}
			else
			{
				// Update the last modified time so the resource counts as recently accessed
				File taskResourceFile = new File(getTaskResourcesDirectory(), name);
				// Purge reads this modification time as the last access time.
				taskResourceFile.setLastModified(new Date().getTime());
			}
		}
		
		// Purge as required
		purgeTaskResources();
	}
	
	// This will purge unused task resources which have not been used for the configured number of days or if the cache is over the threshold
	public void purgeTaskResources()
	{		
		synchronized (this) 
		{
			try
			{				
				// Determine if we are over the cache limit
				int size = 0;
				for(File file: getTaskResourcesDirectory().listFiles())
				{
					size += (int)file.length();
				}
				
				// This will determine how many days we keep unused task resources around for
				int days = ConfigSettings.getInstance().getValueInt("Delete Unused Task Resources After Days", -1);
							
				// We will purge files after x days or as required if the cache is over the limit
				if(size > _cacheLimit || days != -1)
				{					
					// Determine whats in use
					HashSet<String> set = new HashSet<String>();
					// Resources named by any working task are placed in this set and are never
					// purged, whatever their age or the cache size.
					TaskManager taskManager = new TaskManager();
					
					// Enumerate the task directory
					for(Task task: taskManager.getTaskList())
					{						
						// Get the working task
						Task workingTask = task.getWorkingTask();										
					
						// Enumerate through the task resources
						for(String taskResourceName: workingTask.getTaskWithData().getResourceNames())				
							set.add(taskResourceName);	
					}
					
					// Now in this list we want anything that is downloaded but is not in the in use list					
					List<TaskResource> unusedTaskResources = new ArrayList<TaskResource>();												
					// Only entries in the in-memory list are checked, so files on disk count
					// towards size but are purged only if initialise or a lookup has listed them.
					for(TaskResource item: _taskResourceList)
					{
						if(item.getStatus().equals(TaskResourceStatus.Downloaded))
						{
							if(!set.contains(item.getName()))
							{
								File file = new File(getTaskResourcesDirectory(), item.getName());
								item.setLastAccessed(new Date(file.lastModified()));
								
								unusedTaskResources.add(item);
							}
						}
					}					
					
					// Order this list by last access date
					Collections.sort(unusedTaskResources, new Comparator<TaskResource>()
					{
						@Override
						public int compare(TaskResource arg0, TaskResource arg1) 
						{
							// Sorting on seconds puts the least recently accessed resources first,
							// so they are purged first when the cache is over the limit.
							return (int)((arg0.getLastAccessed().getTime() / 1000) - (arg1.getLastAccessed().getTime() / 1000));
						}							
							
					});
									
					DateTime daysAgo = new DateTime();
					// With days set to 0, daysAgo stays at the current time, so every unused
					// downloaded resource is older than it.
					if(days != 0)
						daysAgo = daysAgo.withMillis(daysAgo.getChronology().days().subtract(daysAgo.getMillis(), days));						
																			
					for(TaskResource taskResource: unusedTaskResources)	
					{
						// Only starting purging if the resource has not been accessed x days ago or the cache is too big
						if((days != -1 && taskResource.getLastAccessed().getTime() < daysAgo.getMillis()) || size > _cacheLimit)
						{
							EventLog.addLogEntry(LogSeverity.Information, "Purging task resource : " + taskResource.getName());
							
							taskResource.setStatus(TaskResourceStatus.NotDownloaded);
							taskResource.setPercentDownloaded(0);   
							
							onTaskResourceUpdated(taskResource);
							
							// Remove from the directory
							File taskResourceFile = new File(getTaskResourcesDirectory(), taskResource.getName());
							size -= taskResourceFile.length();
							taskResourceFile.delete();
						}
					}
				}
			}
			catch (Throwable th)
			{
				EventLog.logException(LogSeverity.Error, th, "Error purging task resources");
			}
		}
	}
	
	/**
	 * Listeners are called on whichever thread caused the update, which is usually the download
	 * thread started by requestDownload.
	 */
	private void onTaskResourceUpdated(TaskResource taskResource)
	{
		if(_listenerSupport.hasListeners())
		{ 
			DataEventObject dataEventObject = new DataEventObject<TaskResource>(this, taskResource);			
			_listenerSupport.fireEvent(dataEventObject);
		}
	}
	
	// Used to keep track of listeners for task update event firing 
	private TaskResourceUpdateEventListenerSupport _listenerSupport = new TaskResourceUpdateEventListenerSupport();
			
	// Used to register a listener for task update event firing
	public void registerTaskResourceUpdateEventListener(TaskResourceUpdateEventListener listener) 
	{
		_listenerSupport.registerListener(listener);
	}
	
	// Used to un-register a listener for task update event firing
	public void unregisterTaskResourceUpdateEventListener(TaskResourceUpdateEventListener listener) 
	{
		_listenerSupport.unregisterListener(listener);
	}
	
	/**
	 * Each call starts a new thread and returns straight away. Concurrent calls queue on the lock
	 * inside processRequestDownload.
	 */
	public void requestDownload(final String name, final String searchString) 
	{
		// Start to process in a different thread
		new Thread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				processRequestDownload(name, searchString);
			}
		}).start();
	}
	
	// This will delete the task resource, it can then be re-downloaded
	public void resetTaskResource(String skelFileName) 
	{
		// No update event is fired here, and any partial download file for the resource is left in
		// place.
		synchronized (this) 
		{
			TaskResource taskResource = getTaskResource(skelFileName);
			
			// Remove from the directory
			File taskResourceFile = new File(getTaskResourcesDirectory(), taskResource.getName());
			taskResourceFile.delete();
			
			// Now reset the task resource properties
			taskResource.setStatus(TaskResourceStatus.NotDownloaded);
			taskResource.setPercentDownloaded(0);   			
		}
	}
}
