package viewsupport;

import java.lang.reflect.Field;

public final class ViewFields {
    /** A reflected View field, looked up once; none is needed yet. */
    public static Field cachedField;
}
