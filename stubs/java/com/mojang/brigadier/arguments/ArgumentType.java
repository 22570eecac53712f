// Stand-in for Mojang's Brigadier com.mojang.brigadier.arguments.ArgumentType (not the library): reads one token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
