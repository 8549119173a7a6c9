package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.translation.Lang;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Centralised helpers for building view-side {@link ItemStack}s: navigation buttons,
 * filler panes, PDC action markers, diff overlays for snapshot comparison,
 * player heads and stat icons.
 *
 * <p>All display names and lore go through the shared {@link Messenger}.
 */
public final class ItemFactory {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final NamespacedKey actionKey;
    private final Messenger messenger;

    public ItemFactory(Plugin plugin, Messenger messenger) {
        // The key is namespaced to this plugin, so marks set by other plugins under the same name
        // do not match.
        this.actionKey = new NamespacedKey(plugin, "view_action");
        this.messenger = messenger;
    }

    /** Marks {@code item} as a clickable button that maps to {@code action} and returns it for chaining. */
    public ItemStack markAction(ItemStack item, ViewAction action) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta are returned unmarked.
        if (meta == null) return item;
        // The enum constant name is stored, not the ordinal. Renaming a constant makes existing
        // marks read back as null.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.name());
        item.setItemMeta(meta);
        return item;
    }

    /** Reads the action mark off {@code item}, or {@code null} if there isn't one. */
    public @Nullable ViewAction readAction(@Nullable ItemStack item) {
        // Checking hasItemMeta first avoids creating meta just to find no mark.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        String token = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        // A missing or unknown token yields null.
        return ViewAction.fromToken(token);
    }

    /** Creates a blank gray filler pane. */
    public ItemStack filler() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // A single-space name hides the item's default name in the tooltip.
        messenger.applyDisplayName(meta, Component.text(" "));
        item.setItemMeta(meta);
        return item;
    }

    /** Creates a placeholder pane for empty content cells. */
    public ItemStack emptySlotFiller() {
        ItemStack item = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // Italic is turned off because the client renders custom names and lore italic by default.
        messenger.applyDisplayName(meta, Component.text(Lang.get("view.item.empty-display"), NamedTextColor.DARK_GRAY)
            .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }

    /** Creates a blank red filler pane. */
    public ItemStack disabledFiller() {
        ItemStack item = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        messenger.applyDisplayName(meta, Component.text(" "));
        item.setItemMeta(meta);
        return item;
    }

    /** Builds a navigation button styled for the control bar; the lore may be empty. */
    public ItemStack navButton(Material material, ViewAction action, String titleMini, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        messenger.applyDisplayName(meta, MINI.deserialize(titleMini).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        // Lore is only applied when lines are given, so the item keeps no empty lore entry.
        if (loreLines.length > 0) {
            List<Component> lore = new ArrayList<>(loreLines.length);
            for (String line : loreLines) lore.add(MINI.deserialize(line).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            messenger.applyLore(meta, lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        // The meta must be written back before markAction. That method re-reads meta from the item
        // and would otherwise overwrite the name, lore and flags.
        item.setItemMeta(meta);
        return markAction(item, action);
    }

    /**
     * Builds a player head for an {@link OfflinePlayer} with display name + lore,
     * optionally marked with the supplied action. The owner is set in both online and
     * offline mode, so a click on the head can tell whose it is.
     */
    public ItemStack playerHead(OfflinePlayer player, String titleMini, List<String> loreMini, @Nullable ViewAction action) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        messenger.applyDisplayName(meta, MINI.deserialize(titleMini).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        if (!loreMini.isEmpty()) {
            List<Component> lore = new ArrayList<>(loreMini.size());
            for (String line : loreMini) lore.add(MINI.deserialize(line).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            messenger.applyLore(meta, lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        if (action != null) markAction(item, action);
        return item;
    }

    /** Creates an arbitrary stat-icon {@link ItemStack}. */
    public ItemStack statIcon(Material material, String titleMini, List<String> loreMini) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        messenger.applyDisplayName(meta, MINI.deserialize(titleMini).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        if (!loreMini.isEmpty()) {
            List<Component> lore = new ArrayList<>(loreMini.size());
            for (String line : loreMini) lore.add(MINI.deserialize(line).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
            messenger.applyLore(meta, lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns a copy of {@code rawSnapshot} (or a gray pane for empty slots) with a
     * {@code ⚠ modifiedSuffixPlain} line appended to its lore and an enchantment glint.
     * Used to visually flag changed slots.
     */
    public ItemStack markDiff(ItemStack rawSnapshot, String modifiedSuffixPlain) {
        // Null or air becomes a gray pane so the marker has a stack with meta to carry it. Any
        // other item is cloned, leaving the caller's stack unchanged.
        ItemStack copy = rawSnapshot == null || rawSnapshot.getType().isAir()
            ? new ItemStack(Material.GRAY_STAINED_GLASS_PANE)
            : rawSnapshot.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) return copy;
        List<Component> existing = new ArrayList<>();
        // Existing lore is read as section-coded strings and turned back into components so it
        // survives re-applying the lore.
        List<String> legacyLore = meta.getLore();
        if (legacyLore != null) for (String s : legacyLore) existing.add(LEGACY.deserialize(s));
        // An empty line separates the original lore from the warning.
        existing.add(Component.empty());
        existing.add(MINI.deserialize("<color:#00fb9a>⚠ " + modifiedSuffixPlain + "</color>").decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        messenger.applyLore(meta, existing);
        // The override shows the glint even on items without enchantments.
        meta.setEnchantmentGlintOverride(true);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Builds a coloured label {@link Component} that defaults to non-italic text. */
    public static Component labelComponent(String plain, NamedTextColor color) {
        return Component.text(plain, color).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false);
    }
}
