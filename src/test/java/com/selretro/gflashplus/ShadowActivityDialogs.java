/*
 * Supplies the dialog lifecycle that the app's Activity.showDialog(int, Bundle) overrides rely on
 * during tests. Each activity's shadow caches one Dialog per id. The first show builds it and runs
 * its onCreate, every show prepares it with the current args, and the protected Activity methods
 * are reached by reflection through call().
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric 4.18.1's showDialog(id, args) calls onCreateDialog(id) and drops the args, and
 * prepares a dialog only when it creates it. Android calls onCreateDialog(id, args) once, then the
 * dialog's onCreate, and onPrepareDialog(id, dialog, args) on every show; the app overrides the
 * forms with args. This shadow does what Android does (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity {
    /**
     * Nothing here removes entries, so once an id's dialog is created it is reused for the life of
     * that activity.
     */
    private final Map<Integer, Dialog> created = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = created.get(id);
        try {
            if (dialog == null) {
                // When onCreateDialog returns null, nothing is cached and false is returned, so
                // the next showDialog with that id tries to create it again.
                dialog = (Dialog) call(realActivity, Activity.class, "onCreateDialog", id, args);
                if (dialog == null) {
                    return false;
                }
                // The cast makes the varargs array hold one null element, a null
                // savedInstanceState; without it the whole args array would be null and the call
                // would fail. This runs the dialog's onCreate once, before the first prepare.
                call(dialog, Dialog.class, "dispatchOnCreate", (Bundle) null);
                created.put(id, dialog);
            }
            // Runs on every show with the latest args, including reuses of a cached dialog.
            call(realActivity, Activity.class, "onPrepareDialog", id, dialog, args);
        } catch (ReflectiveOperationException e) {
            // Exceptions thrown inside the app's callbacks arrive wrapped in
            // InvocationTargetException and are rethrown unchecked here.
            throw new IllegalStateException(e);
        }
        dialog.show();
        return true;
    }

    private static Object call(Object target, Class<?> type, String name, Object... args)
            throws ReflectiveOperationException {
        // Overloads are told apart only by name and parameter count: onCreateDialog(int) takes one
        // argument and onCreateDialog(int, Bundle) two. The lookup uses the declared methods of
        // the given base class, and invoke then dispatches to the activity's override.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Reached only when the base class declares no method of that name and arity.
        throw new NoSuchMethodException(name);
    }
}
