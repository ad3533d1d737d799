/*
 * Groups string constants in a class that cannot be instantiated. Some values differ from their
 * field names, such as ReferenceData holding "RefData" and LogUploadRequest holding "RequestLog".
 */
package com.renvaro.common;

public class NotificationTypes {
	private NotificationTypes() {
	}
	
	public static final String Message = "Message";
	public static final String Task = "Task";
	public static final String ReferenceData = "RefData";
	public static final String UserProperties = "UserProperties";
	public static final String Test = "Test";
	public static final String LogUploadRequest = "RequestLog";
	public static final String RefreshWidget = "RefreshWidget";
	public static final String DeviceSettings = "DeviceSettings";
	public static final String WorkPool = "WorkPool";
}
