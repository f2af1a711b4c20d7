// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiProperties: a screen's GUI rectangle.
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
    int guiLeft();

    int guiTop();

    int guiXSize();

    int guiYSize();
}
