/*
 * Exception that keeps the FreeItem it concerns; getMessage puts the item's trimmed bucKr,
 * haupttyp, untertyp and name in front of the text.
 */
package de.ixnovo.Kai.freeItems;

public class FreeItemException extends Exception
{
    private FreeItem fi;

    /**
     * Only the cause's message is kept; the Throwable is not attached as the cause.
     */
    public FreeItemException(FreeItem free, Throwable e)
    {
        super(e.getMessage());
        fi = free;
    }

    public FreeItemException(FreeItem free, String s)
    {
        super(s);
        fi = free;
    }

    public FreeItem getFreeItem()
    {
        return fi;
    }

    public String getMessage()
    {
        StringBuffer message = new StringBuffer();

        // Example: bucKr "01", haupttyp "A", empty untertyp, name "F1", text "x" give "01-A-F1:
        // x". A bucKr of "?" is skipped, an empty name drops the "name: " part, and a null name
        // throws.
        if (fi.getBucKr() != null && fi.getBucKr().trim().length() > 0 && !fi.getBucKr().trim().equals("?"))
        {
            message.append(fi.getBucKr().trim());
            message.append("-");
        }
        if (fi.getHaupttyp() != null && fi.getHaupttyp().trim().length() > 0)
        {
            message.append(fi.getHaupttyp().trim());
            message.append("-");
        }
        if (fi.getUntertyp() != null && fi.getUntertyp().trim().length() > 0)
        {
            message.append(fi.getUntertyp().trim());
            message.append("-");
        }
        if (fi.getName().trim().length() == 0)
        {
            message.append(super.getMessage());
        }
        else
        {
            message.append(fi.getName());
            message.append(": ");
            message.append(super.getMessage());
        }

        return message.toString();
    }
}
