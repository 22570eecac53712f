// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (not the game): text plus style.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private Style style;

    MutableComponent(String text, Style style) { this.text = text; this.style = style; }

    @Override public String getString() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public String toString() { return text; }
}
