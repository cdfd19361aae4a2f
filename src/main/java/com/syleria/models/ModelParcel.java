/*
 * Parcels models by reflection. write puts each non-static field into a Parcel with writeValue.
 * The creator reads the same fields back with readValue into a new instance made by the
 * no-argument constructor. Both sides get their field list from fields, which sorts by name, so
 * writer and reader agree on the order.
 */
package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parcels a model through its fields, in name order, so the models that travel in intents need
 * no field-by-field code.
 */
final class ModelParcel {
    private ModelParcel() {
    }

    static void write(Parcel dest, Object model) {
        try {
            for (Field field : fields(model.getClass())) {
                // writeValue tags each value with its type, so readValue can restore it without
                // knowing the field; a value writeValue can't handle throws at runtime.
                dest.writeValue(field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                try {
                    // A class without a no-argument constructor ends in IllegalStateException.
                    T model = type.getDeclaredConstructor().newInstance();
                    for (Field field : fields(type)) {
                        // The model's class loader lets nested Parcelables, such as AppInfo
                        // entries in lists, be found; boxed numbers are unboxed into primitive
                        // fields by set.
                        field.set(model, in.readValue(type.getClassLoader()));
                    }
                    return model;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    /**
     * Takes only fields declared on the class itself, so inherited fields aren't parcelled; the
     * static CREATOR is skipped.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        // getDeclaredFields promises no order, so sorting by name gives both sides the same
        // sequence.
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }
}
