// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (not the game): a line of text ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
