package br.com.meldaria.modelcore.util;

/** Stand-in for the host's DynaformToolBarManager: which toolbar buttons a screen shows (all of them by default). */
public class DynaformToolBarManager {

    private boolean usePersonalizedFilter = true;
    private boolean useDBNavAddButton = true;
    private boolean useDBNavRemoveButton = true;
    private boolean useDBNavCopyButton = true;
    private boolean useDBNavNavigationButtons = true;
    private boolean useDBNavAttachmentButton = true;
    private boolean useDBNavRefreshButton = true;

    public void setUsePersonalizedFilter(boolean usePersonalizedFilter) {
        this.usePersonalizedFilter = usePersonalizedFilter;
    }

    public void setUseDBNavAddButton(boolean useDBNavAddButton) {
        this.useDBNavAddButton = useDBNavAddButton;
    }

    public void setUseDBNavRemoveButton(boolean useDBNavRemoveButton) {
        this.useDBNavRemoveButton = useDBNavRemoveButton;
    }

    public void setUseDBNavCopyButton(boolean useDBNavCopyButton) {
        this.useDBNavCopyButton = useDBNavCopyButton;
    }

    public void setUseDBNavNavigationButtons(boolean useDBNavNavigationButtons) {
        this.useDBNavNavigationButtons = useDBNavNavigationButtons;
    }

    public void setUseDBNavAttachmentButton(boolean useDBNavAttachmentButton) {
        this.useDBNavAttachmentButton = useDBNavAttachmentButton;
    }

    public void setUseDBNavRefreshButton(boolean useDBNavRefreshButton) {
        this.useDBNavRefreshButton = useDBNavRefreshButton;
    }

    @Override
    public String toString() {
        return "usePersonalizedFilter=" + usePersonalizedFilter
                + " useDBNavAddButton=" + useDBNavAddButton
                + " useDBNavRemoveButton=" + useDBNavRemoveButton
                + " useDBNavCopyButton=" + useDBNavCopyButton
                + " useDBNavNavigationButtons=" + useDBNavNavigationButtons
                + " useDBNavAttachmentButton=" + useDBNavAttachmentButton
                + " useDBNavRefreshButton=" + useDBNavRefreshButton;
    }
}
