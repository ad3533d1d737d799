/*
 * Holds the details of one reference data file (name, version, file type, last-modified time and
 * update status) as a mutable object that tells registered listeners when a setter changes a
 * value. Each setter compares the new value with the current one by reference and, only if they
 * differ, stores it and passes the property's name to onPropertyChanged. Events carry just that
 * name, so listeners read the new value back through the getters. The constructor sets four fields
 * directly and fires no events; status starts as null.
 */
package com.renvaro.business.referenceupdate;

import com.renvaro.common.INotifyPropertyChanged;
import com.renvaro.common.NotifyPropertyChangedListenerSupport;
import com.renvaro.common.PropertyChangedListener;
import com.renvaro.services.referencedata.FileType;

import java.beans.PropertyChangeEvent;

import org.joda.time.DateTime;

public class ReferenceFile implements INotifyPropertyChanged {
	/**
	 * These strings are the property names listeners receive, so renaming one changes what
	 * listeners must match on.
	 */
	private static final String _fileTypePropertyName = "FileType";
	private static final String _lastModifiedAtPropertyName = "LastModifiedAt";
	private static final String _namePropertyName = "Name";
	private static final String _statusPropertyName = "Status";
	private static final String _versionPropertyName = "Version";

	/**
	 * @param name
	 *            The name.
	 * @param version
	 *            The version.
	 * @param fileType
	 *            The file type.
	 * @param lastModifiedAt
	 *            The last modified at date.
	 */
	public ReferenceFile(final String name, final String version,
			final FileType fileType, final DateTime lastModifiedAt) {
		// Plain field assignment: no change events are raised during construction.
		_name = name;
		_version = version;
		_fileType = fileType;
		_lastModifiedAt = lastModifiedAt;
	}

	private FileType _fileType;
	private DateTime _lastModifiedAt;
	private String _name;
	private final NotifyPropertyChangedListenerSupport _propertyChangedSupport;
	private ReferenceFileUpdateStatus _status;

	private String _version;

	{
		// The instance initializer runs before the constructor body, so the listener support
		// exists before any setter can be called.
		_propertyChangedSupport = new NotifyPropertyChangedListenerSupport();
	}

	private void onPropertyChanged(final String propertyName) {
		if (_propertyChangedSupport.hasListeners()) {
			// Old and new values are passed as null.
			_propertyChangedSupport.fireEvent(new PropertyChangeEvent(this,
					propertyName, null, null));
		}
	}

	/**
	 * @return The file type.
	 */
	public FileType getFileType() {
		return _fileType;
	}

	/**
	 * @return The last modified at date.
	 */
	public DateTime getLastModifiedAt() {
		return _lastModifiedAt;
	}

	/**
	 * @return The name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return The status.
	 */
	public ReferenceFileUpdateStatus getStatus() {
		return _status;
	}

	/**
	 * @return The version.
	 */
	public String getVersion() {
		return _version;
	}

	/* (non-Javadoc)
	 * @see com.renvaro.common.INotifyPropertyChanged#registerPropertyChangedListener(com.renvaro.common.PropertyChangedListener)
	 */
	@Override
	public void registerPropertyChangedListener(
			final PropertyChangedListener handler) {
		_propertyChangedSupport.registerListener(handler);
	}

	/**
	 * @param fileType
	 *            The file type.
	 */
	public void setFileType(final FileType fileType) {
		// The check is by reference, so only passing a different object counts as a change.
		if (fileType != _fileType) {
			_fileType = fileType;
			onPropertyChanged(_fileTypePropertyName);
		}
	}

	/**
	 * @param lastModifiedAt
	 *            The last modified at date.
	 */
	public void setLastModifiedAt(final DateTime lastModifiedAt) {
		// An equal DateTime held in a different object still counts as a change, so it is stored
		// and an event is fired.
		if (lastModifiedAt != _lastModifiedAt) {
			_lastModifiedAt = lastModifiedAt;
			onPropertyChanged(_lastModifiedAtPropertyName);
		}
	}

	/**
	 * @param name
	 *            The name.
	 */
	public void setName(final String name) {
		// A name with the same characters but held in a different String object still replaces the
		// field and fires an event.
		if (name != _name) {
			_name = name;
			onPropertyChanged(_namePropertyName);
		}
	}

	/**
	 * @param status
	 *            The status.
	 */
	public void setStatus(final ReferenceFileUpdateStatus status) {
		if (status != _status) {
			_status = status;
			onPropertyChanged(_statusPropertyName);
		}
	}

	/**
	 * @param version
	 *            The version.
	 */
	public void setVersion(final String version) {
		if (version != _version) {
			_version = version;
			onPropertyChanged(_versionPropertyName);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For example, name "WD7.zip", version "3" and no status set yet gives "WD7.zip - 3 -
		// null".
		return String.format("%1$s - %2$s - %3$s", _name, _version, _status);
	}

	/* (non-Javadoc)
	 * @see com.renvaro.common.INotifyPropertyChanged#unregisterPropertyChangedListener(com.renvaro.common.PropertyChangedListener)
	 */
	@Override
	public void unregisterPropertyChangedListener(
			final PropertyChangedListener handler) {
		_propertyChangedSupport.unregisterListener(handler);
	}
}
