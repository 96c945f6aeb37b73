/*
 * Creates a view by reflection from a fully qualified class name, for use as a request's fallback
 * creator. It loads the class, requires it to be a View subclass, picks a public constructor and
 * invokes it. Lookup and construction failures are printed and turned into a null result.
 */
package io.github.inflationx.viewpump.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.github.inflationx.viewpump.FallbackViewCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ReflectiveFallbackViewCreator implements FallbackViewCreator {

    private static final Class<?>[] CONSTRUCTOR_SIGNATURE_1 = new Class<?>[]{Context.class};
    private static final Class<?>[] CONSTRUCTOR_SIGNATURE_2 = new Class<?>[]{Context.class, AttributeSet.class};

    // Tries the (Context, AttributeSet) constructor first, then (Context)
    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        try {
            Class<? extends View> clazz = Class.forName(name).asSubclass(View.class);

            Constructor<? extends View> constructor;
            Object[] args;
            try {
                // getConstructor only finds public constructors, so a non-public two-argument
                // constructor also falls through to the one-argument form.
                constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE_2);
                args = new Object[]{context, attrs};
            } catch (NoSuchMethodException e) {
                constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE_1);
                args = new Object[]{context};
            }

            constructor.setAccessible(true);
            // An exception thrown inside the view's own constructor arrives as
            // InvocationTargetException and also gives null.
            return constructor.newInstance(args);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Companion holder of the Kotlin source
    public static final class Companion {
        private Companion() {}
    }
}
