// Stand-in for Create's com.simibubi.create.content.processing.sequenced.IAssemblyRecipe (not the mod): marks a recipe
// that may be a step of a sequenced assembly; AssemblyStepCatalog asks it whether it may and how the step reads.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.network.chat.Component;

public interface IAssemblyRecipe {
    boolean supportsAssembly();

    Component getDescriptionForAssembly();
}
