/*
 * ServiceException for a Freifeld POJO; getMessage puts the POJO's trimmed buckr, haupttyp,
 * untertyp and name in front of the text.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Freifeld;

public class FreifeldException extends ServiceException
{
    private Freifeld ff;

    /**
     * Only the cause's message is handed to the superclass.
     */
    public FreifeldException(Freifeld free, Throwable e)
    {
        super(e.getMessage());
        ff = free;
    }

    public FreifeldException(Freifeld free, String s)
    {
        super(s);
        ff = free;
    }

    public Freifeld getFreifeld()
    {
        return ff;
    }

    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        // Example: buckr "?", haupttyp "A", untertyp "B", name "F1", text "x" give "A-B-F1: x",
        // since "?" and empty parts are left out. An empty name gives just the prefixes and the
        // text, and a null name throws.
        if (ff.getBuckr() != null && ff.getBuckr().trim().length() > 0 && !ff.getBuckr().trim().equals("?"))
        {
            message.append(ff.getBuckr().trim());
            message.append("-");
        }
        if (ff.getHaupttyp() != null && ff.getHaupttyp().trim().length() > 0)
        {
            message.append(ff.getHaupttyp().trim());
            message.append("-");
        }
        if (ff.getUntertyp() != null && ff.getUntertyp().trim().length() > 0)
        {
            message.append(ff.getUntertyp().trim());
            message.append("-");
        }
        if (ff.getName().trim().length() == 0)
        {
            message.append(super.getMessage());
        }
        else
        {
            message.append(ff.getName());
            message.append(": ");
            message.append(super.getMessage());
        }

        return message.toString();
    }
}
