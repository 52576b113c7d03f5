/*
 * Immutable description of one feature: key, display name, category, parent keys, group flag and
 * alias keys. The constructor fills in defaults, taking the display name from the key path, the
 * category as CUSTOM and missing lists as empty. It also copies every list argument, so a
 * descriptor never changes after construction. parents() combines the optional primary parent with
 * the additional parents each time it is called.
 */
package com.quavolin.api.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ShineFeatureDescriptor {
    private final ShineFeatureKey key;
    private final String displayName;
    private final ShineFeatureCategory category;
    private final ShineFeatureKey parent;
    private final List<ShineFeatureKey> additionalParents;
    private final boolean group;
    private final List<ShineFeatureKey> aliases;

    public ShineFeatureDescriptor(ShineFeatureKey key,
                                  String displayName,
                                  ShineFeatureCategory category,
                                  ShineFeatureKey parent,
                                  boolean group,
                                  List<ShineFeatureKey> aliases) {
        // Convenience form with no additional parents.
        this(key, displayName, category, parent, List.of(), group, aliases);
    }

    public ShineFeatureDescriptor(ShineFeatureKey key,
                                  String displayName,
                                  ShineFeatureCategory category,
                                  ShineFeatureKey parent,
                                  List<ShineFeatureKey> additionalParents,
                                  boolean group,
                                  List<ShineFeatureKey> aliases) {
        // The key is mandatory because the display name fallback reads key.path(); a null key
        // throws NullPointerException with the message "key".
        this.key = Objects.requireNonNull(key, "key");
        // For example, key "shine:example_feature" with a null or blank name gets the display name
        // "example_feature"; any other name is trimmed.
        this.displayName = displayName == null || displayName.isBlank() ? key.path() : displayName.trim();
        this.category = category == null ? ShineFeatureCategory.CUSTOM : category;
        // Null means no primary parent and is kept as null; parent() wraps it in an Optional.
        this.parent = parent;
        // List.copyOf detaches the list from the caller and throws NullPointerException on null
        // elements.
        this.additionalParents = additionalParents == null ? List.of() : List.copyOf(additionalParents);
        this.group = group;
        this.aliases = aliases == null ? List.of() : List.copyOf(aliases);
    }

    public ShineFeatureKey key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public ShineFeatureCategory category() {
        return category;
    }

    /** Primary parent, if any. */
    public Optional<ShineFeatureKey> parent() {
        return Optional.ofNullable(parent);
    }

    /** All parents: the primary parent first, followed by the additional parents. */
    public List<ShineFeatureKey> parents() {
        // With no primary parent, the already-unmodifiable additional list is returned as is,
        // possibly empty.
        if (parent == null) {
            return additionalParents;
        }
        if (additionalParents.isEmpty()) {
            return List.of(parent);
        }
        // For example, parent A with additional [B, C] gives [A, B, C]. Duplicates are not
        // removed, so a parent also listed as additional appears twice.
        ArrayList<ShineFeatureKey> parents = new ArrayList<>(1 + additionalParents.size());
        parents.add(parent);
        parents.addAll(additionalParents);
        return List.copyOf(parents);
    }

    public boolean group() {
        return group;
    }

    public List<ShineFeatureKey> aliases() {
        return aliases;
    }
}
