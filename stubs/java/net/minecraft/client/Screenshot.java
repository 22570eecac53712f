// Stand-in for Minecraft's net.minecraft.client.Screenshot (not the game): writes the current frame as a PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    /** Writes the target's last frame to gameDirectory/screenshots/name and tells the result. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(target.image, "png", file);
            messages.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException | RuntimeException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e));
        }
    }
}
