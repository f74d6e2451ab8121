// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * Writes a class file through an ASM 9 class writer.
 */
public class ClassWriter extends ClassVisitor {

	private final org.objectweb.asm.ClassWriter cw;

	public ClassWriter(int flags) {
		super(Opcodes.ASM5);
		this.cw = new org.objectweb.asm.ClassWriter(flags);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		cw.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public void visitSource(String source, String debug) {
		cw.visitSource(source, debug);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		return new FieldVisitor(cw.visitField(access, name, desc, signature, value));
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		return new MethodVisitor(cw.visitMethod(access, name, desc, signature, exceptions));
	}

	@Override
	public void visitEnd() {
		cw.visitEnd();
	}

	public byte[] toByteArray() {
		return cw.toByteArray();
	}
}
