/*
 * Adds an empty flag for numeric items that reads true until content is set, plus the zero test
 * and the unscaled long accessors that subclasses implement.
 */
package de.ixnovo.DataItems;

public abstract class B2DataElementNumericItem extends B2DataElementItem
{
    protected	boolean contentIsNull = true;

    // ich bin für SQL NULL gut
    @Override
	public boolean isContentEmpty()
    {
        return contentIsNull;
    }
    
    public boolean isContentZero() {
    	return getContentUnscaled() == 0;
    }

    public abstract long getContentUnscaled();

    public abstract void setContentUnscaled ( long newValue );
    
}
