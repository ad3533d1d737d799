package com.renvaro.android.extensions;

import android.content.Context;
import android.content.res.Resources;

/**
 * The menu that owns {@link SimpleMenuItem}s: it gives them the context for their titles and
 * icons.
 */
public class SimpleMenu
{
	private final Context _context;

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
}
