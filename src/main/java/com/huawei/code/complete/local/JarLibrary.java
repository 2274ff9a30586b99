/*
 * Reads the class entries of one JAR with ASM and turns each class into a unit declaration holding
 * a single type, with its name, modifiers, supertypes and method signatures, every string interned
 * as an int id through the bundle's name storage. process creates a fresh ProjectBundle, fills it
 * through buildBundle and processJar, then serializes it to the library bundle file derived from
 * the JAR path. ClassFileInfoCollector keeps per-class state (unit, type, method list, package)
 * that visit sets up and visitEnd hands to the consumer, so it relies on ASM calling visit first
 * and visitEnd last. Method visitors also report the owner of each invoked method to an optional
 * cross-package call recorder.
 */
package com.huawei.code.complete.local;

import com.carrotsearch.hppc.IntArrayList;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.util.TraceSignatureVisitor;

public class JarLibrary {

    /**
     * JAR being read; it also determines where process writes the serialized bundle.
     */
    private final File path;
    private final LocalWorkpace workspace;
    /**
     * Bundle whose name storage maps strings to int ids; the collectors read this field on every
     * visit, so it must be set before processJar runs them, either by process or by passing
     * newBundle true.
     */
    protected ProjectBundle bundle;

    JarLibrary(LocalWorkpace workspace, File path) {
        this.path = path;
        this.workspace = workspace;
    }

    /**
     * A unit that wraps exactly one type and has an empty import list.
     */
    static class ClassFileUnitDeclaration extends UnitDeclaration {

        ClassFileUnitDeclaration(ProjectBundle bundle, int packageName, ClassFileTypeDeclaration typeDeclaration) {
            super(bundle);
            this.packageName = packageName;
            this.imports = new int[]{};
            // The type is built with a null parent, so it is linked back to this unit here before
            // being stored.
            typeDeclaration.setParent(this);
            this.types = new TypeDeclaration[]{typeDeclaration};
        }

    }

    static class ClassFileTypeDeclaration extends TypeDeclaration {

        private static final long serialVersionUID = -152820053399348058L;

        ClassFileTypeDeclaration() {
            super(null);
        }

        void setParent(ClassFileUnitDeclaration unit) {
            this.declaration = unit;
        }

        void setName(int nameId) {
            this.name = nameId;
        }

        /**
         * Maps JVM access flags to the declaration's own bits; every type gets THIRD_PARTY, any
         * non-public one also NOT_PUBLIC, plus INTERFACE_MOD and ABSTRACT_MOD where set.
         */
        void setModifiers(int access) {
            if (!Modifier.isPublic(access)) {
                modifiers |= NOT_PUBLIC;
            }
            if (Modifier.isInterface(access)) {
                modifiers |= INTERFACE_MOD;
            }
            if (Modifier.isAbstract(access)) {
                modifiers |= ABSTRACT_MOD;
            }
            modifiers |= THIRD_PARTY;
        }

        /**
         * Interface ids are stored as they are and the superclass id negated, in the order visit
         * builds them.
         */
        void setSuper(int[] superTypeIds) {
            this.superTypes = superTypeIds;
        }

        void setMethods(List<ClassFileMethodDeclaration> methodList) {
            this.methods = methodList.toArray(new MethodDeclaration[methodList.size()]);
        }

    }

    static class ClassFileMethodDeclaration extends MethodDeclaration {

        private static final long serialVersionUID = 3080067666836600516L;

        ClassFileMethodDeclaration(ClassFileTypeDeclaration typeDeclaration) {
            super(typeDeclaration);
            super.body = new ASTElement[0]; //no body for jar methods since we do not record method flow
        }

        void setName(int nameId) {
            this.name = nameId;
        }

        /**
         * Packs the flags into bits 1 (static), 2 (public) and 4 (private); a public static method
         * gets 3, a private one 4.
         */
        void setModifiers(int access) {
            if (Modifier.isPublic(access)) {
                modifiers |= 2;
            }
            if (Modifier.isPrivate(access)) {
                modifiers |= 4;
            }
            if (Modifier.isStatic(access)) {
                modifiers |= 1;
            }
        }

        /**
         * The array alternates name id and type id per parameter, so its length is twice the
         * parameter count.
         */
        void setArguments(int[] arguments) {
            this.namesAndTypes = arguments;
        }

        void setReturnType(int returnType) {
            this.returnType = returnType;
        }

        void setExceptions(int[] exceptionIds) {
            this.thrownSignature = exceptionIds;
        }

    }

