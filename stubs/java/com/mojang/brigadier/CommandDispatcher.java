// Stand-in for brigadier's dispatcher: matches a typed line against the tree and runs its command.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node stored under root, which after a merge is the older node; brigadier
        // returns the new build.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command the whole line leads to; unknown or incomplete lines throw. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = match(root, input, 0, args);
        if (command == null) throw new CommandSyntaxException("Onbekend of onvolledig commando: " + input);
        return command.run(new CommandContext<>(source, args));
    }

    /** Tries the children at pos, literals before arguments, backtracking on a dead end. */
    private Command<S> match(CommandNode<S> node, String input, int pos, Map<String, Object> args) {
        if (pos >= input.length()) return null;
        int space = input.indexOf(' ', pos);
        String word = input.substring(pos, space < 0 ? input.length() : space);
        // Brigadier tries argument children only when no literal matches the word; this also tries
        // them after a matching literal's branch fails.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                boolean literal = child.getType() == null;
                if (literal != (pass == 0)) continue;
                String text = !literal && child.getType().isGreedy() ? input.substring(pos) : word;
                if (text.isEmpty()) continue;
                if (literal) {
                    if (!text.equals(child.getName())) continue;
                } else {
                    try {
                        args.put(child.getName(), child.getType().parse(text));
                    } catch (CommandSyntaxException e) {
                        continue;
                    }
                }
                int end = pos + text.length();
                Command<S> found = end == input.length() ? child.getCommand() : match(child, input, end + 1, args);
                if (found != null) return found;
                if (!literal) args.remove(child.getName());
            }
        }
        return null;
    }
}
