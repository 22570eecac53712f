// Stand-in for JEI's mezz.jei.common.util.ImmutableRect2i (not JEI itself): an unchangeable rectangle, such as the recipe screen's area.
package mezz.jei.common.util;

public final class ImmutableRect2i {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ImmutableRect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** True for a point inside; the right and bottom edges are outside. */
    public boolean contains(double pointX, double pointY) {
        return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ImmutableRect2i rect
                && x == rect.x && y == rect.y && width == rect.width && height == rect.height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "ImmutableRect2i[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
