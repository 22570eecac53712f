// Stand-in for Minecraft's net.minecraft.client.gui.Font (not the game): text metrics, with a fixed 6-pixel advance per character until the real font (issue client).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return 6 * text.codePointCount(0, text.length()); }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth) / 6);
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text into lines of at most maxWidth, breaking at newlines and, where it can, at spaces. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String line = plainSubstrByWidth(rest, maxWidth);
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, rest.offsetByCodePoints(0, 1));
                else if (line.length() < rest.length() && rest.charAt(line.length()) != ' ' && line.lastIndexOf(' ') > 0)
                    line = line.substring(0, line.lastIndexOf(' '));
                lines.add(Component.literal(line).getVisualOrderText());
                rest = rest.substring(line.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }
}
