package com.oppo.engineermode.camera.autoaging;

/**
 * Lets PromptDialog read the starting text and deliver the confirmed text without knowing what it
 * edits.
 */
public interface PromptCallback {
    /**
     * Set AgingItem
     *
     * @param item: the AgingItem
     */
    void setItem(AgingItem item);

    /**
     * Get the text of the item
     *
     * @return return the text of the item
     */
    String getText();

    /**
     * The call back if press OK
     */
    void onPrompt(String text);
}
