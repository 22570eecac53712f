/*
 * Runs an in-place recipe editor drawn over a JEI recipes screen. It holds a mutable JSON recipe
 * draft and re-parses it into a JEI layout for the preview whenever the JSON text changes. Each
 * render draws the slots, the crafting grid, the buttons and a status box on top of the screen,
 * and rebuilds the lists of drop targets and clickable controls from scratch. Drops from JEI,
 * clicks and wheel scrolling change the draft through SlotDocument and RecipeDraft helpers, and
 * each change bumps a generation counter that invalidates older targets. Saving or deleting sends
 * the draft to the server through StudioClient, and editing input is ignored while busy waits for
 * the reply.
 */
package dev.quarorix.client.jei;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.AssemblySteps;
import dev.quarorix.RecipeDraft;
import dev.quarorix.RecipeStore;
import dev.quarorix.QuaroRix;
import dev.quarorix.ResultAmounts;
import dev.quarorix.RunicIngredients;
import dev.quarorix.SlotDocument;
import dev.quarorix.client.AppendSlotScreen;
import dev.quarorix.client.AssemblyStepsScreen;
import dev.quarorix.client.EditorScreen;
import dev.quarorix.client.ItemPickerScreen;
import dev.quarorix.client.RecipeParametersScreen;
import dev.quarorix.client.ResultAmountsScreen;
import dev.quarorix.client.RunicIngredientsScreen;
import dev.quarorix.client.StudioClient;
import dev.quarorix.client.TreeScreen;
import dev.quarorix.client.ValueScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;

public final class JeiEditSession {
	/**
	 * Passed as the parent to every sub-screen opened here, and set as the current screen again
	 * after the delete confirmation.
	 */
	final RecipesGui screen;
	final IRecipeCategory<?> category;
	public final RecipeDraft draft;
	/**
	 * Deep copy of the draft JSON taken at construction. changed() compares against it, and
	 * appendSlots and applyItem use it for top-level fields the draft has since lost.
	 */
	private final JsonObject initial;
	/**
	 * Records whether JEI gave the original recipe inside a RecipeHolder. refresh wraps each
	 * re-parsed recipe the same way so that it passes the category's recipe class check.
	 */
	private final boolean holderRecipe;
	/**
	 * Starts as the original JEI layout and is replaced only when refresh parses successfully, so
	 * a failed parse keeps the last good layout for sizing and positions.
	 */
	private IRecipeLayoutDrawable<?> preview;
	/**
	 * A slot of null means a shaped-grid cell addressed by col and row. The fluid flag decides
	 * whether the target accepts a FluidStack or an ItemStack. The generation is the counter value
	 * at the time the target was built.
	 */
	public record Target(Rect2i area, SlotDocument.Slot slot, int col, int row, boolean fluid, long generation) {
	}
	private record Control(Rect2i area, String text, Runnable run) {
	}
	/**
	 * JSON text of the last draft handed to refresh; refresh skips all work while the text is
	 * unchanged.
	 */
	private String decoded = "";
	private String status = "Перетащите предмет из JEI в слот";
	private String previewError = "";
	private boolean previewValid;
	/**
	 * Set by the copy button. It makes changed() true, unlocks the ID field, sends create=true on
	 * submit and blocks delete.
	 */
	private boolean copy;
	/**
	 * Reset before each edit and set by applyItem when it lowers an output count to the new item's
	 * max stack size, so the status message can report the change.
	 */
	private boolean quantityAdjusted;
	/**
	 * True from submit until the server response arrives; drop, scroll, click and submit do
	 * nothing while it is set.
	 */
	public boolean busy;
	EditBox idField;
	/**
	 * Both lists are cleared and refilled on every render, so click and drop only see what was
	 * drawn last.
	 */
	private final List<Target> targets = new ArrayList<>();
	private final List<Control> controls = new ArrayList<>();
	/**
	 * Incremented whenever the draft or the grid view changes. Targets carry the value, so drop
	 * can reject a target built before the change.
	 */
	private long generation;
	/**
	 * Grid size for shaped drafts. It starts at 3×3 or larger, and drawGrid widens it to the
	 * pattern on every draw.
	 */
	private int width = 3;
	private int height = 3;
	private int page;
	/**
	 * First visible column and row of the grid window, which shows at most 9×9 cells.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Whole screen area captured in render. Before the first render it is null, so click lets
	 * every click pass through.
	 */
	private Rect2i body;

	JeiEditSession(RecipesGui screen, IRecipeLayoutDrawable<?> original, RecipeDraft draft) {
		this.screen = screen;
		category = original.getRecipeCategory();
		preview = original;
		holderRecipe = original.getRecipe() instanceof RecipeHolder;
		this.draft = draft;
		// A deep copy is needed so that later in-place edits to draft.json leave the baseline
		// intact.
		initial = draft.json.deepCopy();
		// A pattern larger than 3×3 widens the starting size; for example, a 5-column, 2-row
		// pattern gives 5×3. If grid() throws, the status points the user to the full parameters
		// instead.
		if (draft.shaped()) {
			try {
				var grid = draft.grid();
				width = Math.max(3, grid[0].length);
				height = Math.max(3, grid.length);
			} catch (Exception e) {
				status = "Схема доступна через полные параметры";
			}
		}
	}

