// Stand-in for org.kohsuke:asm5 (ASM 5 repackaged for Pojomatic 2.0.1, which cannot read Java 21 class files): the members Pojomatic calls, handed on to ASM 9 (org.ow2.asm).
package org.kohsuke.asm5;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a class file (any version ASM 9 reads) and reports its parts to a ClassVisitor.
 */
public class ClassReader {

	private final org.objectweb.asm.ClassReader cr;

	public ClassReader(InputStream is) throws IOException {
		this.cr = new org.objectweb.asm.ClassReader(is);
	}

	public void accept(final ClassVisitor visitor, int flags) {
		cr.accept(new org.objectweb.asm.ClassVisitor(Opcodes.ASM9) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				visitor.visit(version, access, name, signature, superName, interfaces);
			}

			@Override
			public void visitSource(String source, String debug) {
				visitor.visitSource(source, debug);
			}

			@Override
			public org.objectweb.asm.FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				final FieldVisitor fv = visitor.visitField(access, name, desc, signature, value);
				return fv == null ? null : new org.objectweb.asm.FieldVisitor(Opcodes.ASM9) {
					@Override
					public void visitEnd() {
						fv.visitEnd();
					}
				};
			}

			@Override
			public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				final MethodVisitor mv = visitor.visitMethod(access, name, desc, signature, exceptions);
				return mv == null ? null : new org.objectweb.asm.MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitEnd() {
						mv.visitEnd();
					}
				};
			}

			@Override
			public void visitEnd() {
				visitor.visitEnd();
			}
		}, flags);
	}
}