    /**
     * The bundle is built and serialized in memory, then written in one step after creating
     * missing parent directories; any IOException becomes an IllegalStateException. If the path is
     * not a file, processJar reports it and adds nothing, so a bundle with no units is still
     * written.
     */
    protected void process(CrossPackageCallsInfo crossPackageCallsInfo) {
        try {
            try (
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream ds = new DataOutputStream(out);
            ) {
                bundle = new ProjectBundle(workspace);
                buildBundle(crossPackageCallsInfo);
                bundle.write(ds);
                final byte[] bytes = out.toByteArray();
                final File libraryBundlePath = LocalWorkpace.getLibraryBundlePath(path);
                FileUtils.forceMkdir(libraryBundlePath.getParentFile());
                Files.write(libraryBundlePath.toPath(), bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Units are gathered into a list first and the field is then replaced by the bundle that
     * withUnits returns.
     */
    private void buildBundle(CrossPackageCallsInfo crossPackageCallsInfo) throws IOException {
        final ArrayList<UnitDeclaration> declarations = new ArrayList<>();
        processJar(crossPackageCallsInfo, declarations::add, false);
        this.bundle = bundle.withUnits(declarations);
    }

    /**
     * @param newBundle true if we WANT a new bundle. False for reusing the current bundle.
     */
    void processJar(CrossPackageCallsInfo crossPackageCallsInfo, Consumer<UnitDeclaration> declarationConsumer, boolean newBundle) throws IOException {
        // A missing path or a directory is reported and yields no units instead of throwing.
        if (!path.isFile()) {
            UsageDataService.reportError("Invalid JAR path: " + path.getCanonicalPath());
            return;
        }
        try (JarFile jar = new JarFile(path.getCanonicalPath())) {
            // With newBundle the field is replaced, so ids interned from here on go into the new
            // bundle.
            if (newBundle)
                bundle = new ProjectBundle(workspace);
            Enumeration<JarEntry> entries = jar.entries();
            JarEntry entry;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                // Only non-directory entries ending in .class are parsed; an exception in one
                // class is reported and the loop carries on with the next entry.
                if (entry.getName().endsWith(".class") && !entry.isDirectory()) {
                    try (InputStream inputStream = jar.getInputStream(entry)) {
                        // A new collector per class keeps per-class state apart; stack map frames
                        // are skipped because the visitors read only declarations, parameters and
                        // call instructions.
                        new ClassReader(inputStream).accept(new ClassFileInfoCollector(declarationConsumer, crossPackageCallsInfo), ClassReader.SKIP_FRAMES);
                    } catch (Exception ex) {
                        UsageDataService.reportError(ex);
                    }
                }
            }
        }
    }

    private class ClassFileInfoCollector extends ClassVisitor {

        private final Consumer<UnitDeclaration> declarationConsumer;
        private final CrossPackageCallsInfo crossPackageCallsInfo;
        private ClassFileUnitDeclaration unit;
        private ClassFileTypeDeclaration currentClass;
        /**
         * Methods of the class being visited; reset in visit and attached to the type in visitEnd.
         */
        List<ClassFileMethodDeclaration> ms;
        /**
         * Dotted package of the current class, read by the method visitors when recording calls.
         */
        String currentPackage;

        ClassFileInfoCollector(Consumer<UnitDeclaration> declarationConsumer, CrossPackageCallsInfo crossPackageCallsInfo) {
            super(Opcodes.ASM7);
            this.declarationConsumer = declarationConsumer;
            this.crossPackageCallsInfo = crossPackageCallsInfo;
            this.ms = new ArrayList<>();
        }

        @Override
        public void visit(int version, int access, @Nonnull String name, @Nullable String signature, @Nullable String superName, @Nonnull String[] interfaces) {
            Objects.requireNonNull(interfaces);
            Objects.requireNonNull(name);
            // convert package-path to package name
            name = name.replace('/', '.');
            superName = (superName == null) ? null : superName.replace('/', '.');
            String[] newInt = new String[interfaces.length];
            for (int i = 0; i < newInt.length; i++) {
                newInt[i] = interfaces[i].replace('/', '.');
            }
            ClassFileTypeDeclaration typeDeclaration = new ClassFileTypeDeclaration();
            final int lastDot = name.lastIndexOf('.');
            String simpleName = lastDot >= 0 ? name.substring(lastDot + 1) : name;
            // A class with no dot is in the default package and gets the empty package name.
            String packageName = lastDot > 0 ? name.substring(0, lastDot) : "";
            this.currentPackage = packageName;

            typeDeclaration.setName(bundle.nameStorage().get(simpleName));
            typeDeclaration.setModifiers(access);
            IntArrayList superTypeIds = new IntArrayList();
            for (String s : newInt) {
                superTypeIds.add(bundle.nameStorage().get(s));
            }
            if (superName != null) {
                // The superclass comes after the interfaces and is negated; a class extending
                // AbstractList and implementing List yields [id(java.util.List),
                // -id(java.util.AbstractList)]. A null superName adds nothing.
                superTypeIds.add(-bundle.nameStorage().get(superName));
            }
            typeDeclaration.setSuper(superTypeIds.toArray());

            unit = new ClassFileUnitDeclaration(bundle, bundle.nameStorage().get(packageName), typeDeclaration);
            // A fresh list per class so methods of an earlier class are never attached to this
            // one.
            ms = new ArrayList<>();
            currentClass = typeDeclaration;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        /**
         * The unit is handed on only if visit ran for this class.
         */
        public void visitEnd() {
            if (currentClass != null) {
                currentClass.setMethods(ms);
                declarationConsumer.accept(unit);
            }
        }

        @Override
        public MethodVisitor visitMethod(int access, @Nonnull String name, @Nonnull String descriptor, @Nullable String signature, @Nullable String[] exceptions) {

            Objects.requireNonNull(descriptor);
            Objects.requireNonNull(name);
            // Methods whose names contain '$' get no declaration, and their bodies are not visited
            // here, so their calls are not recorded.
            if (name.indexOf('$') != -1) {
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
            ClassFileMethodDeclaration method = new ClassFileMethodDeclaration(currentClass);
            // set name
            method.setName(bundle.nameStorage().get(name));
            // set return-type
            Type returnType = Type.getReturnType(descriptor);
            // getClassName gives Java source names such as int or java.lang.String[].
            method.setReturnType(bundle.nameStorage().get(returnType.getClassName()));
            // set exceptions
            if (exceptions != null && exceptions.length > 0) {
                int[] exceptionIds = new int[exceptions.length];
                int numException = 0;
                for (String exception : exceptions) {
                    // Thrown types arrive as internal names and are converted to dotted form like
                    // the class names.
                    exceptionIds[numException] = bundle.nameStorage().get(exception.replace('/', '.'));
                    numException++;
                }
                method.setExceptions(exceptionIds);
            }
            // get method argument types
            Type[] argumentTypes = Type.getArgumentTypes(descriptor);
            method.setModifiers(access);
            // set arguments name and type id
            int[] nameAndTypeIds = new int[argumentTypes.length * 2];
            for (int i = 0; i < argumentTypes.length; i++) {
                nameAndTypeIds[i * 2] = bundle.nameStorage().get("arg" + i);
                nameAndTypeIds[i * 2 + 1] = bundle.nameStorage().get(argumentTypes[i].getClassName());
            }
            // process signature
            if (signature != null) {
                // TraceSignatureVisitor renders the generic signature as Java text; the part
                // inside the outer parentheses is the parameter list, e.g. java.util.List<T>, int,
                // and any leading type parameters or trailing throws clause are cut off.
                TraceSignatureVisitor returnCollector = new TraceSignatureVisitor(Opcodes.ACC_PUBLIC);
                SignatureReader sigReader = new SignatureReader(signature);
                sigReader.accept(returnCollector);
                String declaration = returnCollector.getDeclaration();
                int parenIndex = declaration.indexOf('(');
                if (parenIndex != -1) {
                    declaration = declaration.substring(parenIndex + 1, declaration.lastIndexOf(')'));
                }
                // parameters are separated by ", " outside of type arguments, which may hold ", " too
                StringBuilder topLevel = new StringBuilder();
                int depth = 0;
                for (char c : declaration.toCharArray()) {
                    // Commas inside angle brackets stay; top-level ones become a quote, so
                    // java.util.Map<K, V>, int turns into java.util.Map<K, V>' int and splits into
                    // two parameters.
                    depth += c == '<' ? 1 : c == '>' ? -1 : 0;
                    topLevel.append(c == ',' && depth == 0 ? '\'' : c);
                }
                final String[] split = topLevel.toString().split("' ");
                // The descriptor may start with parameters that the signature leaves out (an inner
                // class's outer instance, an enum's name and ordinal), so both are aligned at the end.
                int shift = argumentTypes.length - split.length;
                try {
                    for (int i = 0; i < argumentTypes.length; i++) {
                        int j = i - shift;
                        // The generic text replaces the erased type only when it starts with the
                        // erased name: java.util.List<T> matches java.util.List, while a type
                        // variable T erased to java.lang.Object keeps the erased name.
                        if (j >= 0 && j < split.length && split[j].startsWith(argumentTypes[i].getClassName())) {
                            nameAndTypeIds[i * 2 + 1] = bundle.nameStorage().get(split[j]);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    UsageDataService.reportError(e);
                }
                // A null or empty rendered return type is interned as the empty string, replacing
                // the erased return type.
                String returnSignature = StringUtils.defaultIfEmpty(returnCollector.getReturnType(), "");
                method.setReturnType(bundle.nameStorage().get(returnSignature));
            }
            method.setArguments(nameAndTypeIds);
            ms.add(method);

            // The returned visitor shares nameAndTypeIds with the method, so names filled in later
            // reach the stored declaration.
            return new MethodVisitor(Opcodes.ASM7) {
                int count = 0;

                @Override
                public void visitParameter(String name, int access) {
                    super.visitParameter(name, access);
                    // Parameters are reported in order, so count gives the position whose name
                    // slot is overwritten.
                    nameAndTypeIds[count * 2] = bundle.nameStorage().get(name);
                    method.setArguments(nameAndTypeIds);
                    count++;
                }

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                    if (crossPackageCallsInfo != null) {
                        // Every call instruction in a visited method reports the current package
                        // and the invoked method's owner, including calls within the same class.
                        crossPackageCallsInfo.record(currentPackage, owner);
                    }
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                }
            };
        }

        @Override
        public FieldVisitor visitField(int access, @Nullable String name, @Nullable String descriptor, @Nullable String signature, @Nullable Object value) {
            // Fields are not recorded; the visit is passed on unchanged.
            return super.visitField(access, name, descriptor, signature, value);
        }

    }

}