	/**
	 * An unsaved copy counts as changed even with identical JSON; otherwise the draft is compared
	 * to the baseline by JSON equality.
	 */
	public boolean changed() {
		return copy || !initial.equals(draft.json);
	}

	public List<Target> targets() {
		// Returns a snapshot so callers never see render clear and refill the list.
		return List.copyOf(targets);
	}

	boolean previewValid() {
		return previewValid;
	}

	String previewError() {
		return previewError;
	}

	/**
	 * When this is true, drawGrid gives the grid a fixed 106-pixel box instead of sizing it from
	 * the preview.
	 */
	private boolean mechanical() {
		return draft.json.has("type") && draft.json.get("type").getAsString().equals("create:mechanical_crafting");
	}

	@SuppressWarnings("unchecked")
	private void refresh() {
		// The serialized text serves as the cache key. Edits made in place, including those made
		// by sub-screens sharing the same JsonObject, trigger a reparse on the next render.
		var key = draft.json.toString();
		if (key.equals(decoded))
			return;
		decoded = key;
		// The layout may change, so targets built before this point become stale.
		generation++;
		try {
			var mc = Minecraft.getInstance();
			// Parsing uses the client level's registry access, so registry references in the JSON
			// resolve against the loaded world.
			Recipe<?> parsed = Recipe.CODEC
					.parse(mc.level.registryAccess().createSerializationContext(JsonOps.INSTANCE), draft.json)
					.getOrThrow();
			// An invalid draft.id makes ResourceLocation.parse throw, and that error is reported
			// as the preview error.
			Object value = holderRecipe ? new RecipeHolder<>(ResourceLocation.parse(draft.id), parsed) : parsed;
			// A category whose recipe class does not match a plain or holder-wrapped recipe cannot
			// be previewed, and the draft falls back to drawDraft.
			if (!category.getRecipeType().getRecipeClass().isInstance(value))
				throw new IllegalArgumentException("Категория использует собственную обёртку рецепта");
			preview = StudioJeiPlugin.runtime.getRecipeManager()
					.createRecipeLayoutDrawable((IRecipeCategory<Object>) category, value,
							StudioJeiPlugin.runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup())
					.orElseThrow();
			previewValid = true;
			previewError = "";
		} catch (Exception e) {
			// On failure the old preview is kept. The message falls back to the exception class
			// name when the exception has no message.
			previewValid = false;
			previewError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			// Logging happens only when the JVM system property quarorix.uiSmoke is set to true.
			if (Boolean.getBoolean("quarorix.uiSmoke"))
				QuaroRix.LOG.warn("JEI_PREVIEW_ERROR {} {}", draft.id, previewError);
		}
	}

