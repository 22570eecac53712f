/*
 * Builds the starter recipe JSON objects offered to the editor, each with a display name. Each
 * call to available constructs a new instance, so the list is rebuilt and filtered against the
 * recipe serializer registry every time, and each caller gets its own ArrayList. Templates whose
 * "type" has no registered serializer are dropped, so the list's contents depend on which recipe
 * types are present.
 */
package dev.quarorix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class RecipeTemplates {
	/**
	 * Display name paired with the recipe JSON it starts from.
	 */
	public record Template(String name, JsonObject json) {
	}

	private final List<Template> templates = new ArrayList<>();

	/**
	 * There is no caching: every call parses the strings and checks the registry again.
	 */
	public static List<Template> available() {
		return new RecipeTemplates().templates;
	}

	private RecipeTemplates() {
		// Shaped templates come from RecipeDraft.shapedTemplate with the recipe type passed in.
		add("Верстак · схема 3×3", RecipeDraft.shapedTemplate("minecraft:crafting_shaped"));
		add("Create · механический крафт, своя форма",
				RecipeDraft.shapedTemplate("create:mechanical_crafting"));
		add("Верстак · без формы", """
				{"type":"minecraft:crafting_shapeless","ingredients":[{"item":"minecraft:iron_ingot"}],"result":{"id":"minecraft:diamond","count":1}}""");
		// Four cooking templates; for example "blasting" yields type "minecraft:blasting" under
		// the name "Minecraft · blasting".
		for (String type : List.of("smelting", "blasting", "smoking", "campfire_cooking"))
			add("Minecraft · " + type, """
					{"type":"minecraft:%s","ingredient":{"item":"minecraft:iron_ingot"},"result":{"id":"minecraft:diamond"},"experience":0.0,"cookingtime":200}""".formatted(type));
		// Nine processing types share one body with a single ingredient and a single result.
		for (String type : List.of("mixing", "compacting", "crushing", "milling", "pressing", "cutting",
				"splashing", "haunting", "sandpaper_polishing"))
			add("Create · " + type, """
					{"type":"create:%s","ingredients":[{"item":"minecraft:iron_ingot"}],"results":[{"id":"minecraft:diamond","count":1}]}""".formatted(type));
		add("Spectrum · алтарь слияния", """
				{"type":"spectrum:fusion_shrine","ingredients":[{"item":"minecraft:iron_ingot","count":1}],"result":{"id":"minecraft:diamond","count":1},"time":200,"experience":0,"disable_yield_upgrades":true}""");
		// The pedestal starts from the shaped template, and the fields added below extend that
		// object in place.
		var shaped = RecipeDraft.shapedTemplate("spectrum:pedestal");
		shaped.addProperty("tier", "basic");
		shaped.addProperty("time", 200);
		shaped.addProperty("experience", 0);
		shaped.add("colors", new JsonObject());
		shaped.addProperty("disable_yield_upgrades", true);
		add("Spectrum · пьедестал", shaped);
		add("Create · рука / deploying", """
				{"type":"create:deploying","ingredients":[{"item":"minecraft:iron_ingot"},{"item":"minecraft:redstone"}],"results":[{"id":"minecraft:diamond"}],"keep_held_item":false}""");
		add("Create · заполнение жидкостью", """
				{"type":"create:filling","ingredients":[{"item":"minecraft:glass_bottle"},{"type":"neoforge:single","fluid":"minecraft:water","amount":250}],"results":[{"id":"minecraft:clay_ball"}]}""");
		add("Create · слив жидкости", """
				{"type":"create:emptying","ingredients":[{"item":"minecraft:clay_ball"}],"results":[{"id":"minecraft:glass_bottle"},{"id":"minecraft:water","amount":250}]}""");
		add("Create · последовательная сборка", """
				{"type":"create:sequenced_assembly","ingredient":{"item":"minecraft:iron_ingot"},"transitional_item":{"id":"create:incomplete_precision_mechanism"},"loops":1,"sequence":[{"type":"create:deploying","ingredients":[{"item":"create:incomplete_precision_mechanism"},{"item":"minecraft:redstone"}],"results":[{"id":"create:incomplete_precision_mechanism"}]}],"results":[{"id":"minecraft:diamond","chance":1.0}]}""");
	}

	private void add(String name, String json) {
		// A malformed string throws here and aborts the whole constructor, so available fails
		// rather than skipping the template.
		add(name, JsonParser.parseString(json).getAsJsonObject());
	}

	// Only offer templates whose recipe serializer is registered in this instance
	private void add(String name, JsonObject json) {
		// A template without "type" or with an unparsable id throws here instead of being filtered
		// out.
		if (BuiltInRegistries.RECIPE_SERIALIZER.containsKey(
				ResourceLocation.parse(json.get("type").getAsString())))
			templates.add(new Template(name, json));
	}
}
