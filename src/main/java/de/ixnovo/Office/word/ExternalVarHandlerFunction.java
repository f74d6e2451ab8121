/*
 * Callback that turns an input string, its name, tag metadata, flags and parameter maps into a
 * result.
 */
package de.ixnovo.Office.word;

import java.util.Map;

public interface ExternalVarHandlerFunction {

    Object apply(String input, String name, TagMetaData tmd, Boolean isVarConversion, Boolean isExecutable,
                 Object parameter, Map controlMap, Map parameterMap, Map forcedParameterMap);

}
