// Stand-in for Mojang's Brigadier com.mojang.brigadier.tree.CommandNode (not the library): a literal or argument with
// its requirement, command, redirect and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command, CommandNode<S> redirect) {
        this.name = name; this.type = type; this.requirement = requirement; this.command = command; this.redirect = redirect;
    }

    public String getName() { return name; }
    /** Null for a literal. */
    public ArgumentType<?> getType() { return type; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    /**
     * A child whose name is already present replaces the old node and its children. Brigadier
     * instead merges them, keeping the old node's children.
     */
    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }
}
