// Stand-in for Minecraft's net.minecraft.network.chat.Component (not the game): plain text with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();
    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text, Style.EMPTY); }

    /**
     * Text only; the game's sequence also carries each character's style.
     */
    default FormattedCharSequence getVisualOrderText() { String text = getString(); return () -> text; }
    default MutableComponent copy() { return new MutableComponent(getString(), getStyle()); }
    default MutableComponent withStyle(UnaryOperator<Style> style) { return new MutableComponent(getString(), style.apply(getStyle())); }
}
