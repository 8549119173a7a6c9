// Stand-in for PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;

import standin.StandInPlaceholders;

/** A set of placeholders %identifier_params%, registered with PlaceholderAPI. */
public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** @return true to stay registered when PlaceholderAPI reloads */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** @return false if the expansion cannot register or its identifier is taken */
    public boolean register() {
        return canRegister() && StandInPlaceholders.register(this);
    }
}
