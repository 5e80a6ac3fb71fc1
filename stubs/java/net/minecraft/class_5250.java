// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A mutable text: content, siblings and a minimal style (JSON colour name, formattings). */
public class class_5250 implements class_2561 {
    private final Object content;
    final List<class_2561> siblings = new ArrayList<>();
    final List<class_124> formats = new ArrayList<>();
    String color;

    /** content is a String (literal) or a class_2588 (translatable). */
    public class_5250(Object content) {
        this.content = content;
    }

    @Override
    public Object method_10851() { return content; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        // Translatable content gives its key; Minecraft gives the translation.
        sb.append(content instanceof class_2588 t ? t.key : String.valueOf(content));
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 format) {
        formats.add(format);
        return this;
    }

    public class_5250 method_27695(class_124... formats) {
        Collections.addAll(this.formats, formats);
        return this;
    }

    @Override
    public String toString() { return getString(); }
}
