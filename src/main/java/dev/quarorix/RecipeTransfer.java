/*
 * Converts a recipe store state to and from a JavaScript file made of a fixed assignment prefix,
 * one JSON object and a trailing semicolon, and moves such files through the imports and exports
 * folders. export gets a checked path from file, builds the text with encode and writes it only as
 * a new file. read resolves a path the same way, caps the read at LIMIT bytes and hands the text
 * to decode, which returns the parsed state with a SHA-256 digest of the raw bytes. merge folds an
 * imported state into an existing one.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RecipeTransfer {
  /**
   * LIMIT counts UTF-8 bytes, not chars: 16 * 1024 * 1024 = 16,777,216 bytes, shared by encode,
   * decode and read.
   */
  public static final int LIMIT = 16 * 1024 * 1024;
  private static final String PREFIX = "const quaroRixExport = ";

  /**
   * digest is the lowercase hex SHA-256 of the exact bytes decode received, before whitespace is
   * stripped, so two files differing only in surrounding blank lines get different digests.
   */
  public record Bundle(RecipeStore.State state, String digest) {}

  private RecipeTransfer() {}

  public static String encode(RecipeStore.State state) {
    var root = new JsonObject();
    root.addProperty("format", "recipe-studio/1");
    root.addProperty("minecraft", "1.21.1");

    var recipes = new JsonObject();
    state.recipes().forEach(
        (id, recipe) -> {
          // Ids are checked on the way out too, so a bad id held in memory fails the export
          // instead of producing a file that decode would reject.
          RecipeStore.validateId(id);
          recipes.add(id, recipe);
        });
    root.add("recipes", recipes);

    var disabled = new JsonArray();
    state.disabled()
        .forEach(
            id -> {
              RecipeStore.validateId(id);
              disabled.add(id);
            });
    root.add("disabled", disabled);

    var js = PREFIX + RecipeStore.GSON.toJson(root) + ";\n";
    // Measured in bytes because non-ASCII text such as the Cyrillic messages takes more than one
    // UTF-8 byte per char.
    if (js.getBytes(StandardCharsets.UTF_8).length > LIMIT) {
      throw new IllegalArgumentException("Экспорт превышает 16 МиБ.");
    }
    return js;
  }

  public static Bundle decode(String js) {
    var bytes = js.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > LIMIT) {
      throw new IllegalArgumentException("Файл превышает 16 МиБ.");
    }
    // Stripping first lets the trailing newline that encode writes pass the endsWith check.
    var source = js.strip();
    if (!source.startsWith(PREFIX) || !source.endsWith(";")) {
      throw new IllegalArgumentException(
          "Нужен .js, экспортированный Recipe Studio. Произвольные скрипты не поддерживаются.");
    }
    // Drops the prefix and the final semicolon, leaving only the JSON object text, parsed under
    // the same byte limit.
    var root =
        JsonSafety.parse(source.substring(PREFIX.length(), source.length() - 1), LIMIT)
            .getAsJsonObject();
    if (!"recipe-studio/1".equals(root.get("format").getAsString())) {
      throw new IllegalArgumentException("Неизвестный формат экспорта.");
    }
    if (!"1.21.1".equals(root.get("minecraft").getAsString())) {
      throw new IllegalArgumentException("Экспорт предназначен для другой версии Minecraft.");
    }

    // TreeMap and TreeSet keep ids sorted whatever their order in the file.
    Map<String, JsonObject> recipes = new TreeMap<>();
    root.getAsJsonObject("recipes")
        .entrySet()
        .forEach(
            entry -> {
              RecipeStore.validateId(entry.getKey());
              var recipe = entry.getValue().getAsJsonObject();
              // Each recipe must also fit the per-recipe size limit.
              JsonSafety.parse(recipe.toString(), 24000);
              recipes.put(entry.getKey(), recipe);
            });
    Set<String> disabled = new TreeSet<>();
    for (var element : root.getAsJsonArray("disabled")) {
      var id = element.getAsString();
      RecipeStore.validateId(id);
      disabled.add(id);
    }
    try {
      var digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
      // Revision 0 ties the imported state to no store revision; merge assigns the real one.
      return new Bundle(new RecipeStore.State(0, recipes, disabled), digest);
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Imported recipes replace same-id ones, and every imported recipe id leaves the disabled set
   * before imported disabled ids are added: destination disabled {a, b}, imported recipes {a},
   * imported disabled {c} gives {b, c}. addExact throws instead of wrapping if the revision
   * overflows.
   */
  public static RecipeStore.State merge(RecipeStore.State destination, RecipeStore.State imported) {
    var recipes = new TreeMap<>(destination.recipes());
    recipes.putAll(imported.recipes());
    var disabled = new TreeSet<>(destination.disabled());
    disabled.removeAll(imported.recipes().keySet());
    disabled.addAll(imported.disabled());
    return new RecipeStore.State(Math.addExact(destination.revision(), 1), recipes, disabled);
  }

  /**
   * Folder must be imports or exports; the name is 1 to 80 allowed chars with an optional .js,
   * which is added when absent, so "pack" becomes "pack.js".
   */
  public static Path file(Path root, String folder, String name) throws IOException {
    if (!Set.of("imports", "exports").contains(folder)) {
      throw new IllegalArgumentException("Неизвестная папка.");
    }
    if (!name.matches("[a-zA-Z0-9_-]{1,80}(\\.js)?")) {
      throw new IllegalArgumentException(
          "Имя файла: латинские буквы, цифры, _ и - (до 80 символов), расширение .js.");
    }
    if (!name.endsWith(".js")) {
      name += ".js";
    }
    Files.createDirectories(root);
    // Resolving the root first means the later startsWith compares fully resolved paths.
    var actualRoot = root.toRealPath();
    var dir = actualRoot.resolve(folder);
    // Checked before createDirectories so an existing link is rejected rather than followed.
    if (Files.isSymbolicLink(dir)) {
      throw new IOException("Папка переноса не может быть ссылкой.");
    }
    Files.createDirectories(dir);
    // Catches a folder whose real location lies outside the resolved root.
    if (!dir.toRealPath().startsWith(actualRoot)) {
      throw new IOException("Папка вне Recipe Studio.");
    }
    var file = dir.resolve(name);
    // Rejects a link at the final name; read checks again with NOFOLLOW_LINKS when opening.
    if (Files.isSymbolicLink(file)) {
      throw new IOException("Файл переноса не может быть ссылкой.");
    }
    return file;
  }

  public static Path export(Path root, String name, RecipeStore.State state) throws IOException {
    var file = file(root, "exports", name);
    var js = encode(state);
    try {
      // CREATE_NEW makes the write fail when the file exists, so an export never overwrites an
      // earlier one.
      Files.writeString(
          file, js, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    } catch (FileAlreadyExistsException exists) {
      throw new IOException("Такой экспорт уже существует. Укажите другое имя.");
    }
    return file;
  }

  public static Bundle read(Path root, String name) throws IOException {
    var file = file(root, "imports", name);
    // With NOFOLLOW_LINKS a link in place of the file counts as missing, and the message names the
    // expected folder.
    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException(
          "Положите файл в config/quarorix/imports/: " + file.getFileName());
    }
    try (var input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
      // Read one byte past the limit to detect oversized files.
      var bytes = input.readNBytes(LIMIT + 1);
      if (bytes.length > LIMIT) {
        throw new IOException("Файл превышает 16 МиБ.");
      }
      return decode(new String(bytes, StandardCharsets.UTF_8));
    }
  }
}
