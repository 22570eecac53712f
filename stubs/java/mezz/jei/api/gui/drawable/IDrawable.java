// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable (not JEI itself): a picture JEI draws, such as a category icon.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
