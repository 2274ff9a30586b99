// Small stand-in for the maker's unavailable musket library, written from the project's callers.
package com.huawei.musket.core.extractors;

import com.huawei.musket.core.extractors.annotations.In;
import com.huawei.musket.core.extractors.annotations.Len;
import com.huawei.musket.core.extractors.annotations.Out;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The one feature encoding shared by training ({@link BeanFetcher}) and inference
 * ({@link BeanInferenceEngine}, {@link BeanSample}).
 * <p>
 * The top-level bean contributes its {@code @In} (or {@code @Out}) fields in declaration order;
 * static, transient and synthetic fields are skipped. Per field type: boolean gives 1/0; a number
 * gives its floatValue; an enum gives a one-hot vector over values(); a primitive array gives every
 * element; a List annotated {@code @Len(n)} gives n slots, each the {@code @In} encoding of the
 * element type; any other object gives its own {@code @In} fields, recursively. A null value
 * (or a missing list entry) gives zeros of the same size, except for arrays, whose size is unknown.
 */
final class BeanEncoder {
    /** Per class: the fields annotated {@code @In} or {@code @Out}, made accessible, in declaration order. */
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || !(field.isAnnotationPresent(In.class) || field.isAnnotationPresent(Out.class))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
            return List.copyOf(fields);
        }
    };

    private float[] values = new float[32];
    private int size;

    private BeanEncoder() {
    }

    /** The {@code @In} features of a non-null bean, read through the fields of {@code type}. */
    static float[] inputs(Class<?> type, Object bean) {
        return encode(type, bean, In.class);
    }

    /** The {@code @Out} targets of a non-null bean, read through the fields of {@code type}. */
    static float[] outputs(Class<?> type, Object bean) {
        return encode(type, bean, Out.class);
    }

    private static float[] encode(Class<?> type, Object bean, Class<? extends Annotation> marker) {
        Objects.requireNonNull(bean);
        BeanEncoder encoder = new BeanEncoder();
        encoder.bean(type, bean, marker);
        return Arrays.copyOf(encoder.values, encoder.size);
    }

    private void bean(Class<?> type, Object bean, Class<? extends Annotation> marker) {
        for (Field field : FIELDS.get(type)) {
            if (field.isAnnotationPresent(marker)) {
                value(field.getType(), field.getGenericType(), field, bean == null ? null : read(field, bean));
            }
        }
    }

    /** Encodes one value; {@code field} is null for array and list elements. */
    private void value(Class<?> type, Type generic, Field field, Object value) {
        if (type == boolean.class || type == Boolean.class) {
            add(Boolean.TRUE.equals(value) ? 1f : 0f);
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            add(value == null ? 0f : ((Number) value).floatValue());
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                add(constant == value ? 1f : 0f);
            }
        } else if (type.isArray()) {
            if (value == null) {
                throw new IllegalArgumentException("Null array has no known length: " + field);
            }
            for (int i = 0; i < Array.getLength(value); i++) {
                value(type.getComponentType(), type.getComponentType(), null, Array.get(value, i));
            }
        } else if (List.class.isAssignableFrom(type)) {
            Len len = field == null ? null : field.getAnnotation(Len.class);
            if (len == null || !(generic instanceof ParameterizedType parameterized)
                    || !(parameterized.getActualTypeArguments()[0] instanceof Class<?> element)) {
                throw new IllegalArgumentException("List needs @Len and a concrete element type: " + field);
            }
            List<?> list = value == null ? List.of() : (List<?>) value;
            for (int i = 0; i < len.value(); i++) {
                value(element, element, null, i < list.size() ? list.get(i) : null);
            }
        } else {
            bean(type, value, In.class);
        }
    }

    private static Object read(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(float value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }
}
