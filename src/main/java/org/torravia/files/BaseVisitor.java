package org.torravia.files;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Visitor whose visit(Object) calls the visit overload of the subclass that takes the object's
 * own class, or else its nearest superclass, e.g. a ZipEntryImageSource goes to
 * visit(FileImageSource) when there is no visit(ZipEntryImageSource).
 */
public abstract class BaseVisitor implements Visitor {

    @Override
    public void visit(Object object) {
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            Method method;
            try {
                method = getClass().getMethod("visit", type);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.invoke(this, object);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        throw new IllegalArgumentException("No visit method for " + object.getClass().getName());
    }
}
