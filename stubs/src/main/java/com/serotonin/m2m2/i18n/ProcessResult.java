/* Stand-in for the host platform (stubs/: no registry serves it). The outcome of a form: messages, or data. */
package com.serotonin.m2m2.i18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessResult {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Object> data = new HashMap<>();

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean getHasMessages() {
        return !messages.isEmpty();
    }

    public Map<String, Object> getData() {
        return data;
    }
}
