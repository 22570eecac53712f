// Stand-in for Minecraft's net.minecraft.client.Screenshot (not the game): writes the current frame as a PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        throw new UnsupportedOperationException("stand-in: see issue client");
    }
}
