// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (not the game): the window's pixel size and gui scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private final int width, height;
    private double guiScale = 1;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long getWindow() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** The largest scale that keeps at least 320x240 gui pixels; a wanted scale of 0 means that largest one. */
    public int calculateScale(int wanted) {
        int largest = 1;
        while (width / (largest + 1) >= 320 && height / (largest + 1) >= 240) largest++;
        return wanted <= 0 ? largest : Math.min(wanted, largest);
    }
}