	public void render(GuiGraphics g, int mx, int my, float dt) {
		var mc = Minecraft.getInstance();
		var area = screen.getArea();
		int left = area.getX() + 6, top = area.getY() + 30, span = area.getWidth() - 12;
		int bottom = area.getY() + area.getHeight() - 5, statusBottom = bottom - 26;
		// Covers the whole JEI screen area, so click consumes every click inside it, not only
		// clicks on the editor panel.
		body = new Rect2i(area.getX(), area.getY(), area.getWidth(), area.getHeight());
		g.pose().pushPose();
		// Lifts everything drawn in this pass forward in depth, over the JEI screen's own
		// contents; the matching pop is at the end of render.
		g.pose().translate(0, 0, 400);
		g.fill(left - 2, top, left + span + 2, bottom + 2, 0xFFC6C6C6);
		// Refresh runs before the lists are cleared, so a generation bump from reparsing happens
		// before the new targets take the current value.
		refresh();
		targets.clear();
		controls.clear();
		g.drawString(mc.font, copy ? "Новый рецепт из копии" : "Редактор рецепта", left, top + 2, 0xFF244C42, false);
		// The field is rebuilt on the first render and whenever span changes, with fieldWidth
		// remembering the width it was built for. Its responder writes every keystroke straight
		// into draft.id.
		if (idField == null || fieldWidth != span) {
			fieldWidth = span;
			idField = new EditBox(mc.font, left, top + 14, span, 16, Component.literal("ID рецепта"));
			idField.setMaxLength(256);
			idField.setValue(draft.id);
			idField.setCursorPosition(0);
			idField.setHighlightPos(0);
			idField.setResponder(s -> draft.id = s);
		}
		idField.setX(left);
		idField.setY(top + 14);
		// Only a copy may get a new ID; an existing recipe keeps its own.
		idField.setEditable(copy && !busy);
		idField.render(g, mx, my, dt);
		int py = top + 41;
		var rect = preview.getRect();
		// Centres the preview; for example, span 200 and a layout 116 wide give an offset of 42. A
		// layout wider than span is left-aligned.
		int px = left + Math.max(0, (span - rect.getWidth()) / 2);
		preview.setPosition(px, py);
		// Height left between the preview top and the control block above the status box, with 136
		// reserved for shaped drafts and 116 otherwise, and never less than 20. Example:
		// statusBottom 400, py 100, shaped: 400 − 136 − 100 = 164.
		int previewViewport = Math.max(20,
				statusBottom - (draft.shaped() ? 136 : 116) - py);
		g.enableScissor(left, py - 3, left + span, py + previewViewport);
		// The mana pool layout replaces the JEI preview entirely and registers each slot it draws
		// as a target.
		boolean mana = ManaPoolLayout.supports(draft.json);
		if (mana)
			ManaPoolLayout.draw(g, left, py, span, draft.json, (r, slot) -> {
				drawSlot(g, r, slot.get(draft.json), slot.output(), false);
				targets.add(new Target(r, slot, -1, -1, false, generation));
			});
		else if (previewValid) {
			// The mouse position passed is far off-screen, so no JEI slot is treated as hovered.
			// mapSlots then places targets over the drawn slots.
			preview.drawRecipe(g, -1000, -1000);
			mapSlots(px, py);
		} else
			drawDraft(g, px, py, span);
		// The grid is drawn at extra depth over the preview. A malformed pattern only sets the
		// status, and the pose is popped in every case.
		if (draft.shaped()) {
			g.pose().pushPose();
			g.pose().translate(0, 0, 200);
			try {
				drawGrid(g, px, py, mx, my);
			} catch (Exception e) {
				status = "Проверьте pattern и key в параметрах";
			} finally {
				g.pose().popPose();
			}
		}
		g.disableScissor();
		// Slots scrolled outside the visible preview area cannot be targeted
		targets.removeIf(t -> t.area.getY() < py || t.area.getY() + t.area.getHeight() > py + previewViewport);
		// Controls start just below the preview, or below the mana layout, but no lower than 130
		// (shaped) or 110 pixels above statusBottom.
		int y = Math.min(py + (mana ? ManaPoolLayout.HEIGHT : preview.getRect().getHeight()) + 5,
				statusBottom - (draft.shaped() ? 130 : 110));
		if (draft.shaped()) {
			g.drawString(mc.font, "Поле " + width + "×" + height, left, y + 4, 0xFF333333, false);
			// The first −/+ pair changes the width and the second pair changes the height.
			control(left + 75, y, 20, "−", () -> resize(-1, 0));
			control(left + 97, y, 20, "+", () -> resize(1, 0));
			control(left + 121, y, 20, "−", () -> resize(0, -1));
			control(left + 143, y, 20, "+", () -> resize(0, 1));
			y += 20;
		}
		if (!previewValid) {
			// The error is cut to one line by width; hovering that 11-pixel line shows the full
			// message as a tooltip.
			g.drawString(mc.font, mc.font.plainSubstrByWidth("Ошибка: " + previewError, span), left, y, 0xFF933D28,
					false);
			if (mx >= left && mx < left + span && my >= y && my < y + 11)
				g.renderTooltip(mc.font, mc.font.split(Component.literal(previewError), 300), mx, my);
		} else
			g.drawString(mc.font, "ЛКМ: параметры · ПКМ: убрать", left, y, 0xFF444444, false);
		y += 12;
		var slots = new ArrayList<>(SlotDocument.slots(draft.json));
		// 48 pixels are kept for the page buttons. Example: span 200 gives (200 − 48) / 20 = 7
		// slots per page, and 15 slots give a last page index of 2; page is clamped again if slots
		// disappear.
		int perRow = Math.max(1, (span - 48) / 20);
		page = Math.min(page, Math.max(0, (slots.size() - 1) / perRow));
		for (int i = page * perRow; i < Math.min(slots.size(), (page + 1) * perRow); i++) {
			var slot = slots.get(i);
			int x = left + (i % perRow) * 20;
			var r = new Rect2i(x, y, 18, 18);
			drawSlot(g, r, slot.get(draft.json), slot.output(), slot.fluid());
			targets.add(new Target(r, slot, -1, -1, slot.fluid(), generation));
			if (slot.get(draft.json).isJsonNull()) {
				g.drawString(mc.font, "+", x + 5, y + 5, 0xFFFFFFFF, false);
				// A second target with fluid=true on the same square lets an empty slot accept
				// both items and fluids.
				if (SlotDocument.fluidAppend(draft.json, slot))
					targets.add(new Target(r, slot, -1, -1, true, generation));
			}
		}
		control(left + span - 44, y, 20, "<", () -> page = Math.max(0, page - 1));
		control(left + span - 22, y, 20, ">", () -> {
			// Moves forward only when the next page would hold at least one slot.
			if ((page + 1) * perRow < slots.size())
				page++;
		});
		// Width of one of four buttons sharing a row with 2-pixel gaps.
		int quarter = (span - 6) / 4;
		boolean runic = RunicIngredients.supports(draft.json);
		boolean assembly = AssemblySteps.supports(draft.json);
		control(left, statusBottom - 76, runic || assembly ? (span - 2) / 2 : span,
				runic || assembly ? "Кол-во выхода" : "Количество результата",
				() -> mc.setScreen(new ResultAmountsScreen(screen, draft.json)));
		if (runic)
			control(left + span / 2 + 1, statusBottom - 76, (span - 2) / 2, "Возврат",
					() -> mc.setScreen(new RunicIngredientsScreen(screen, draft.json)));
		if (assembly)
			control(left + span / 2 + 1, statusBottom - 76, (span - 2) / 2, "Этапы",
					() -> mc.setScreen(new AssemblyStepsScreen(screen, draft.json)));
		appendControl(left, statusBottom - 56, quarter + 15, false);
		appendControl(left + quarter + 17, statusBottom - 56, quarter + 15, true);
		control(left + 2 * (quarter + 17), statusBottom - 56, span - 2 * (quarter + 17), "Удалить", this::confirmDelete);
		control(left, statusBottom - 36, quarter, "Настр.", () -> mc.setScreen(new RecipeParametersScreen(screen, draft.json)));
		control(left + quarter + 2, statusBottom - 36, quarter, "Копия", () -> {
			copy = true;
			// Moves the ID into the server namespace, keeps the path after the first colon and
			// appends _copy. Example: minecraft:stick becomes server:stick_copy. An ID without a
			// colon is kept whole, because indexOf returns −1 and the substring then starts at 0.
			draft.id = "server:" + draft.id.substring(draft.id.indexOf(':') + 1) + "_copy";
			idField.setValue(draft.id);
			idField.setFocused(true);
			status = "Введите уникальный ID и сохраните";
		});
		control(left + 2 * (quarter + 2), statusBottom - 36, quarter, "Сохр.", this::save);
		control(left + 3 * (quarter + 2), statusBottom - 36, quarter, "Выход", JeiEditor::cancel);
		// Buttons are drawn only after every control of this pass is registered.
		for (var c : controls)
			JeiEditor.drawButton(g, c.area, c.text, mx, my);
		int statusHeight = 40;
		int statusY = bottom - statusHeight;
		// While a request is pending, a fixed waiting text replaces the status.
		String text = busy ? "Применение на сервере…" : status;
		g.fill(left, statusY, left + span, bottom, 0xFFF5F5F5);
		g.renderOutline(left, statusY, span, statusHeight, 0xFF858585);
		var lines = mc.font.split(Component.literal(text), span - 12);
		// At most three wrapped lines fit the 40-pixel box. Longer text shows an ellipsis and the
		// full text as a tooltip on hover.
		for (int i = 0; i < Math.min(3, lines.size()); i++)
			g.drawString(mc.font, lines.get(i), left + 6, statusY + 5 + i * 10, 0xFF202020, false);
		if (lines.size() > 3)
			g.drawString(mc.font, "…", left + span - 12, bottom - 10, 0xFF202020, false);
		if (mx >= left && mx < left + span && my >= statusY && my < bottom && lines.size() > 3)
			g.renderTooltip(mc.font, mc.font.split(Component.literal(text), Math.min(380, screen.width - 24)), mx, my);
		// In runic drafts, slots whose ingredient is marked as returned get an outline.
		if (runic)
			for (var target : targets)
				if (target.slot != null && RunicIngredients.returned(target.slot))
					g.renderOutline(target.area.getX(), target.area.getY(), target.area.getWidth(),
							target.area.getHeight(), 0xFF447AA0);
		// Only the first target under the mouse gets the hover outline and tooltip, so the fluid
		// duplicate of an empty slot does not add a second tooltip. Grid cells are labelled with
		// 1-based column:row; mana and runic drafts replace the label with their own.
		for (var target : targets)
			if (target.area.contains(mx, my)) {
				g.renderOutline(target.area.getX(), target.area.getY(), target.area.getWidth(), target.area.getHeight(),
						0xFF32A47B);
				String tip = target.slot == null ? "Ячейка " + (target.col + 1) + ":" + (target.row + 1)
						: (target.slot.get(draft.json).isJsonNull() ? "Добавить: " : "") + target.slot.label();
				if (mana && target.slot != null)
					tip = ManaPoolLayout.label(target.slot);
				if (runic && target.slot != null)
					tip = RunicIngredients.label(target.slot);
				g.renderTooltip(mc.font, mc.font.split(Component.literal(tip + " · перетащите из JEI"), 260), mx, my);
				break;
			}
		g.pose().popPose();
	}

