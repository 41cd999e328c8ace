/*
 * Navigates ITree parent links, either to the nearest enclosing Job or to the ancestor a given
 * number of levels up.
 */
package com.milavik.de.util;

import com.milavik.de.ITree;
import com.milavik.de.logging.Log;

public class TreeTool
{
	public static ITree getJobObject(ITree in_SearchFrom)
	{
		ITree rc = null;
		
		if (in_SearchFrom != null)
		{
			ITree t = in_SearchFrom;
			try 
			{
				// Exact class-name match, so subclasses are not matched; a null parent ends the
				// recursion with null.
				if( t.getClass().getName().equals("com.milavik.de.Job"))
					rc = t;
				else
					rc = getJobObject(in_SearchFrom.getParent());
			} 
			catch (Exception e) 
			{
				Log.getSingleton().log( e, "TreeTool.getJob" ); 
			}

		}

		return rc;
	}
	
	
	public static ITree climbUpTree(ITree in_SearchFrom, int how_many_levels_up)
	{
		ITree t = null;
		ITree rc = null;
		
		if (in_SearchFrom != null)
		{
			t = in_SearchFrom.getParent();
			// The first parent counts as level one, so 2 gives the grandparent and 0 or 1 the
			// parent; the result is null if the tree ends first.
			for (int level = 1; level < how_many_levels_up && t != null; level++)
				t = t.getParent();
			rc = t;
		}
		
		return rc;
		
	}
}
