// Stand-in for Minecraft's net.minecraft.client.renderer.Rect2i (not the game): a rectangle in gui coordinates.
package net.minecraft.client.renderer;

public class Rect2i {
    private int x, y, width, height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public boolean contains(int px, int py) { return px >= x && px < x + width && py >= y && py < y + height; }
}
