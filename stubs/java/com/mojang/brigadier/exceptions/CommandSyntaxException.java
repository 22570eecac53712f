// Stand-in for Mojang's Brigadier com.mojang.brigadier.exceptions.CommandSyntaxException (not the library): a command
// that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