	/**
	 * Span the ID field was last built for; render compares it against the current span.
	 */
	private int fieldWidth;

	private void control(int x, int y, int width, String text, Runnable run) {
		controls.add(new Control(new Rect2i(x, y, width, 16), text, run));
	}

	/**
	 * Besides SlotDocument's append slots, this offers top-level fields of the initial JSON that
	 * the draft no longer has, so a removed top-level field can be added back in the same
	 * direction.
	 */
	private List<SlotDocument.Slot> appendSlots(boolean output) {
		var result = new ArrayList<>(SlotDocument.appendSlots(draft.json, output));
		SlotDocument.slots(initial).stream()
				.filter(slot -> slot.output() == output && slot.path().size() == 1
						&& !draft.json.has(slot.path().getFirst()))
				.forEach(result::add);
		return result;
	}

	private void appendControl(int x, int y, int width, boolean output) {
		// Variants are computed during render, and the click handler uses that list.
		var variants = appendSlots(output);
		control(x, y, width, output ? "+ Выход" : "+ Вход", () -> {
			// No variants sets a status hint, one variant goes straight to the picker, and several
			// open a chooser.
			if (variants.isEmpty()) {
				status = "У этого типа нет списка " + (output ? "выходов" : "входов")
						+ ". Измените существующий слот.";
				return;
			}
			if (variants.size() == 1) {
				pickAppend(variants.getFirst());
				return;
			}
			Minecraft.getInstance().setScreen(new AppendSlotScreen(screen, variants, this::pickAppend));
		});
		// The button is also a drop target: for items the first non-fluid variant is used, and for
		// fluids the first variant that SlotDocument accepts for a fluid append.
		for (boolean fluid : List.of(false, true)) {
			var slot = variants.stream().filter(item -> fluid ? SlotDocument.fluidAppend(draft.json, item) : !item.fluid())
					.findFirst().orElse(null);
			if (slot != null)
				targets.add(new Target(new Rect2i(x, y, width, 16), slot, -1, -1, fluid, generation));
		}
	}

