package com.renvaro.business;

import com.renvaro.common.INotifyPropertyChanged;
import com.renvaro.common.NotifyPropertyChangedListenerSupport;
import com.renvaro.common.PropertyChangedListener;

import i8.c_2;

import java.beans.PropertyChangeEvent;

/**
 * Observable connection state. Each setter notifies registered listeners only when the value
 * actually changes.
 */
public class CommunicationStatus implements INotifyPropertyChanged
{
	private NotifyPropertyChangedListenerSupport _listeners = new NotifyPropertyChangedListenerSupport();

	private void onPropertyChanged(String propertyName)
	{
		if (_listeners.hasListeners())
		{
			// The event carries only the property name, and its old and new values are empty
			// strings. Listeners must read the matching getter to get the current value.
			_listeners.fireEventAsync(new PropertyChangeEvent(this, propertyName, "", ""));
		}
	}

	private c_2 _connectedAt;

	public c_2 getConnectedAt()
	{
		return _connectedAt;
	}

	private c_2 _connectionLostAt;

	public c_2 getConnectionLostAt()
	{
		return _connectionLostAt;
	}

	private String _currentStatus;

	public String getCurrentStatus()
	{
		return _currentStatus;
	}

	private boolean _isRetryPending;

	public boolean getIsRetryPending()
	{
		return _isRetryPending;
	}

	private c_2 _lastRetryAt;

	public c_2 getLastRetryAt()
	{
		return _lastRetryAt;
	}

	private c_2 _nextRetryAt;

	public c_2 getNextRetryAt()
	{
		return _nextRetryAt;
	}

	@Override
	public void registerPropertyChangedListener(PropertyChangedListener changedEvent)
	{
		_listeners.registerListener(changedEvent);
	}

	public void setConnectedAt(c_2 value)
	{
		// Values are compared by reference, so an equal value in a new instance still counts as a
		// change and notifies listeners. The String and c_2 setters below behave the same way.
		if (value != _connectedAt)
		{
			_connectedAt = value;

			onPropertyChanged("ConnectedAt");
		}
	}

	public void setConnectionLostAt(c_2 value)
	{
		if (value != _connectionLostAt)
		{
			_connectionLostAt = value;

			onPropertyChanged("ConnectionLostAt");
		}
	}

	public void setCurrentStatus(String value)
	{
		if (value != _currentStatus)
		{
			_currentStatus = value;

			onPropertyChanged("CurrentStatus");
		}
	}

	public void setIsRetryPending(boolean value)
	{
		if (value != _isRetryPending)
		{
			_isRetryPending = value;

			onPropertyChanged("IsRetryPending");
		}
	}

	public void setLastRetryAt(c_2 value)
	{
		if (value != _lastRetryAt)
		{
			_lastRetryAt = value;

			onPropertyChanged("LastRetryAt");
		}
	}

	public void setNextRetryAt(c_2 value)
	{
		if (value != _nextRetryAt)
		{
			_nextRetryAt = value;

			onPropertyChanged("NextRetryAt");
		}
	}

	@Override
	public void unregisterPropertyChangedListener(PropertyChangedListener changedEvent)
	{

		_listeners.unregisterListener(changedEvent);
	}
}
