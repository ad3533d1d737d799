package com.renvaro.android.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal Menu holding {@link SimpleMenuItem}s in order of their order value (items of equal
 * order keep the order they were added in). Groups, sub-menus, shortcuts and intent options are
 * not supported; item groups are ignored.
 */
public class SimpleMenu implements Menu
{
	private final Context _context;
	private final List<SimpleMenuItem> _items = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context)
	{
		_context = context;
	}

	public Context getContext()
	{
		return _context;
	}

	public Resources getResources()
	{
		return _context.getResources();
	}

	@Override
	public MenuItem add(CharSequence title)
	{
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes)
	{
		return add(NONE, NONE, NONE, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes)
	{
		return add(groupId, itemId, order, _context.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title)
	{
		SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
		int index = _items.size();
		while (index > 0 && _items.get(index - 1).getOrder() > order)
		{
			index--;
		}
		_items.add(index, item);
		return item;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
	{
		throw new UnsupportedOperationException("SimpleMenu has no intent options");
	}

	@Override
	public SubMenu addSubMenu(CharSequence title)
	{
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int titleRes)
	{
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
	{
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
	{
		throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
	}

	@Override
	public void clear()
	{
		_items.clear();
	}

	@Override
	public void close()
	{
	}

	@Override
	public MenuItem findItem(int id)
	{
		for (SimpleMenuItem item : _items)
		{
			if (item.getItemId() == id)
				return item;
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index)
	{
		return _items.get(index);
	}

	@Override
	public boolean hasVisibleItems()
	{
		// SimpleMenuItems are always visible.
		return !_items.isEmpty();
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags)
	{
		return false;
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags)
	{
		return false;
	}

	@Override
	public void removeGroup(int groupId)
	{
	}

	@Override
	public void removeItem(int id)
	{
		for (int i = 0; i < _items.size(); i++)
		{
			if (_items.get(i).getItemId() == id)
			{
				_items.remove(i);
				return;
			}
		}
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
	{
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled)
	{
	}

	@Override
	public void setGroupVisible(int group, boolean visible)
	{
	}

	@Override
	public void setQwertyMode(boolean isQwerty)
	{
	}

	@Override
	public int size()
	{
		return _items.size();
	}
}
