// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * A Java type as descriptor or internal name.
 */
public class Type {

	final org.objectweb.asm.Type type;

	private Type(org.objectweb.asm.Type type) {
		this.type = type;
	}

	public static Type getType(String descriptor) {
		return new Type(org.objectweb.asm.Type.getType(descriptor));
	}

	public static Type getObjectType(String internalName) {
		return new Type(org.objectweb.asm.Type.getObjectType(internalName));
	}

	public static String getDescriptor(Class<?> c) {
		return org.objectweb.asm.Type.getDescriptor(c);
	}

	public static String getInternalName(Class<?> c) {
		return org.objectweb.asm.Type.getInternalName(c);
	}

	public String getDescriptor() {
		return type.getDescriptor();
	}

	public int getOpcode(int opcode) {
		return type.getOpcode(opcode);
	}
}
