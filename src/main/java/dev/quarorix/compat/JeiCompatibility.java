/*
 * Decides once per session whether the JEI integration may run. inspect first checks RecipesGui's
 * layout field, that show, showTypes and showRecipes have bodies, and that render makes the three
 * drawing calls the editor hooks. It then scans every method of the six integration classes and
 * confirms that each JEI method, field, type and method reference they use resolves, searching
 * superclasses and interfaces. Any failure yields an unsupported Result whose reason is the first
 * failed check. result() caches and logs that outcome for the plugin and the other callers.
 */
package dev.quarorix.compat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.service.MixinService;

/**
 * Verifies the JEI classes, members and screen hooks used by Recipe Studio by reading their
 * bytecode instead of loading them.
 */
public final class JeiCompatibility {
    /**
     * supported gates the integration, and reason is the text that gets logged.
     */
    public record Result(boolean supported, String reason) {}
    /**
     * Takes a slash-separated internal name. A null return is turned into ClassNotFoundException
     * by inspect.
     */
    @FunctionalInterface public interface Classes { ClassNode read(String name) throws Exception; }

    /**
     * Null until the first call to result(), which is synchronized so the check runs only once.
     */
    private static Result cached;
    private static final String GUI = "mezz/jei/gui/recipes/RecipesGui";
    private static final String LAYOUTS = "mezz/jei/gui/recipes/RecipeGuiLayouts";
    private static final String GRAPHICS = "Lnet/minecraft/client/gui/GuiGraphics;";

    private JeiCompatibility() {}

    public static synchronized Result result() {
        if (cached == null) {
            // The quarorix.disableJeiIntegration system property turns the integration off.
            cached = Boolean.getBoolean("quarorix.disableJeiIntegration")
                    ? new Result(false, "Integration disabled for compatibility smoke test")
                    : inspect(name -> MixinService.getService().getBytecodeProvider()
                    .getClassNode(name.replace('/', '.')));
            LoggerFactory.getLogger("QuaroRix/JEI").info("JEI_COMPATIBILITY supported={} reason={}",
                    cached.supported, cached.reason);
        }
        return cached;
    }

    /** Fully resolves the classes used by this module against a specific classpath. */
    public static Result inspect(Classes source) {
        // A cache local to one inspection, so each owner class is read once however many
        // references point at it.
        Map<String, ClassNode> classes = new HashMap<>();
        Classes read = name -> {
            ClassNode value = classes.get(name);
            if (value == null) {
                value = source.read(name);
                if (value == null) throw new ClassNotFoundException(name);
                classes.put(name, value);
            }
            return value;
        };
        try {
            ClassNode gui = read.read(GUI), layouts = read.read(LAYOUTS);
            require(gui.fields.stream().anyMatch(f -> f.name.equals("layouts")
                    && f.desc.equals("Lmezz/jei/gui/recipes/RecipeGuiLayouts;")), "RecipesGui.layouts changed");
            require(layouts.fields.stream().anyMatch(f -> f.name.equals("recipeLayoutsWithButtons")
                    && f.desc.equals("Ljava/util/List;")), "RecipeGuiLayouts.recipeLayoutsWithButtons changed");
            for (String name : List.of("show", "showTypes", "showRecipes"))
                require(gui.methods.stream().anyMatch(m -> m.name.equals(name) && m.instructions.size() > 0),
                        "RecipesGui." + name + " changed");
            MethodNode render = gui.methods.stream().filter(m -> m.name.equals("render")
                    && m.desc.equals("(" + GRAPHICS + "IIF)V")).findFirst()
                    .orElseThrow(() -> new IllegalStateException("RecipesGui.render changed"));
            // The descriptor works out to
            // (Lnet/minecraft/client/gui/GuiGraphics;II)Ljava/util/Optional;, meaning
            // draw(GuiGraphics, int, int) returning Optional.
            require(invokes(render, LAYOUTS, "draw", "(" + GRAPHICS + "II)Ljava/util/Optional;"),
                    "Recipe layout drawing changed");
            require(invokes(render, LAYOUTS, "drawTooltips", "(" + GRAPHICS + "II)V"),
                    "Recipe tooltip drawing changed");
            require(invokes(render, "mezz/jei/gui/recipes/RecipeOptionButtons", "drawTooltips",
                    "(" + GRAPHICS + "II)V"), "Recipe option tooltip drawing changed");
            for (String name : List.of("StudioJeiPlugin", "JeiEditor", "JeiEditSession",
                    "JeiRecipeBridge", "StudioGhostHandler", "SpectrumCategory")) {
                ClassNode addon = read.read("dev/quarorix/client/jei/" + name);
                for (MethodNode method : addon.methods) {
                    for (AbstractInsnNode instruction : method.instructions) {
                        // Each reference gets its own fresh visited set, so one lookup's walk
                        // cannot cut short another's.
                        if (instruction instanceof MethodInsnNode call && call.owner.startsWith("mezz/jei/"))
                            require(member(read, call.owner, call.name, call.desc, false, new HashSet<>()),
                                    "Missing JEI method " + call.owner + "." + call.name + call.desc);
                        if (instruction instanceof FieldInsnNode field && field.owner.startsWith("mezz/jei/"))
                            require(member(read, field.owner, field.name, field.desc, true, new HashSet<>()),
                                    "Missing JEI field " + field.owner + "." + field.name);
                        // For a new, checkcast or instanceof on a JEI type, it is enough that the
                        // class can be read.
                        if (instruction instanceof TypeInsnNode type && type.desc.startsWith("mezz/jei/"))
                            read.read(type.desc);
                        // Lambdas and method references carry their target as a Handle among the
                        // bootstrap arguments, and a JEI target must resolve like a direct call.
                        if (instruction instanceof InvokeDynamicInsnNode dynamic)
                            for (Object arg : dynamic.bsmArgs) if (arg instanceof Handle handle
                                    && handle.getOwner().startsWith("mezz/jei/"))
                                require(member(read, handle.getOwner(), handle.getName(), handle.getDesc(), false,
                                        new HashSet<>()), "Missing JEI method reference " + handle.getOwner() + "." + handle.getName());
                    }
                }
            }
            return new Result(true, "Required JEI API and screen hooks are available");
        } catch (Exception | LinkageError e) {
            // For example "ClassNotFoundException: mezz/jei/gui/recipes/RecipesGui", or
            // "IllegalStateException: RecipesGui.layouts changed".
            return new Result(false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Matches only a direct call with exactly this owner, name and descriptor; the same method
     * called through another owner does not count.
     */
    private static boolean invokes(MethodNode method, String owner, String name, String descriptor) {
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode m && m.owner.equals(owner)
                    && m.name.equals(name) && m.desc.equals(descriptor)) return true;
        }
        return false;
    }

    /**
     * A depth-first search through the superclass first, then the interfaces. The visited set
     * makes an owner seen twice, as in an interface diamond, return false instead of being
     * searched again. An ancestor that cannot be read throws, which fails the whole inspection.
     */
    private static boolean member(Classes read, String owner, String name, String desc, boolean field,
                                  Set<String> seen) throws Exception {
        if (!seen.add(owner)) return false;
        ClassNode node = read.read(owner);
        if (field ? node.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.equals(desc))
                : node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(desc))) return true;
        if (node.superName != null && member(read, node.superName, name, desc, field, seen)) return true;
        for (String parent : node.interfaces) if (member(read, parent, name, desc, field, seen)) return true;
        return false;
    }

    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException(reason);
    }
}
