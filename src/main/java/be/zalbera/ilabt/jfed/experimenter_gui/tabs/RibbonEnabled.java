package be.zalbera.ilabt.jfed.experimenter_gui.tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import java.util.List;

/** A tab that shows its own ribbon tabs in the main ribbon bar while it is selected. */
public interface RibbonEnabled {
    List<? extends RibbonTab> getRibbonTabs();

    /** The ribbon tab to select when this tab becomes selected. */
    RibbonTab getInitialTabToActivate();
}
