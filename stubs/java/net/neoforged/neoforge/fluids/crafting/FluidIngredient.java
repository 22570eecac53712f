// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.FluidIngredient (not the loader): the fluids a recipe accepts.
package net.neoforged.neoforge.fluids.crafting;

import java.util.List;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidIngredient {
    private final List<FluidStack> stacks;

    public FluidIngredient(List<FluidStack> stacks) { this.stacks = List.copyOf(stacks); }

    public FluidStack[] getStacks() { return stacks.stream().map(FluidStack::copy).toArray(FluidStack[]::new); }
    public boolean isEmpty() { return stacks.isEmpty(); }
}
