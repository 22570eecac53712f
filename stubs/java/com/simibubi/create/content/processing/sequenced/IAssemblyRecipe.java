// Stand-in for Create's com.simibubi.create.content.processing.sequenced.IAssemblyRecipe (not the mod): marks a recipe
// that may be a step of a sequenced assembly.
package com.simibubi.create.content.processing.sequenced;

public interface IAssemblyRecipe {
}
