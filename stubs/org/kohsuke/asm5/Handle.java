// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * A method handle, e.g. the bootstrap method of an invokedynamic instruction.
 */
public final class Handle {

	final org.objectweb.asm.Handle handle;

	public Handle(int tag, String owner, String name, String desc) {
		this.handle = new org.objectweb.asm.Handle(tag, owner, name, desc, tag == Opcodes.H_INVOKEINTERFACE);
	}
}
