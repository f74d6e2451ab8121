// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * A position in the code of a method.
 */
public class Label {

	final org.objectweb.asm.Label label = new org.objectweb.asm.Label();
}
