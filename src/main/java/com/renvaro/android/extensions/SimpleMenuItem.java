package com.renvaro.android.extensions;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * Minimal MenuItem owned by a SimpleMenu. Only id, order, title, condensed title, icon and enabled
 * state are stored. The other setters return this without storing anything, and their getters
 * return fixed defaults.
 */
public class SimpleMenuItem implements MenuItem
{
	private final int _id;
	private SimpleMenu _menu;
	private Drawable _iconDrawable;
	private final int _order;
	private int _iconResId = 0;
	private CharSequence _title;
	private CharSequence _titleCondensed;
	private boolean _enabled = true;

	public SimpleMenuItem(SimpleMenu menu, final int id, final int order,
			final CharSequence title)
	{
		_menu = menu;
		_id = id;
		_order = order;
		_title = title;
	}

	@Override
	public boolean collapseActionView()
	{
		return false;
	}

	@Override
	public boolean expandActionView()
	{
		return false;
	}

	@Override
	public ActionProvider getActionProvider()
	{
		return null;
	}

	@Override
	public View getActionView()
	{
		return null;
	}

	@Override
	public char getAlphabeticShortcut()
	{
		return '\0';
	}

	@Override
	public int getGroupId()
	{
		return 0;
	}

	@Override
	public Drawable getIcon()
	{
		// A drawable set directly wins. Otherwise a non-zero resource id is loaded from the owning
		// menu's resources on each call. An id of 0 means no icon.
		if (_iconDrawable != null)
			return _iconDrawable;
		else if (_iconResId != 0)
			return _menu.getResources().getDrawable(_iconResId);

		return null;
	}

	@Override
	public Intent getIntent()
	{
		return null;
	}

	@Override
	public int getItemId()
	{
		return _id;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo()
	{
		return null;
	}

	@Override
	public char getNumericShortcut()
	{
		return '\0';
	}

	@Override
	public int getOrder()
	{
		return _order;
	}

	@Override
	public SubMenu getSubMenu()
	{
		return null;
	}

	@Override
	public CharSequence getTitle()
	{
		return _title;
	}

	@Override
	public CharSequence getTitleCondensed()
	{
		// Falls back to the full title when no condensed title has been set.
		return _titleCondensed != null ? _titleCondensed : _title;
	}

	@Override
	public boolean hasSubMenu()
	{
		return false;
	}

	@Override
	public boolean isActionViewExpanded()
	{
		return false;
	}

	@Override
	public boolean isCheckable()
	{
		return false;
	}

	@Override
	public boolean isChecked()
	{
		return false;
	}

	@Override
	public boolean isEnabled()
	{
		return _enabled;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider)
	{
		return this;
	}

	@Override
	public MenuItem setActionView(int resId)
	{
		return this;
	}

	@Override
	public MenuItem setActionView(View view)
	{
		return this;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar)
	{
		return this;
	}

	@Override
	public MenuItem setCheckable(boolean checkable)
	{
		return this;
	}

	@Override
	public MenuItem setChecked(boolean checked)
	{
		return this;
	}

	@Override
	public MenuItem setEnabled(boolean enabled)
	{
		_enabled = enabled;
		return this;
	}

	@Override
	public MenuItem setIcon(Drawable icon)
	{
		// The two setIcon overloads clear each other's field, so only the most recent icon source
		// is used.
		_iconResId = 0;
		_iconDrawable = icon;

		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes)
	{
		_iconDrawable = null;
		_iconResId = iconRes;

		return this;
	}

	@Override
	public MenuItem setIntent(Intent intent)
	{
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar)
	{
		return this;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener)
	{
		return this;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener)
	{
		return this;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar)
	{
		return this;
	}

	@Override
	public void setShowAsAction(int actionEnum)
	{
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum)
	{
		return this;
	}

	@Override
	public MenuItem setTitle(CharSequence title)
	{
		_title = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int title)
	{
		// The resource is resolved once, through the menu's context, and stored as plain text.
		return setTitle(_menu.getContext().getString(title));
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title)
	{
		_titleCondensed = title;
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible)
	{
		return this;
	}
}
