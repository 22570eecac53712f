// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack (not the game): a stack of translate-and-scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One transform: a point p maps to offset + scale * p on each axis. */
    private record Pose(float x, float y, float z, float sx, float sy, float sz) {}

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(0, 0, 0, 1, 1, 1)); }

    public void pushPose() { stack.push(stack.peek()); }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack: pop without push");
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        Pose p = stack.pop();
        stack.push(new Pose(p.x + p.sx * x, p.y + p.sy * y, p.z + p.sz * z, p.sx, p.sy, p.sz));
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.pop();
        stack.push(new Pose(p.x, p.y, p.z, p.sx * x, p.sy * y, p.sz * z));
    }

    /** The current transform in the plane, as {x offset, y offset, x scale, y scale}. */
    public float[] plane() {
        Pose p = stack.peek();
        return new float[] {p.x, p.y, p.sx, p.sy};
    }
}
