/*
 * Exposes the tag map of a TagManager as groups, with getGroups passing on whatever getTags
 * returns.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class GroupsProvider {
    final TagManager tagManager;

    public GroupsProvider(TagManager tagManager) {
        this.tagManager = tagManager;
    }

    public Map<String, Set<String>> getGroups() {
        return tagManager.getTags();
    }
}
