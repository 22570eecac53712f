// Stand-in for Mojang's Brigadier com.mojang.brigadier.arguments.StringArgumentType (not the library): a bare word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType {
    private StringArgumentType() {}

    /** Letters, digits and _ - . + only. */
    public static ArgumentType<String> word() {
        return token -> {
            if (!token.matches("[0-9A-Za-z_\\-.+]+")) throw new CommandSyntaxException("Invalid word: " + token);
            return token;
        };
    }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }
}
