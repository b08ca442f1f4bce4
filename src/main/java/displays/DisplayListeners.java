/*
 * Reads the listeners by reflection along three private fields: DisplayManager's mGlobal, that
 * object's mDisplayListeners list, and each entry's mListener. The result is a fresh list in the
 * stored order, so changing it does not change what is registered. A field that is absent or
 * cannot be read surfaces as IllegalStateException.
 */
package displays;

import android.hardware.display.DisplayManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DisplayListeners {
    /** The listeners registered on the display manager, read from its DisplayManagerGlobal. */
    public static ArrayList<DisplayManager.DisplayListener> getListeners(DisplayManager displayManager) {
        ArrayList<DisplayManager.DisplayListener> listeners = new ArrayList<>();
        try {
            for (Object delegate : (List<?>) field(field(displayManager, "mGlobal"), "mDisplayListeners")) {
                listeners.add((DisplayManager.DisplayListener) field(delegate, "mListener"));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return listeners;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
