package com.renvaro.android.extensions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.ActionBar;

/**
 * Tab listener which shows the {@link Fragment} assigned at construction in a
 * container view while its tab is selected.
 */
public class ShowFragmentTabListener
{
	private int _containerViewId;
	private Fragment _fragment;
	/**
	 * Stays null when the two-argument constructor is used, so the fragment is then added without
	 * a tag.
	 */
	private String _fragmentTag = null;

	/**
	 * Create a new ShowFragmentTabListener.
	 * 
	 * @param containerViewId
	 *            The ID of the container view in which to embed the Fragment.
	 * @param fragment
	 *            The Fragment to insert
	 */
	public ShowFragmentTabListener(int containerViewId, Fragment fragment)
	{
		_containerViewId = containerViewId;
		_fragment = fragment;
	}

	/**
	 * Create a new ShowFragmentTabListener.
	 * 
	 * @param containerViewId
	 *            The ID of the container view in which to embed the Fragment.
	 * @param fragment
	 *            The Fragment to insert
	 * @param fragmentTag
	 *            The Fragment tag to use when inserting the Fragment
	 */
	public ShowFragmentTabListener(int containerViewId, Fragment fragment, String fragmentTag)
	{
		this(containerViewId, fragment);

		_fragmentTag = fragmentTag;
	}

	/**
	 * Reselecting the tab leaves the fragment as it is.
	 */
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		// The same fragment instance is passed on every selection of this tab.
		transaction.replace(_containerViewId, _fragment, _fragmentTag);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		// This is the counterpart of onTabSelected: the fragment given there is handed to the
		// transaction again when its tab is left.
		transaction.remove(_fragment);
	}
}
