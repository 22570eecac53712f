/*
 * Connects Recipe Studio to JEI, with every step gated on JeiCompatibility.result().
 * registerCategories creates one SpectrumCategory for each spectrum serializer present in the
 * registry and keeps them in the spectrum list. registerRecipes and registerRecipeCatalysts read
 * that same list, so they see only the categories created earlier on this plugin instance. The
 * static runtime field exposes JEI's runtime to other code between onRuntimeAvailable and
 * onRuntimeUnavailable.
 */
package dev.quarorix.client.jei;

import dev.quarorix.QuaroRix;
import dev.quarorix.compat.JeiCompatibility;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

@JeiPlugin
public final class StudioJeiPlugin implements IModPlugin {
    /**
     * Null until the runtime becomes available with the integration supported, and null again once
     * JEI reports it unavailable.
     */
    public static IJeiRuntime runtime;
    private final List<SpectrumCategory> spectrum = new ArrayList<>();

    @Override public void registerCategories(IRecipeCategoryRegistration registration) {
        // Clearing first keeps a repeated registration pass from adding duplicate categories.
        spectrum.clear();
        if (!JeiCompatibility.result().supported()) return;
        // A serializer absent from the registry is skipped, so with neither present the list stays
        // empty and the later steps do nothing.
        for (String path : List.of("fusion_shrine", "pedestal")) {
            if (!BuiltInRegistries.RECIPE_SERIALIZER.containsKey(
                    ResourceLocation.fromNamespaceAndPath("spectrum", path))) continue;
            SpectrumCategory category = new SpectrumCategory(path,
                    path.equals("fusion_shrine")
                            ? "Spectrum · алтарь слияния"
                            : "Spectrum · пьедестал",
                    registration.getJeiHelpers().getGuiHelper());
            spectrum.add(category);
            registration.addRecipeCategories(category);
        }
    }

    @Override public void registerRecipes(IRecipeRegistration registration) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level there is no recipe manager to read, so the categories stay
        // registered but empty.
        if (level == null) return;
        for (SpectrumCategory category : spectrum) {
            // Each category scans every recipe and keeps those whose serializer key equals its own
            // id, such as spectrum:pedestal.
            List<RecipeHolder<?>> recipes = level.getRecipeManager().getRecipes().stream()
                    .filter(h -> category.serializer.equals(BuiltInRegistries.RECIPE_SERIALIZER.getKey(h.value().getSerializer())))
                    .toList();
            registration.addRecipes(category.getRecipeType(), recipes);
        }
    }

    @Override public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        for (SpectrumCategory category : spectrum)
            registration.addRecipeCatalyst(category.catalyst, category.getRecipeType());
    }

    @Override public ResourceLocation getPluginUid() { return ResourceLocation.fromNamespaceAndPath("quarorix", "editor"); }
    @Override public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        if (JeiCompatibility.result().supported()) JeiEditor.registerGuiHandlers(registration);
    }

    @Override public void onRuntimeAvailable(IJeiRuntime available) {
        // When unsupported, runtime is left unchanged and the editor is not registered; only the
        // cached reason is logged.
        if (JeiCompatibility.result().supported()) {
            runtime = available;
            JeiEditor.register();
        } else {
            QuaroRix.LOG.warn("JEI integration is unavailable: {}. Recipe Studio remains available through F8 or /quarorix.",
                    JeiCompatibility.result().reason());
        }
    }
    @Override public void onRuntimeUnavailable() { runtime = null; }
}
