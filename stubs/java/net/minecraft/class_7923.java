// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

/** The registries the mod reads; blocks, entity types and items keep their own id maps. */
public class class_7923 {
    /** Blocks. */
    public static final Registry<class_2246> field_41175 = new Registry<>(class_2246::id, class_2246::byId);
    /** Entity types. */
    public static final Registry<class_1297.class_1299> field_41177 = new Registry<>(class_1297.class_1299::id, null); // only looked up by value
    /** Items. */
    public static final Registry<class_1792> field_41178 = new Registry<>(class_1792::id, class_1792::byId);

    /** A registry: values to ids and back. */
    public static final class Registry<T> {
        private final Function<T, String> idOf;
        private final Function<String, T> byId;

        Registry(Function<T, String> idOf, Function<String, T> byId) {
            this.idOf = idOf;
            this.byId = byId;
        }

        public class_2960 method_10221(T value) { return new class_2960(idOf.apply(value)); }

        /**
         * Entity types have no byId here, so this throws; Minecraft's returns a default.
         */
        public T method_10223(class_2960 id) { return byId.apply(id.toString()); }

        public Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(byId.apply(id.toString())); }
    }
}
