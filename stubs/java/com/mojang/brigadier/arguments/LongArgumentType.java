// Stand-in for Mojang's Brigadier com.mojang.brigadier.arguments.LongArgumentType (not the library): a long with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType {
    private LongArgumentType() {}

    public static ArgumentType<Long> longArg(long min) {
        return token -> {
            long value;
            // Long.parseLong accepts "+5", which Brigadier's number reader refuses.
            try { value = Long.parseLong(token); }
            catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid long '" + token + "'"); }
            if (value < min) throw new CommandSyntaxException("Long must not be less than " + min + ", found " + value);
            return value;
        };
    }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }
}
