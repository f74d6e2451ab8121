/*
 * Accepts file names by regular expression. Any exclude match rejects a name; otherwise, when
 * includes are given, the name must match one of them.
 */
package de.ixnovo.Basics;

import java.io.File;
import java.io.FilenameFilter;

public class B2FilenameFilter implements FilenameFilter {
    
    private String[] includepattern;
    
    private String[] excludepattern;
    
    public B2FilenameFilter(String[] inex, String[] ex) {
        includepattern=inex;
        excludepattern=ex;
    }
    public boolean accept(File path, String filename) {
        if(excludepattern!=null) {
            for(int i=0;i<excludepattern.length;i++) {
                // String.matches needs the whole name to match, so a pattern must be a regex such
                // as .*\.txt, not a glob.
                if(filename.matches(excludepattern[i])) {
                    return(false);
                }
            }
        }
        if(includepattern!=null) {
            for(int i=0;i<includepattern.length;i++) {
                if(filename.matches(includepattern[i])) {
                    return(true);
                }
            }
            // A non-null but empty include list therefore rejects every name.
            return(false);
        }
        return(true);
    }
    
}
