// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack (not the game): a pack's ID, its selection flags
// and how to open it.
package net.minecraft.server.packs.repository;

import java.util.function.Supplier;
import net.minecraft.server.packs.PackResources;

public final class Pack {
    private final String id;
    private final Supplier<PackResources> resources;
    private final boolean required, hidden, fixedPosition;

    /** A required, fixed pack stays selected on top; a hidden one is left out of the selected IDs. */
    public Pack(String id, Supplier<PackResources> resources, boolean required, boolean hidden, boolean fixedPosition) {
        this.id = id; this.resources = resources; this.required = required; this.hidden = hidden; this.fixedPosition = fixedPosition;
    }

    public String getId() { return id; }
    public PackResources open() { return resources.get(); }
    public boolean isRequired() { return required; }
    public boolean isHidden() { return hidden; }
    public boolean isFixedPosition() { return fixedPosition; }
}
