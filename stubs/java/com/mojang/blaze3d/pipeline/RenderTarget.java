// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget (not the game): the frame a screenshot is taken from.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    /** The last frame drawn, window-sized. */
    public BufferedImage image;
}
