/*
 * Checks that the committed R classes (the app's, the utils library's and the exam-prep one's)
 * agree with the resource table the app is built with. Every static int in every nested type
 * except styleable is looked up by id. If the id resolves, it must resolve to the app package's
 * type/name. If it does not resolve, it is a fault only when the same type and name are packed
 * under a different id. All faults are collected and compared to an empty list at once, so one run
 * reports every bad id.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The committed R.java classes against the resource table aapt packed (res/values/public.xml). */
@RunWith(AppTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyShippedResourceHasItsRJavaId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        List<String> wrong = new ArrayList<>();
        int shipped = 0;
        // Names are built with the app's package for all three R classes, so library resources
        // must be packed under the app's package to match.
        for (Class<?> r : new Class<?>[] {R.class, com.selretro.utils.R.class, com.selretro.mghapexamprep.R.class}) {
            for (Class<?> type : r.getClasses()) {
                if (type.getSimpleName().equals("styleable")) {
                    continue; // attribute arrays and indexes, not resource ids
                }
                for (Field field : type.getFields()) {
                    // The fields are static, so getInt takes a null instance.
                    int id = field.getInt(null);
                    String name = pkg + ":" + type.getSimpleName() + "/" + field.getName();
                    String where = r.getName() + "." + type.getSimpleName() + "." + field.getName()
                            + " = 0x" + Integer.toHexString(id);
                    try {
                        // getResourceName throws NotFoundException when the id is not in the
                        // table.
                        String packed = res.getResourceName(id);
                        shipped++;
                        if (!packed.equals(name)) {
                            wrong.add(where + " is " + packed + " in the table");
                        }
                    } catch (Resources.NotFoundException notShipped) {
                        // getIdentifier returns 0 when no resource of that type and name was
                        // packed, and such unshipped fields are tolerated.
                        int packedId = res.getIdentifier(field.getName(), type.getSimpleName(), pkg);
                        if (packedId != 0) {
                            wrong.add(where + " is shipped as 0x" + Integer.toHexString(packedId));
                        }
                    }
                }
            }
        }
        assertEquals(Collections.emptyList(), wrong);
        // Guards against lookups that resolve almost nothing, which would make the empty fault
        // list prove nothing.
        assertTrue("only " + shipped + " shipped resources found", shipped > 100);
    }
}
