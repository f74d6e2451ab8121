// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * Visits a field; hands on to an ASM 9 field visitor when one is given.
 */
public class FieldVisitor {

	final org.objectweb.asm.FieldVisitor fv;

	FieldVisitor(org.objectweb.asm.FieldVisitor fv) {
		this.fv = fv;
	}

	public void visitEnd() {
		if (fv != null)
			fv.visitEnd();
	}
}
