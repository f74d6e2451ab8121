/*
 * Failure analyzer that writes any startup failure to B2Protocol: the root cause with its error
 * output, then the failure message, framed by marker lines.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Protocol;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class KaiLoggingFailureAnalysisReporter extends AbstractFailureAnalyzer<Throwable> {
    protected FailureAnalysis analyze(Throwable rootFailure, Throwable failure) {
        B2Protocol.getInstance().severe("############## "+"Root Failure"+" #######################");
        B2Protocol.getInstance().printError(rootFailure);
        B2Protocol.getInstance().severe("###################################################");
        B2Protocol.getInstance().severe(failure.getMessage());
        B2Protocol.getInstance().severe("###################################################");
        // Returning null tells Spring Boot this analyzer gives no analysis, so the normal failure
        // reporting still happens.
        return null;
    }
}
