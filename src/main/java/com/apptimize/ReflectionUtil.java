package com.apptimize;

import java.lang.reflect.Method;

class ReflectionUtil {
    // Finds a method declared on the class or the nearest of its superclasses.
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                // Lets private and protected methods be called too.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Interfaces are not searched, so a default method is never found.
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
