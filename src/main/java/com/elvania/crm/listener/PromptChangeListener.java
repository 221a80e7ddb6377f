/*
 * Callback that carries a prompt's type and title strings.
 */
package com.elvania.crm.listener;

public interface PromptChangeListener {
    void onPrompt(String type, String title);
}
