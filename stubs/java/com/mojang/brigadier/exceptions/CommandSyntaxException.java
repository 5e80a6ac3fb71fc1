// Stand-in for brigadier's syntax exception (also thrown by the NBT reader stand-in).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's version takes an exception type and a message, not a plain string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
