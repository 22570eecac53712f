// Stand-in for Minecraft's net.minecraft.network.chat.Style (not the game): only the click event is kept.
package net.minecraft.network.chat;

public record Style(ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null);

    public Style withClickEvent(ClickEvent event) { return new Style(event); }
    public ClickEvent getClickEvent() { return clickEvent; }
}
