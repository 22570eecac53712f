// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (not the game): an action and its value.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { SUGGEST_COMMAND, RUN_COMMAND, COPY_TO_CLIPBOARD }

    public Action getAction() { return action; }
    public String getValue() { return value; }
}
