// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer (not the game): a recipe type and the kind of recipe it reads (see stubs/data standin/registries.json).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import java.util.List;

public final class RecipeSerializer<T extends Recipe<?>> {
    private final String kind;

    public RecipeSerializer(String kind) { this.kind = kind; }

    public String kind() { return kind; }

    /** The keys a recipe of this kind reads. */
    public MapCodec<T> codec() {
        return new MapCodec<>(switch (kind.replace("+assembly", "")) {
            case "shaped" -> List.of("type", "pattern", "key", "result");
            case "shapeless" -> List.of("type", "ingredients", "result");
            case "cooking" -> List.of("type", "ingredient", "result", "experience", "cookingtime");
            case "processing" -> List.of("type", "ingredients", "results", "processing_time", "heat_requirement");
            case "sequenced" -> List.of("type", "ingredient", "transitional_item", "sequence", "results", "loops");
            case "runic" -> List.of("type", "ingredients", "catalysts", "output", "mana");
            default -> List.of("type");
        });
    }
}
