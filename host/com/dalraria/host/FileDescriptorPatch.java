package com.dalraria.host;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The host's part, run by the build before the tests: a phone's java.io.FileDescriptor (ART's)
 * has the method setInt$(int) that LocalSocketRunable.sendTunFD finds by reflection; the JDK's
 * has not. This reads the running JDK's own class, adds that one public method, which stores its
 * argument in the private fd field, and writes the class under the folder given; surefire starts
 * the tests with --patch-module java.base=that folder.
 */
public final class FileDescriptorPatch {
    private FileDescriptorPatch() {
    }

    public static void main(String[] args) throws IOException {
        // Reading through jrt:/ gives the class of the JDK this runs on, so the build must run it
        // with the same JDK that runs the tests.
        Path jdkClass = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules/java.base/java/io/FileDescriptor.class");
        ClassReader reader = new ClassReader(Files.readAllBytes(jdkClass));
        // Passing the reader lets unchanged methods be copied as they are; COMPUTE_MAXS replaces
        // the zeros given to visitMaxs below. The new method has no branches, so it needs no
        // frames.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor method = super.visitMethod(Opcodes.ACC_PUBLIC, "setInt$", "(I)V", null, null);
                method.visitCode();
                // The body is this.fd = argument: load this, load the int, PUTFIELD, return.
                method.visitVarInsn(Opcodes.ALOAD, 0);
                method.visitVarInsn(Opcodes.ILOAD, 1);
                method.visitFieldInsn(Opcodes.PUTFIELD, "java/io/FileDescriptor", "fd", "I");
                method.visitInsn(Opcodes.RETURN);
                method.visitMaxs(0, 0);
                method.visitEnd();
                super.visitEnd();
            }
        }, 0);
        // args[0] is required; the path below it mirrors the package, as --patch-module expects.
        Path target = Paths.get(args[0], "java/io/FileDescriptor.class");
        Files.createDirectories(target.getParent());
        Files.write(target, writer.toByteArray());
    }
}
