// Stand-in for Mojang's Brigadier com.mojang.brigadier.CommandDispatcher (not the library): registers command trees
// and runs a space-separated command line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<String> tokens = List.of(input.trim().split(" +"));
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < tokens.size(); i++) {
            // A redirect continues with its target's children; the target's own requirement is not asked.
            CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // Children are tried in the order they were added, so an argument added before a
            // literal can take the literal's word. Brigadier instead picks a literal whose name
            // matches before trying arguments.
            for (CommandNode<S> child : from.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.getType() == null) {
                    if (child.getName().equals(tokens.get(i))) { next = child; break; }
                } else {
                    try { arguments.put(child.getName(), child.getType().parse(tokens.get(i))); next = child; break; }
                    catch (CommandSyntaxException e) { failure = e; }
                }
            }
            if (next == null && failure != null) throw failure;
            if (next == null) throw new CommandSyntaxException(i == 0 ? "Unknown command: " + tokens.get(0) : "Incorrect argument for command at " + tokens.get(i));
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
