package com.renvaro.business;

import com.renvaro.common.INotifyPropertyChanged;
import com.renvaro.common.NotifyPropertyChangedListenerSupport;
import com.renvaro.common.PropertyChangedListener;

import java.beans.PropertyChangeEvent;

import org.joda.time.DateTime;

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

	private DateTime _connectedAt;

	public DateTime getConnectedAt()
	{
		return _connectedAt;
	}

	private DateTime _connectionLostAt;

	public DateTime getConnectionLostAt()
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

	private DateTime _lastRetryAt;

	public DateTime getLastRetryAt()
	{
		return _lastRetryAt;
	}

	private DateTime _nextRetryAt;

	public DateTime getNextRetryAt()
	{
		return _nextRetryAt;
	}

	@Override
	public void registerPropertyChangedListener(PropertyChangedListener changedEvent)
	{
		_listeners.registerListener(changedEvent);
	}

	public void setConnectedAt(DateTime value)
	{
		// Values are compared by reference, so an equal value in a new instance still counts as a
		// change and notifies listeners. The String and DateTime setters below behave the same way.
		if (value != _connectedAt)
		{
			_connectedAt = value;

			onPropertyChanged("ConnectedAt");
		}
	}

	public void setConnectionLostAt(DateTime value)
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

	public void setLastRetryAt(DateTime value)
	{
		if (value != _lastRetryAt)
		{
			_lastRetryAt = value;

			onPropertyChanged("LastRetryAt");
		}
	}

	public void setNextRetryAt(DateTime value)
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
