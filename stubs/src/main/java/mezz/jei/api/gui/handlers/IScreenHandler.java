// Stand-in for JEI's mezz.jei.api.gui.handlers.IScreenHandler: the GUI area of a screen.
package mezz.jei.api.gui.handlers;

@FunctionalInterface
public interface IScreenHandler<T> {
    IGuiProperties apply(T screen);
}
