// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

/**
 * Visits the code of a method; hands each instruction on to an ASM 9 method visitor when one is given.
 */
public class MethodVisitor {

	final org.objectweb.asm.MethodVisitor mv;

	/**
	 * Unlike ASM's public constructors, which take an api level, this package-private one takes
	 * only the ASM 9 visitor, possibly null.
	 */
	MethodVisitor(org.objectweb.asm.MethodVisitor mv) {
		this.mv = mv;
	}

	/**
	 * Swaps stub Type, Handle and Label operands for their wrapped ASM 9 objects; real ASM passes
	 * operands on unchanged.
	 */
	private static Object unwrap(Object o) {
		if (o instanceof Type)
			return ((Type) o).type;
		if (o instanceof Handle)
			return ((Handle) o).handle;
		if (o instanceof Label)
			return ((Label) o).label;
		return o;
	}

	private static Object[] unwrap(Object[] objects) {
		if (objects == null)
			return null;
		Object[] result = new Object[objects.length];
		for (int i = 0; i < objects.length; i++)
			result[i] = unwrap(objects[i]);
		return result;
	}

	public void visitCode() {
		if (mv != null)
			mv.visitCode();
	}

	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		if (mv != null)
			mv.visitFrame(type, nLocal, unwrap(local), nStack, unwrap(stack));
	}

	public void visitInsn(int opcode) {
		if (mv != null)
			mv.visitInsn(opcode);
	}

	public void visitIntInsn(int opcode, int operand) {
		if (mv != null)
			mv.visitIntInsn(opcode, operand);
	}

	public void visitVarInsn(int opcode, int var) {
		if (mv != null)
			mv.visitVarInsn(opcode, var);
	}

	public void visitTypeInsn(int opcode, String type) {
		if (mv != null)
			mv.visitTypeInsn(opcode, type);
	}

	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		if (mv != null)
			mv.visitFieldInsn(opcode, owner, name, desc);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (mv != null)
			mv.visitMethodInsn(opcode, owner, name, desc, itf);
	}

	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		if (mv != null)
			mv.visitInvokeDynamicInsn(name, desc, bsm.handle, unwrap(bsmArgs));
	}

	public void visitJumpInsn(int opcode, Label label) {
		if (mv != null)
			mv.visitJumpInsn(opcode, label.label);
	}

	public void visitLabel(Label label) {
		if (mv != null)
			mv.visitLabel(label.label);
	}

	public void visitLdcInsn(Object cst) {
		if (mv != null)
			mv.visitLdcInsn(unwrap(cst));
	}

	public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		if (mv != null)
			mv.visitLocalVariable(name, desc, signature, start.label, end.label, index);
	}

	public void visitLineNumber(int line, Label start) {
		if (mv != null)
			mv.visitLineNumber(line, start.label);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		if (mv != null)
			mv.visitMaxs(maxStack, maxLocals);
	}

	public void visitEnd() {
		if (mv != null)
			mv.visitEnd();
	}
}
