// Stand-in for Minecraft's net.minecraft.client.OptionInstance (not the game): one option's current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { value = initial; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
