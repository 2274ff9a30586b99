/*
 * Finds the jar that TypeUtils was loaded from, runs JarLibrary over it to collect unit
 * declarations, and picks out two known methods. It checks that parameter types read from the
 * class files keep their full generic arguments instead of only raw types.
 */
package com.huawei.code.complete.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.junit.jupiter.api.Test;

class JarLibraryTest {

    @Test
    void genericParametersOfAJarMethodKeepTheirOwnTypes() throws Exception {
        // The code-source location of TypeUtils is the jar it came from, turned into a File
        // through its URI.
        File jar = new File(TypeUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<UnitDeclaration> units = new ArrayList<>();
        // units::add collects every UnitDeclaration the library produces, so the types can be
        // searched afterwards.
        new JarLibrary(null, jar).processJar(new CrossPackageCallsInfo(), units::add, true);

        TypeDeclaration typeUtils = units.stream().flatMap(u -> Arrays.stream(u.getDeclaredTypes()))
                .filter(t -> t.getQualifiedName().equals(TypeUtils.class.getName())).findFirst().orElseThrow();
        // parameterize(Class<?> raw, Map<TypeVariable<?>, Type> typeVariableMap)
        MethodDeclaration parameterize = Arrays.stream(typeUtils.getMethods())
                .filter(m -> m.getName().equals("parameterize") && m.getParameters().length == 2
                        && m.getParameters()[1].type.startsWith("java.util.Map"))
                .findFirst().orElseThrow();
        // The wildcard and the nested type arguments must both survive, written with qualified
        // names.
        assertArrayEquals(new String[] {"java.lang.Class<?>", "java.util.Map<java.lang.reflect.TypeVariable<?>, java.lang.reflect.Type>"},
                Arrays.stream(parameterize.getParameters()).map(p -> p.type).toArray());

        // two parameters of one raw class each keep their own arguments
        TypeDeclaration fieldUtils = units.stream().flatMap(u -> Arrays.stream(u.getDeclaredTypes()))
                .filter(t -> t.getQualifiedName().equals(FieldUtils.class.getName())).findFirst().orElseThrow();
        // The first method with this name is taken.
        MethodDeclaration withAnnotation = Arrays.stream(fieldUtils.getMethods())
                .filter(m -> m.getName().equals("getFieldsWithAnnotation")).findFirst().orElseThrow();
        // Both parameters have the raw type Class but different arguments, so each one must keep
        // its own argument string rather than share one per raw class.
        assertArrayEquals(new String[] {"java.lang.Class<?>", "java.lang.Class<? extends java.lang.annotation.Annotation>"},
                Arrays.stream(withAnnotation.getParameters()).map(p -> p.type).toArray());
    }
}
