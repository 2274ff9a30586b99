/*
 * A LocalWrapper variant that takes type names exactly as written instead of qualifying them.
 * Referenced types are wrapped under their raw names. Methods use a wrapper whose return,
 * parameter and exception types are also raw names, with no mapping of type parameters to
 * java.lang.Object.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassWrapper;
import com.huawei.code.complete.bundle.UnknownClassWrapper;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;

import java.util.Objects;

import javax.annotation.Nonnull;

public class ThirdPartyWrapper extends LocalWrapper {


    public ThirdPartyWrapper(@Nonnull TypeDeclaration t) {
        super(t);
    }

    /**
     * No lookup is done: the name is wrapped as given, so an unqualified name stays unqualified
     * and "$UNK" never appears.
     */
    @Override
    protected UnknownClassWrapper resolve(String s) {
        return new UnknownClassWrapper(s);
    }

    @Override
    protected LocalMethodWrapper createMethodWrapper(MethodDeclaration m) {
        return new CustomLocalMethodWrapper(m);
    }

    /**
     * Overrides only the type-reading methods. Modifiers, name, return-type bound and parameter
     * names still come from LocalMethodWrapper.
     */
    private static class CustomLocalMethodWrapper extends LocalMethodWrapper {

        private final MethodDeclaration m;

        public CustomLocalMethodWrapper(@Nonnull MethodDeclaration m) {
            super(m);
            this.m = Objects.requireNonNull(m);
        }

        @Override
        public ClassWrapper getType() {
            return new UnknownClassWrapper(m.getReturnType());
        }

        @Override
        public ClassWrapper[] getExceptionTypes() {
            String[] exceptions = declaration.getThrows();
            if (exceptions != null && exceptions.length > 0) {
                ClassWrapper[] result = new ClassWrapper[exceptions.length];
                int num = 0;

                for (String e : exceptions) {
                    result[num++] = new UnknownClassWrapper(e);
                }
                return result;
            }
            return NO_CLASSES;
        }

        /**
         * The whole text between the first '<' and the last '>' becomes one TemplateArgs, with no
         * splitting or qualifying; e.g. "Map<K, V>" gives "K, V". The inherited
         * getReturnTemplateArguments and getParameterTemplateArguments both go through this
         * override.
         */
        @Override
        TemplateArgs toTemplateArgs(String returnType) {
            int i = returnType.indexOf('<');
            if (i != -1) {
                int i1 = returnType.lastIndexOf('>');
                if (i1 != -1) {
                    String substring = returnType.substring(i + 1, i1);
                    return new TemplateArgs(substring);
                }
            }
            return null;
        }

        @Override
        public ClassWrapper[] getParameterTypes() {
            MethodDeclaration.Parameter[] parameters = declaration.getParameters();
            ClassWrapper[] result = new ClassWrapper[parameters.length];
            int num = 0;
            for (MethodDeclaration.Parameter p : parameters) {
                result[num++] = new UnknownClassWrapper(p.type);
            }
            return result;
        }
    }
}
