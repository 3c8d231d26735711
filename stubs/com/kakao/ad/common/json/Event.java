// Stand-in for the Kakao ad tracker's event base (the Kakao SDK is an ad service and is not served).
// An event writes itself as its class name and public fields, the form the tracker logs.
package com.kakao.ad.common.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Event {
    public String tag;

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
        String separator = "";
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        text.append(separator).append(field.getName()).append('=').append(field.get(this));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    separator = ", ";
                }
            }
        }
        return text.append('}').toString();
    }
}
