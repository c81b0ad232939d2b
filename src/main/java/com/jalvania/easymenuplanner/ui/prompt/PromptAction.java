package com.jalvania.easymenuplanner.ui.prompt;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Runs the given step once its prompt has been dismissed or finished, so that help tutorials can
 * chain their prompts.
 */
public class PromptAction implements MaterialTapTargetPrompt.PromptStateChangeListener {

    private final Runnable action;

    public PromptAction(Runnable action) {
        this.action = action;
    }

    @Override
    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
        if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
            action.run();
        }
    }
}