	private void pickAppend(SlotDocument.Slot slot) {
		// The picker's fluid mode follows the slot. A fluid is written with replaceFluid, and an
		// item goes through applyItem as a default stack of the chosen ID.
		Minecraft.getInstance().setScreen(new ItemPickerScreen(screen, false, slot.fluid(), id -> {
			quantityAdjusted = false;
			if (slot.fluid())
				slot.set(draft.json, SlotDocument.replaceFluid(slot.get(draft.json), id, slot.output()));
			else
				applyItem(slot, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))));
			generation++;
			status = quantityAdjusted
					? "Количество снижено до размера стека нового предмета"
					: "Ингредиент добавлен";
		}));
	}

	private void drawDraft(GuiGraphics g, int px, int py, int span) {
		// Fallback layout with inputs in the left half and outputs in the right half, each wrapped
		// in rows. Example: span 200 gives perRow (100 − 8) / 20 = 4, so input index 5 sits at
		// column 1 of row 1.
		int input = 0, output = 0, perRow = Math.max(1, (span / 2 - 8) / 20);
		for (var slot : SlotDocument.slots(draft.json)) {
			int index = slot.output() ? output++ : input++;
			Rect2i r = new Rect2i(px + (slot.output() ? span / 2 : 0) + (index % perRow) * 20,
					py + (index / perRow) * 20, 18, 18);
			drawSlot(g, r, slot.get(draft.json), slot.output(), slot.fluid());
			targets.add(new Target(r, slot, -1, -1, slot.fluid(), generation));
		}
	}

	private void resize(int dx, int dy) {
		var grid = draft.grid();
		int newWidth = width + dx, newHeight = height + dy;
		// The grid cannot shrink below the pattern. Example: with a 3-wide pattern and width 3,
		// pressing − gives 2 < 3 and is rejected.
		if (newWidth < grid[0].length || newHeight < grid.length) {
			status = "Сначала очистите крайние ячейки";
			return;
		}
		// The size is kept between 1 and 128 cells per side.
		width = Math.clamp(newWidth, 1, 128);
		height = Math.clamp(newHeight, 1, 128);
		// Cell positions change, so targets built earlier are invalidated.
		generation++;
		status = "Ширина −/+ · высота −/+; лимит задаёт мод";
	}

	private void drawGrid(GuiGraphics g, int px, int py, int mx, int my) {
		var grid = draft.grid();
		width = Math.max(width, grid[0].length);
		height = Math.max(height, grid.length);
		// The window shows at most 9×9 cells, and the offsets are clamped so the window stays
		// inside the grid.
		int visibleWidth = Math.min(width, 9), visibleHeight = Math.min(height, 9);
		offsetX = Math.min(offsetX, width - visibleWidth);
		offsetY = Math.min(offsetY, height - visibleHeight);
		int gx = px, gy = py;
		// A mechanical draft gets a fixed 106-pixel box. Otherwise the width is half the preview
		// width, capped at 66, and the height is at least 54. Example: a preview 116 wide gives
		// min(66, 58) = 58.
		int availableWidth = mechanical() ? 106 : Math.min(66, preview.getRect().getWidth() / 2);
		int availableHeight = mechanical() ? 106 : Math.max(54, preview.getRect().getHeight());
		// JEI's input slots are painted over with the background so only the editable grid shows.
		if (previewValid)
			for (var view : preview.getRecipeSlotsView().getSlotViews()) {
				if (view.getRole() != RecipeIngredientRole.INPUT || !(view instanceof IRecipeSlotDrawable slot))
					continue;
				var r = slot.getRect();
				g.fill(px + r.getX() - 2, py + r.getY() - 2, px + r.getX() + r.getWidth() + 2,
						py + r.getY() + r.getHeight() + 2, 0xFFC6C6C6);
			}
		// Cells fit the box but stay between 1 and 18 pixels. Example: a mechanical 9×9 window
		// gives 106 / 9 = 11; a 3-wide window in 58 pixels gives 19, capped at 18.
		int cellSize = Math.max(1, Math.min(18, Math.min(availableWidth / visibleWidth, availableHeight / visibleHeight)));
		// Input targets mapped earlier are removed because the grid cells replace them; output
		// targets stay.
		targets.removeIf(target -> target.slot != null && !target.slot.output());
		g.fill(gx, gy, gx + availableWidth, gy + availableHeight, 0xFFC6C6C6);
		gx += (availableWidth - visibleWidth * cellSize) / 2;
		gy += (availableHeight - visibleHeight * cellSize) / 2;
		for (int r = 0; r < visibleHeight; r++)
			for (int c = 0; c < visibleWidth; c++) {
				Rect2i area = new Rect2i(gx + c * cellSize, gy + r * cellSize, cellSize, cellSize);
				// Cells beyond the pattern draw as empty, and their target still carries the
				// absolute column and row, including the scroll offset.
				JsonElement value = r + offsetY < grid.length && c + offsetX < grid[0].length
						? grid[r + offsetY][c + offsetX]
						: null;
				drawSlot(g, area, value, false, false);
				targets.add(new Target(area, null, c + offsetX, r + offsetY, false, generation));
			}
	}

	void scroll(double delta) {
		if (busy || !draft.shaped())
			return;
		// A positive wheel delta moves the window back one step, and Shift switches scrolling from
		// rows to columns.
		int step = delta > 0 ? -1 : 1;
		if (Screen.hasShiftDown())
			offsetX = Math.clamp(offsetX + step, 0, Math.max(0, width - 9));
		else
			offsetY = Math.clamp(offsetY + step, 0, Math.max(0, height - 9));
		generation++;
		status = "Начало " + (offsetX + 1) + ":" + (offsetY + 1) + " · Shift+колесо: по горизонтали";
	}

	private void drawSlot(GuiGraphics g, Rect2i area, JsonElement value, boolean result, boolean fluid) {
		g.fill(area.getX(), area.getY(), area.getX() + area.getWidth() - 1, area.getY() + area.getHeight() - 1,
				result ? 0xFFAE9859 : 0xFF8B8B8B);
		if (value == null || value.isJsonNull())
			return;
		// Fluids are shown as a coloured square instead of an icon. A value with no icon is shown
		// as "?".
		var icon = EditorScreen.icon(value);
		if (fluid) {
			g.fill(area.getX() + 2, area.getY() + 2, area.getX() + area.getWidth() - 3,
					area.getY() + area.getHeight() - 3, 0xFF488EB2);
		} else if (!icon.isEmpty()) {
			g.pose().pushPose();
			g.pose().translate(area.getX(), area.getY(), 0);
			// Cells smaller than 17 pixels shrink the icon; for example, an 11-pixel cell gives a
			// scale of 10 / 16 = 0.625.
			float scale = Math.min(1f, (area.getWidth() - 1) / 16f);
			g.pose().scale(scale, scale, 1);
			g.renderItem(icon, 0, 0);
			// Only result slots draw a count, and only when the count under ResultAmounts.leaf is
			// above 1.
			if (result) {
				var leaf = ResultAmounts.leaf(value);
				if (leaf.isJsonObject() && leaf.getAsJsonObject().has("count")) {
					int count = leaf.getAsJsonObject().get("count").getAsInt();
					if (count > 1)
						g.renderItemDecorations(Minecraft.getInstance().font, icon, 0, 0,
								Integer.toString(count));
				}
			}
			g.pose().popPose();
		} else
			g.drawString(Minecraft.getInstance().font, "?", area.getX() + 3, area.getY() + 3, 0xFFFFFFFF, false);
	}

	/**
	 * Pairs each JEI slot view with an editable JSON field. Only output, input and catalyst views
	 * are considered, and a field matches when it is unused, has the same direction and accepts
	 * one of the view's ingredients.
	 */
	private void mapSlots(int px, int py) {
		var editable = SlotDocument.slots(draft.json);
		var used = new HashSet<SlotDocument.Slot>();
		for (var view : preview.getRecipeSlotsView().getSlotViews()) {
			if (!(view instanceof IRecipeSlotDrawable slot))
				continue;
			boolean output = view.getRole() == RecipeIngredientRole.OUTPUT;
			if (!output && view.getRole() != RecipeIngredientRole.INPUT
					&& view.getRole() != RecipeIngredientRole.CATALYST)
				continue;
			var values = view.getAllIngredients().map(ITypedIngredient::getIngredient).toList();
			var matching = editable.stream().filter(
					candidate -> !used.contains(candidate)
							&& candidate.output() == output
							&& matches(candidate.get(draft.json), values))
					.toList();
			if (matching.isEmpty())
				continue;
			// Only map the view when every matching field is the same value under the same parent
			var representative = matching.getFirst().get(draft.json);
			var firstParent = matching.getFirst().path().subList(0, matching.getFirst().path().size() - 1);
			if (matching.stream().anyMatch(item -> !item.get(draft.json).equals(representative)
					|| !item.path().subList(0, item.path().size() - 1).equals(firstParent)))
				continue;
			var model = matching.getFirst();
			// Marking the field as used makes the next view with the same value take the next
			// matching field, so repeated ingredients map in order.
			used.add(model);
			var r = slot.getRect();
			// Slot rectangles are relative to the layout, so the preview position is added.
			targets.add(new Target(new Rect2i(px + r.getX(), py + r.getY(), r.getWidth(), r.getHeight()),
					model, -1, -1, model.fluid(), generation));
		}
	}

	private boolean matches(JsonElement value, List<?> options) {
		try {
			// Known wrapper keys are unwrapped recursively before matching.
			if (value.isJsonObject())
				for (var wrapper : List.of("ingredient", "basePredicate", "output"))
					if (value.getAsJsonObject().has(wrapper))
						return matches(value.getAsJsonObject().get(wrapper), options);
			// Block values are compared by the item of their icon against item stacks.
			if (SlotDocument.isBlock(value)) {
				var block = EditorScreen.icon(value);
				return !block.isEmpty() && options.stream()
						.anyMatch(option -> option instanceof ItemStack stack && stack.is(block.getItem()));
			}
			// A plain string, or an id, item or fluid field, is compared with the registry keys of
			// the options. Example: {"item":"minecraft:stick"} gives "minecraft:stick".
			String id = value.isJsonPrimitive() ? value.getAsString()
					: value.isJsonObject()
							? List.of("id", "item", "fluid").stream()
									.filter(field -> value.getAsJsonObject().has(field)
											&& value.getAsJsonObject().get(field).isJsonPrimitive())
									.findFirst()
									.map(field -> value.getAsJsonObject().get(field).getAsString())
									.orElse(null)
							: null;
			if (id != null) {
				return options.stream()
						.anyMatch(option -> option instanceof ItemStack stack
								&& BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)
								|| option instanceof FluidStack fluid
										&& BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString().equals(id));
			}
			// Other shapes are parsed as a vanilla Ingredient and tested against the item stacks;
			// parse failures and any exception count as no match.
			var parsed = Ingredient.CODEC
					.parse(Minecraft.getInstance().level.registryAccess()
							.createSerializationContext(JsonOps.INSTANCE), value)
					.result();
			return parsed.isPresent()
					&& options.stream()
							.anyMatch(option -> option instanceof ItemStack stack && parsed.get().test(stack));
		} catch (Exception ignored) {
			return false;
		}
	}

	public void drop(Target target, Object ingredient) {
		// Targets from an older layout generation are stale and ignored
		if (busy || JeiEditor.active(screen) != this || target.generation != generation)
			return;
		try {
			quantityAdjusted = false;
			if (ingredient instanceof ItemStack stack && !target.fluid) {
				String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
				// Grid cells only take items and are written with RecipeDraft.item; slots go
				// through applyItem. A fluid needs both a fluid target and a slot.
				if (target.slot == null)
					draft.setCell(target.col, target.row, RecipeDraft.item(id));
				else
					applyItem(target.slot, stack);
			} else if (ingredient instanceof FluidStack fluid && target.fluid && target.slot != null)
				target.slot.set(draft.json, SlotDocument.replaceFluid(target.slot.get(draft.json),
							BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString(), target.slot.output()));
			generation++;
			status = quantityAdjusted
					? "Количество снижено до размера стека нового предмета. Изменить: «Количество результата»."
					: "Черновик изменён. Нажмите «Сохр.»";
		} catch (Exception e) {
			// Failures, such as a non-block item dropped on a block slot, are shown in the status
			// instead of being thrown.
			status = "Не удалось изменить слот: " + e.getMessage();
		}
	}

	private void applyItem(SlotDocument.Slot slot, ItemStack stack) {
		var old = slot.get(draft.json);
		// An empty top-level field that existed initially uses its original value as a template,
		// so the re-added field keeps its original shape.
		if (old.isJsonNull() && slot.path().size() == 1 && initial.has(slot.path().getFirst()))
			old = initial.get(slot.path().getFirst());
		if (old.isJsonNull() && ManaPoolLayout.supports(draft.json) && slot.equals(ManaPoolLayout.CATALYST))
			old = ManaPoolLayout.emptyCatalyst();
		String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		// Block slots accept only block items and store the block's registry ID instead of the
		// item's.
		if (SlotDocument.isBlock(old)) {
			if (!(stack.getItem() instanceof BlockItem block))
				throw new IllegalArgumentException("В этом слоте нужен блок, а не предмет");
			id = BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString();
		}
		// The dropped stack is encoded with registry context and passed to the SlotDocument
		// helpers together with the ID.
		var encoded = ItemStack.CODEC.encodeStart(
				Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
				stack).getOrThrow().getAsJsonObject();
		slot.set(draft.json, old.isJsonNull()
				? SlotDocument.appendItem(draft.json, slot, id, encoded)
				: SlotDocument.replaceItem(old, id, encoded, slot.output()));
		// Output counts above the new item's max stack size are lowered to it; for example, a
		// count of 64 for an item that stacks to 16 becomes 16.
		if (slot.output() && ResultAmounts.editable(draft.json, slot)
				&& ResultAmounts.get(draft.json, slot) > stack.getMaxStackSize()) {
			ResultAmounts.set(draft.json, slot, stack.getMaxStackSize());
			quantityAdjusted = true;
		}
	}

	public boolean click(double x, double y, int button) {
		// Clicks outside the screen area unfocus the ID field and are left to JEI. Clicks inside
		// are always consumed.
		if (body == null || !body.contains((int) x, (int) y)) {
			if (idField != null)
				idField.setFocused(false);
			return false;
		}
		if (busy)
			return true;
		if (idField != null) {
			// The ID field takes focus only for a copy and only when the click is on it.
			idField.setFocused(copy && idField.isMouseOver(x, y));
			if (idField.mouseClicked(x, y, button))
				return true;
		}
		// Left clicks check the buttons before the slots. A failing button action shows its
		// message in the status.
		if (button == 0)
			for (var control : controls)
				if (control.area.contains((int) x, (int) y)) {
					try {
						control.run.run();
					} catch (Exception e) {
						status = "Проверьте параметры: " + e.getMessage();
					}
					return true;
				}
		for (var target : targets)
			if (target.area.contains((int) x, (int) y)) {
				// Empty slots only show a drop hint; clicking cannot fill them.
				if (target.slot != null && target.slot.get(draft.json).isJsonNull()) {
					status = "Перетащите сюда предмет или жидкость";
					return true;
				}
				// A right click clears a grid cell to null or removes the slot's field from the
				// draft.
				if (button == 1) {
					if (target.slot == null)
						draft.setCell(target.col, target.row, null);
					else
						target.slot.remove(draft.json);
					generation++;
					status = "Слот очищен. Перетащите новый ингредиент";
				} else if (button == 0) {
					var value = target.slot == null ? cell(target.col, target.row) : target.slot.get(draft.json);
					// Outputs open the amount editor for that slot, object or array values open
					// the tree editor, and everything else opens the value editor. When the value
					// editor returns JSON null, the grid cell is cleared.
					if (target.slot != null && target.slot.output())
						Minecraft.getInstance().setScreen(new ResultAmountsScreen(screen, draft.json, target.slot));
					else if (target.slot != null && value != null && (value.isJsonObject() || value.isJsonArray()))
						Minecraft.getInstance().setScreen(
								new TreeScreen(screen, target.slot.label(), value));
					else
						Minecraft.getInstance().setScreen(new ValueScreen(screen,
								target.slot == null ? "Ячейка" : target.slot.label(),
								value == null ? JsonNull.INSTANCE : value,
								edited -> {
									if (target.slot == null)
										draft.setCell(target.col, target.row, edited.isJsonNull() ? null : edited);
									else
										target.slot.set(draft.json, edited);
									generation++;
								}));
				}
				// Other mouse buttons on a target are consumed without an action.
				return true;
			}
		return true;
	}

	/**
	 * Returns null for cells outside the pattern, such as cells in a widened grid.
	 */
	private JsonElement cell(int column, int row) {
		var grid = draft.grid();
		return row < grid.length && column < grid[0].length ? grid[row][column] : null;
	}

	public void save() {
		submit("save");
	}

	void confirmDelete() {
		if (busy)
			return;
		// An unsaved copy has no server recipe to delete.
		if (copy) {
			status = "Эта копия ещё не сохранена. Закройте её через «Выход».";
			return;
		}
		// The callback puts the JEI screen back before submitting, whatever the answer.
		Minecraft.getInstance().setScreen(new ConfirmScreen(result -> {
			Minecraft.getInstance().setScreen(screen);
			if (result)
				submit("disable");
		}, Component.literal("Удалить рецепт с сервера?"), Component.literal(
				draft.id + ". Восстановление доступно через F8 → Изменённые.")));
	}

	private void submit(String action) {
		if (busy)
			return;
		try {
			// An invalid ID stops the request and shows the validation message instead.
			RecipeStore.validateId(draft.id);
		} catch (Exception e) {
			status = e.getMessage();
			return;
		}
		// The request carries the ID, the revision, whether this is a new copy, and the current
		// draft JSON.
		var request = StudioClient.action(action);
		request.addProperty("id", draft.id);
		request.addProperty("revision", draft.revision);
		request.addProperty("create", copy);
		request.add("json", draft.json);
		busy = true;
		StudioClient.request(request, response -> {
			// A "saved" reply ends the session through JeiEditor.saved with a message for each
			// action. Any other reply shows the server's message and leaves the draft open.
			busy = false;
			if (response.get("kind").getAsString().equals("saved")) {
				JeiEditor.saved(this, action.equals("disable")
						? "Рецепт удалён из крафтов сервера"
						: "Сохранено на сервере");
			} else
				status = response.get("message").getAsString();
		});
	}
}
