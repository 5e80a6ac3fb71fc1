// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A scoreboard team: name and prefix. */
public class class_268 {
    private final String name;
    private class_2561 prefix = class_2561.method_43470("");

    public class_268(String name) { this.name = name; }

    public void setPrefix(class_2561 prefix) { this.prefix = prefix; }

    public String method_1197() { return name; }

    public class_2561 method_1144() { return prefix; }
}
