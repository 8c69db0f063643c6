package be.zalbera.ilabt.jfed.util.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Collections;
import java.util.List;

public class DefaultUtil {
    private DefaultUtil() {
    }

    /** @return the list, or an empty (immutable) list if it is null */
    @Nonnull
    public static <T> List<T> nullToEmpty(@Nullable List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
