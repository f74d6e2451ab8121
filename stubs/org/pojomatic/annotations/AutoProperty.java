// Stand-in for pojomatic's AutoProperty: the served pojomatic 2.0.1 reads class files with ASM 5, which refuses Java 21 classes, and 2.2.1 lacks its parent POM on Maven Central.
package org.pojomatic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every non-static field of the annotated class is a property (equality and diff).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoProperty {
}
