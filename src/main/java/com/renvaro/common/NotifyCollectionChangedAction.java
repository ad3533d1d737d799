package com.renvaro.common;

/**
 * Describes the action that caused a collection change.
 */
public enum NotifyCollectionChangedAction { 
	/**
	* One or more items were added to the collection.
	*/
	Add,
	/**
	* One or more items were removed from the collection.
	*/
	Remove,
	/**
	* One or more items were replaced in the collection.
	*/
	Replace,
	/**
	* One or all of the items were cleared from the collection.
	*/
	Reset
}
