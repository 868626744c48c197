/*
 * Serializable holder for a list of favourite attribute ids.
 */
package norteren.view.mainframe;

import java.io.Serializable;
import java.util.ArrayList;

public class FavouritesAttributePersistance implements Serializable
{
    private static final long serialVersionUID = -3067520885341533358L;

    private ArrayList<Long> attributes = new ArrayList<Long>();

    public FavouritesAttributePersistance(ArrayList<Long> attributesId)
	{
    	// Keeps the caller's list itself, replacing the default empty list; a null argument leaves
    	// the field null.
    	attributes = attributesId;
	}

	public ArrayList<Long> getAttributes()
	{
		// Returns the stored list, so changes made through it alter this object.
		return attributes;
	}
}
