/*
 * Captures a player's live state into a serializable record and writes it back onto a player.
 * capture reads each section enabled in SyncSettings from the Player, turning items into Base64
 * strings via ItemStackSerializer and turning attributes and statistics into maps keyed by
 * namespaced-key strings. fromMap rebuilds an instance from a persisted map through the inherited
 * populateFromMap. apply restores the same sections in a fixed order, where attributes come before
 * health and the teleport comes last. Helper methods validate, clamp or diff stored values, and
 * most sections log a failure and continue rather than aborting the whole restore.
 */
package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.config.SyncSettings;
import de.velnovex.datasynchronization.util.ItemStackSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Implementation of {@link de.velnovex.datasynchronization.api.data.PlayerData}
 * that captures a player's live state and applies it back.
 *
 * <p>Besides the inventory, experience, health and similar sections it handles:
 * <ul>
 *   <li>attributes — the base value of every {@link Attribute} the player has.</li>
 *   <li>statistics — every non-zero {@link Statistic} entry (including
 *       per-Material and per-EntityType breakdowns).</li>
 *   <li>persistent data — Base64 of the player's
 *       {@link org.bukkit.persistence.PersistentDataContainer} via
 *       {@code serializeToBytes()}.</li>
 * </ul>
 *
 * @see de.velnovex.datasynchronization.api.data.PlayerData
 */
public final class PlayerData extends de.velnovex.datasynchronization.api.data.PlayerData {

    /**
     * Shared by apply and its helpers to report sections or entries that were skipped, clamped or
     * failed, without interrupting the restore.
     */
    private static final Logger LOGGER = Logger.getLogger("DataSync");
    /**
     * Covers the hotbar (slots 0–8) plus main storage (9–35). Bukkit's player getContents also
     * returns the armour and off-hand slots after these, and those are saved through their own
     * sections instead.
     */
    private static final int MAIN_INVENTORY_SIZE = 36;
    /**
     * Maximum decoded size for the persistent-data blob.
     */
    private static final int MAX_PDC_DECODED_BYTES = 4 * 1024 * 1024;
    /**
     * Private, so instances come only from fromMap or capture.
     */
    private PlayerData() { super(); }

    /**
     * Reconstruct a {@link PlayerData} from a persisted map via {@link #populateFromMap(Map)}.
     */
    public static PlayerData fromMap(Map<String, Object> map) {
        // The instance starts empty, and the inherited populateFromMap then fills its fields from
        // the persisted map.
        PlayerData data = new PlayerData();
        data.populateFromMap(map);
        return data;
    }

    // ── capture ──────────────────────────────────────────────────────────────

    /**
     * Captures the player's current state into a {@code PlayerData} instance.
     * Each section is skipped when its toggle in {@link SyncSettings} is off.
     */
    public static PlayerData capture(Player player, SyncSettings s) throws IOException {
        PlayerData data = new PlayerData();
        PlayerInventory inv = player.getInventory();

        if (s.isInventory()) {
            ItemStack[] contents = inv.getContents();
            // Bukkit returns 41 player slots here, and this cuts them to the first 36 so armour
            // and off-hand are not stored twice.
            if (contents.length > MAIN_INVENTORY_SIZE) {
                contents = java.util.Arrays.copyOf(contents, MAIN_INVENTORY_SIZE);
            }
            data.setInventory(ItemStackSerializer.arrayToBase64(contents));
        }
        if (s.isArmor()) {
            data.setArmor(ItemStackSerializer.arrayToBase64(inv.getArmorContents()));
        }
        if (s.isOffHand()) {
            data.setOffHand(ItemStackSerializer.toBase64(inv.getItemInOffHand()));
        }
        if (s.isEnderChest()) {
            data.setEnderChest(ItemStackSerializer.arrayToBase64(
                    player.getEnderChest().getContents()));
        }
        if (s.isGamemode()) {
            // Stored as the enum constant name, and apply parses it back with GameMode.valueOf.
            data.setGameMode(player.getGameMode().name());
        }
        if (s.isExperience()) {
            // Level, bar progress and total experience are stored as three independent values and
            // restored in the same order by apply.
            data.setLevel(player.getLevel());
            data.setExp(player.getExp());
            data.setTotalExperience(player.getTotalExperience());
        }
        if (s.isHealth()) {
            data.setHealth(player.getHealth());
            data.setHealthScale(player.getHealthScale());
        }
        if (s.isFood()) {
            data.setFoodLevel(player.getFoodLevel());
            data.setSaturation(player.getSaturation());
            data.setExhaustion(player.getExhaustion());
        }
        if (s.isAir()) {
            data.setRemainingAir(player.getRemainingAir());
            data.setMaximumAir(player.getMaximumAir());
        }
        if (s.isPotionEffects()) {
            // Only the key part of the effect type is stored, with the namespace dropped.
            // resolvePotionType in apply accepts names with or without a namespace.
            List<de.velnovex.datasynchronization.api.data.PlayerData.SerializedPotionEffect> effects = new ArrayList<>();
            for (PotionEffect effect : player.getActivePotionEffects()) {
                NamespacedKey key = effect.getType().getKey();
                effects.add(new de.velnovex.datasynchronization.api.data.PlayerData.SerializedPotionEffect(
                        key.getKey(),
                        effect.getDuration(),
                        effect.getAmplifier(),
                        effect.isAmbient(),
                        effect.hasParticles()));
            }
            data.setPotionEffects(effects);
        }
        if (s.isLocation()) {
            data.setLocation(de.velnovex.datasynchronization.api.data.PlayerData.SerializedLocation.fromBukkit(player.getLocation()));
        }
        if (s.isBedSpawn()) {
            // A player without a respawn point stores null. apply skips a null bed spawn, so the
            // target keeps whatever respawn point it already has.
            Location bed = player.getRespawnLocation();
            data.setBedSpawnLocation(bed != null
                    ? de.velnovex.datasynchronization.api.data.PlayerData.SerializedLocation.fromBukkit(bed)
                    : null);
        }
        if (s.isFlight()) {
            data.setAllowFlight(player.getAllowFlight());
            data.setFlying(player.isFlying());
            data.setFlySpeed(player.getFlySpeed());
            data.setWalkSpeed(player.getWalkSpeed());
        }
        if (s.isRecipeBook()) {
            // Each recipe is stored as its full "namespace:key" string so that
            // NamespacedKey.fromString can parse it back in applyDiscoveredRecipes.
            java.util.Set<NamespacedKey> keys = player.getDiscoveredRecipes();
            List<String> result = new ArrayList<>(keys.size());
            for (NamespacedKey k : keys) {
                result.add(k.toString());
            }
            data.setDiscoveredRecipes(result);
        }
        if (s.isPersistentData()) {
            byte[] bytes = player.getPersistentDataContainer().serializeToBytes();
            // An empty container leaves persistentData unset. apply skips a null blob instead of
            // clearing the live container.
            if (bytes != null && bytes.length > 0) {
                data.setPersistentData(java.util.Base64.getEncoder().encodeToString(bytes));
            }
        }
        if (s.isAttributes()) {
            data.setAttributes(captureAttributes(player));
        }
        if (s.isStatistics()) {
            data.setStatistics(captureStatistics(player));
        }
        return data;
    }

    /**
     * Stores the base value, not getValue, so modifiers from equipment or effects are not baked
     * into the saved number. Attributes the player does not have return null and are left out.
     * Keys are full namespaced strings such as "minecraft:generic.max_health".
     */
    private static Map<String, Double> captureAttributes(Player player) {
        Map<String, Double> out = new HashMap<>();
        for (Attribute attr : Registry.ATTRIBUTE) {
            try {
                AttributeInstance inst = player.getAttribute(attr);
                if (inst == null) continue;
                out.put(attr.getKey().toString(), inst.getBaseValue());
            } catch (Exception ignored) {
                /* one missing attribute must not abort the whole capture */
            }
        }
        return out;
    }

    /**
     * Flattens all statistics into one map. Untyped stats use the stat key alone, and typed stats
     * append "/" plus the material or entity key, for example
     * "minecraft:mine_block/minecraft:stone". Zero values are omitted, so a missing key is
     * restored as nothing and the live value stays as it is.
     */
    private static Map<String, Long> captureStatistics(Player player) {
        Map<String, Long> out = new HashMap<>();
        for (Statistic stat : Statistic.values()) {
            try {
                switch (stat.getType()) {
                    case UNTYPED -> {
                        int v = player.getStatistic(stat);
                        if (v != 0) out.put(stat.getKey().toString(), (long) v);
                    }
                    case BLOCK -> {
                        for (Material mat : Material.values()) {
                            // Block statistics accept only block materials, so items are filtered
                            // out here. Any remaining rejections are turned into 0 by safeGetStat.
                            if (!mat.isBlock()) continue;
                            int v = safeGetStat(player, stat, mat);
                            if (v != 0) out.put(stat.getKey() + "/" + mat.getKey(), (long) v);
                        }
                    }
                    case ITEM -> {
                        for (Material mat : Material.values()) {
                            if (!mat.isItem()) continue;
                            int v = safeGetStat(player, stat, mat);
                            if (v != 0) out.put(stat.getKey() + "/" + mat.getKey(), (long) v);
                        }
                    }
                    case ENTITY -> {
                        for (EntityType et : EntityType.values()) {
                            int v = safeGetStat(player, stat, et);
                            if (v != 0) out.put(stat.getKey() + "/" + et.getKey(), (long) v);
                        }
                    }
                }
            } catch (Exception ignored) {
                /* unsupported stat/sub combination — skip silently */
            }
        }
        return out;
    }

    /**
     * Turns an IllegalArgumentException for an unsupported combination into 0, which the caller
     * then treats as "nothing to store".
     */
    private static int safeGetStat(Player p, Statistic s, Material m) {
        try { return p.getStatistic(s, m); } catch (IllegalArgumentException e) { return 0; }
    }

    private static int safeGetStat(Player p, Statistic s, EntityType e) {
        try { return p.getStatistic(s, e); } catch (IllegalArgumentException ex) { return 0; }
    }

    // ── apply ────────────────────────────────────────────────────────────────

    /**
     * Writes the captured data back into the player's live state, restoring only the
     * fields selected by {@link SyncSettings}.
     *
     * <p>Apply order:
     * <ol>
     *   <li>Gamemode.</li>
     *   <li>Inventory + armour + off-hand + ender chest.</li>
     *   <li>Experience.</li>
     *   <li>Attributes (before {@code setHealth}, so health is clamped against the
     *       restored {@code max_health}).</li>
     *   <li>Health + food + air.</li>
     *   <li>Active potion effects (cleared first).</li>
     *   <li>Respawn target (bed-spawn).</li>
     *   <li>Flight + speeds.</li>
     *   <li>Recipe-book diff.</li>
     *   <li>Persistent data.</li>
     *   <li>Statistics.</li>
     *   <li>Location teleport.</li>
     * </ol>
     */
    public void apply(Player player, SyncSettings s) {
        // Kept for log messages.
        String name = player.getName();
        PlayerInventory inv = player.getInventory();

        // Game mode is set first, before the inventory and the other sections are restored.
        if (s.isGamemode() && getGameMode() != null) {
            try {
                player.setGameMode(GameMode.valueOf(getGameMode()));
            } catch (IllegalArgumentException e) {
                LOGGER.warning("Unknown GameMode '" + getGameMode() + "' for " + name + ", skipping.");
            }
        }
        if (s.isInventory()) {
            if (getInventory() != null) {
                try {
                    // Decoding happens before any live slot is touched, so a corrupt blob reaches
                    // the catch below with the inventory unchanged.
                    ItemStack[] contents = ItemStackSerializer.arrayFromBase64(getInventory());
                    ItemStack[] live = inv.getContents();
                    int maxSize = live.length;
                    // Example: 36 stored entries against 41 live slots gives a merged array whose
                    // 36 stored slots come first. Then from = min(max(36, 36), 41) = 36, and live
                    // slots 36–40 are copied across, so armour and off-hand stay untouched. With
                    // only 20 stored entries, from is still 36, so slots 20–35 become empty.
                    if (contents.length > maxSize) {
                        contents = java.util.Arrays.copyOf(contents, maxSize);
                    } else if (contents.length < maxSize) {
                        // Slots past the main inventory keep their live items.
                        ItemStack[] merged = java.util.Arrays.copyOf(contents, maxSize);
                        int from = Math.min(Math.max(contents.length, MAIN_INVENTORY_SIZE), maxSize);
                        System.arraycopy(live, from, merged, from, maxSize - from);
                        contents = merged;
                    }
                    inv.setContents(contents);
                } catch (Exception e) {
                    LOGGER.warning("Failed to restore inventory for " + name
                            + " — existing inventory preserved: " + e.getMessage());
                }
            } else {
                // A null inventory means the desired state is empty, so the main inventory slots
                // are cleared. Armour and off-hand, by contrast, are skipped when null.
                for (int i = 0; i < MAIN_INVENTORY_SIZE; i++) {
                    // Only slots 0–35 are cleared, and the armour and off-hand slots are left for
                    // their own sections.
                    inv.setItem(i, null);
                }
            }
        }
        // A null armour blob means "not captured", so the live armour stays.
        if (s.isArmor() && getArmor() != null) {
            try {
                inv.setArmorContents(ItemStackSerializer.arrayFromBase64(getArmor()));
            } catch (Exception e) {
                LOGGER.warning("Failed to restore armor for " + name + ": " + e.getMessage());
            }
        }
        if (s.isOffHand() && getOffHand() != null) {
            try {
                inv.setItemInOffHand(ItemStackSerializer.fromBase64(getOffHand()));
            } catch (Exception e) {
                LOGGER.warning("Failed to restore off-hand for " + name + ": " + e.getMessage());
            }
        }
        if (s.isEnderChest()) {
            if (getEnderChest() != null) {
                try {
                    ItemStack[] ec = ItemStackSerializer.arrayFromBase64(getEnderChest());
                    player.getEnderChest().setContents(ec);
                } catch (Exception e) {
                    LOGGER.warning("Failed to restore ender chest for " + name
                            + " — existing ender chest preserved: " + e.getMessage());
                }
            } else {
                // null means the desired state is an empty ender chest
                player.getEnderChest().clear();
            }
        }
        if (s.isExperience()) {
            player.setLevel(getLevel());
            float exp = getExp();
            if (!Float.isFinite(exp)) exp = 0f;
            // Progress is bounded to the 0–1 bar range, and NaN or infinity becomes 0. For
            // example, a stored 1.3 is applied as 1.0.
            player.setExp(Math.clamp(exp, 0f, 1f));
            player.setTotalExperience(getTotalExperience());
        }
        // Runs before the health section so that the max-health cap below reads the restored
        // attribute.
        if (s.isAttributes() && getAttributes() != null) {
            applyAttributes(player, getAttributes(), name);
        }
        if (s.isHealth()) {
            double health = getHealth();
            // A non-finite stored health falls back to 20.0 before clamping.
            if (!Double.isFinite(health)) health = 20.0;
            // Cap at the live MAX_HEALTH attribute (attributes are applied above).
            AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
            // getValue includes modifiers, so the cap is the effective maximum. Example: stored
            // health 30 with an effective maximum of 20 is set to 20. If the attribute is missing,
            // 20.0 is used as the cap.
            double maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
            player.setHealth(Math.clamp(health, 0.0, maxHealth));
            double scale = getHealthScale();
            // Only positive finite scales are passed on, and any value Bukkit still rejects is
            // dropped silently, leaving the live scale as it was.
            if (Double.isFinite(scale) && scale > 0) {
                try {
                    player.setHealthScale(scale);
                } catch (IllegalArgumentException ignored) { /* rejected scale */ }
            }
        }
        if (s.isFood()) {
            player.setFoodLevel(getFoodLevel());
            float sat = getSaturation();
            if (!Float.isFinite(sat)) sat = 0f;
            // Non-finite saturation and exhaustion become 0. The food level itself is passed
            // through unchecked.
            player.setSaturation(sat);
            float exh = getExhaustion();
            if (!Float.isFinite(exh)) exh = 0f;
            player.setExhaustion(exh);
        }
        if (s.isAir()) {
            // The maximum is set first so that remaining air is capped by the stored maximum.
            // Example: remaining 400 with maximum 300 becomes 300.
            player.setMaximumAir(getMaximumAir());
            player.setRemainingAir(Math.min(getRemainingAir(), getMaximumAir()));
        }
        if (s.isPotionEffects()) {
            // Strip every active effect first so only the captured list remains.
            for (PotionEffect existing : player.getActivePotionEffects()) {
                // Removing every effect makes the result the exact captured list, not a merge of
                // the captured and live effects.
                player.removePotionEffect(existing.getType());
            }
            if (getPotionEffects() != null) {
                for (de.velnovex.datasynchronization.api.data.PlayerData.SerializedPotionEffect effect : getPotionEffects()) {
                    // Names that no longer resolve are logged and skipped, while the other effects
                    // are still added.
                    PotionEffectType type = resolvePotionType(effect.type());
                    if (type == null) {
                        LOGGER.warning("Unknown PotionEffectType '" + effect.type() + "' for " + name + ", skipping.");
                        continue;
                    }
                    player.addPotionEffect(new PotionEffect(type, effect.duration(),
                            effect.amplifier(), effect.ambient(), effect.particles()));
                }
            }
        }
        if (s.isBedSpawn() && getBedSpawnLocation() != null) {
            Location bed = getBedSpawnLocation().toBukkit();
            if (bed != null) {
                // The null branch below is logged as an unloaded world. A resolved location is set
                // with force true.
                player.setRespawnLocation(bed, true);
            } else {
                LOGGER.warning("World '" + getBedSpawnLocation().world()
                        + "' not loaded, cannot set bed spawn for " + name + ".");
            }
        }
        if (s.isFlight()) {
            player.setAllowFlight(isAllowFlight());
            // Bukkit throws if flying is enabled while flight is not allowed, so flying is only
            // set when allowFlight is also true.
            player.setFlying(isAllowFlight() && isFlying());
            // Clamp to Bukkit's accepted [-1, 1] range; non-finite values fall
            // back to the vanilla default.
            player.setFlySpeed(clampSpeed(getFlySpeed(), 0.1f));
            // The walk speed falls back to 0.2 when the stored value is non-finite.
            player.setWalkSpeed(clampSpeed(getWalkSpeed(), 0.2f));
        }
        if (s.isRecipeBook() && getDiscoveredRecipes() != null) {
            // Replaces the live recipe book with the stored set by adding and removing only the
            // difference.
            applyDiscoveredRecipes(player, getDiscoveredRecipes());
        }
        if (s.isPersistentData() && getPersistentData() != null) {
            // Returns null for oversized or undecodable blobs, and in that case the live container
            // is left untouched.
            byte[] decoded = decodePdcBytes(getPersistentData(), name);
            if (decoded != null) {
                try {
                    // With clear set to true, the decoded contents replace the live container
                    // instead of merging into it.
                    player.getPersistentDataContainer().readFromBytes(decoded, true);
                } catch (Exception e) {
                    LOGGER.warning("Failed to read persistent data for " + name
                            + ": " + e.getMessage());
                } catch (StackOverflowError e) {
                    // A deeply nested payload can exhaust the stack while deserialising.
                    LOGGER.severe("Persistent-data payload for " + name
                            + " blew the stack during deserialisation — skipping"
                            + " (likely malicious nesting).");
                }
            }
        }
        if (s.isStatistics() && getStatistics() != null) {
            // Statistics are applied near the end, and a failing entry only increases the skipped
            // count.
            applyStatistics(player, getStatistics(), name);
        }
        // Teleporting comes last so that all other state is already on the player. teleportAsync
        // finishes later, and exceptionally only logs a failure, returning false so the future
        // still completes.
        if (s.isLocation() && getLocation() != null) {
            Location loc = getLocation().toBukkit();
            if (loc != null) {
                player.teleportAsync(loc).exceptionally(ex -> {
                    LOGGER.warning("Teleport failed for " + name + ": " + ex.getMessage());
                    return false;
                });
            } else {
                LOGGER.warning("World '" + getLocation().world()
                        + "' not loaded, cannot teleport " + name + ".");
            }
        }
    }

    /**
     * Unparseable keys, attributes missing from the registry, and attributes the player lacks are
     * all skipped without logging. Example: a stored max_health of 5000 is clamped to the 1–1024
     * range, applied as 1024, and logged. A stored attack_damage of -3 has no floor and stays -3.
     */
    private static void applyAttributes(Player player, Map<String, Double> saved, String playerName) {
        // Attributes with a known safe range are clamped to it (with a warning
        // when the stored value had to be changed); all others are applied as-is.
        // Non-finite stored values are skipped.
        for (Map.Entry<String, Double> entry : saved.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(entry.getKey());
            if (key == null) continue;
            Attribute attr = Registry.ATTRIBUTE.get(key);
            if (attr == null) continue;
            Double base = entry.getValue();
            if (base == null || !Double.isFinite(base)) continue;
            try {
                AttributeInstance inst = player.getAttribute(attr);
                if (inst == null) continue;
                double applied = base;
                // A null maximum means the attribute is not range-checked at all, and in that case
                // the minimum is never consulted.
                Double safeMax = attributeSafeMaxIfClamped(key.toString());
                if (safeMax != null) {
                    double safeMin = attributeSafeMin(key.toString());
                    applied = Math.clamp(base, safeMin, safeMax);
                    if (applied != base) {
                        LOGGER.warning("Clamping out-of-range attribute " + key
                                + " for " + playerName + ": stored=" + base + " → applied=" + applied);
                    }
                }
                inst.setBaseValue(applied);
            } catch (Exception e) {
                LOGGER.warning("Failed to apply attribute " + key + " for "
                        + playerName + ": " + e.getMessage());
            }
        }
    }

    /**
     * Floor for the clamped attributes. Default for unlisted attributes is
     * {@code Double.NEGATIVE_INFINITY}, i.e. no floor.
     */
    private static double attributeSafeMin(String key) {
        // Only consulted for keys that attributeSafeMaxIfClamped caps. attack_damage falls to the
        // default here, so it is bounded only from above.
        return switch (key) {
            case "minecraft:generic.max_health" -> 1.0;
            case "minecraft:generic.movement_speed",
                 "minecraft:generic.flying_speed",
                 "minecraft:generic.attack_speed",
                 "minecraft:generic.jump_strength",
                 "minecraft:player.block_break_speed" -> 0.0;
            default -> Double.NEGATIVE_INFINITY;
        };
    }

    /**
     * Per-attribute ceiling. <strong>Returns {@code null} for the "no clamp"
     * case</strong>; attributes not on this list are applied unmodified.
     */
    private static Double attributeSafeMaxIfClamped(String key) {
        // Every non-null result here must fall to at least one of the attributeSafeMin cases or
        // its default. Otherwise the pair would define a range that does not match the one
        // intended.
        return switch (key) {
            case "minecraft:generic.max_health" -> 1024.0;
            case "minecraft:generic.movement_speed",
                 "minecraft:generic.flying_speed" -> 1.0;
            case "minecraft:generic.attack_speed" -> 1024.0;
            case "minecraft:generic.jump_strength" -> 32.0;
            case "minecraft:generic.attack_damage" -> 2048.0;
            case "minecraft:player.block_break_speed" -> 1024.0;
            default -> null;
        };
    }

    /**
     * Splits each key at the first "/" into a stat part and an optional sub-key, mirroring the key
     * format used by captureStatistics. Entries that cannot be resolved are counted and the count
     * is reported at fine level only when something was skipped.
     */
    private static void applyStatistics(Player player, Map<String, Long> saved, String playerName) {
        int applied = 0;
        int skipped = 0;
        for (Map.Entry<String, Long> entry : saved.entrySet()) {
            String raw = entry.getKey();
            int sep = raw.indexOf('/');
            String statKeyStr = sep < 0 ? raw : raw.substring(0, sep);
            String subKeyStr = sep < 0 ? null : raw.substring(sep + 1);

            Statistic stat = resolveStatistic(statKeyStr);
            if (stat == null) { skipped++; continue; }

            long rawValue = entry.getValue();
            // Stored longs are narrowed to the int that Bukkit accepts. Example: -5 becomes 0, and
            // 3,000,000,000 becomes Integer.MAX_VALUE.
            int value = rawValue < 0 ? 0 : (rawValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawValue);

            try {
                if (subKeyStr == null) {
                    player.setStatistic(stat, value);
                } else {
                    NamespacedKey subKey = NamespacedKey.fromString(subKeyStr);
                    if (subKey == null) { skipped++; continue; }
                    // The sub-key must match the statistic's type. An untyped statistic that comes
                    // with a sub-key reaches default and is skipped.
                    switch (stat.getType()) {
                        case BLOCK, ITEM -> {
                            Material mat = Registry.MATERIAL.get(subKey);
                            // Here continue leaves the switch and moves to the next map entry, so
                            // applied++ below is not reached for a skipped entry.
                            if (mat == null) { skipped++; continue; }
                            player.setStatistic(stat, mat, value);
                        }
                        case ENTITY -> {
                            EntityType et = Registry.ENTITY_TYPE.get(subKey);
                            if (et == null) { skipped++; continue; }
                            player.setStatistic(stat, et, value);
                        }
                        default -> { skipped++; continue; }
                    }
                }
                applied++;
            } catch (Exception ignored) {
                /* stat or sub-key invalid for current type — count as skipped */
                skipped++;
            }
        }
        if (skipped > 0) {
            LOGGER.fine("Statistics restore for " + playerName + ": "
                    + applied + " applied, " + skipped + " skipped.");
        }
    }

    /**
     * Scans the enum linearly and compares namespaced keys. Returns null for an unparseable string
     * or an unknown key.
     */
    private static Statistic resolveStatistic(String keyStr) {
        NamespacedKey key = NamespacedKey.fromString(keyStr);
        if (key == null) return null;
        for (Statistic s : Statistic.values()) {
            if (s.getKey().equals(key)) return s;
        }
        return null;
    }

    /**
     * Unparseable stored entries are dropped, so they do not count as desired, and a live recipe
     * with that key is undiscovered. Example: stored {a, b} against live {b, c} removes c and adds
     * a, while b is left alone.
     */
    private static void applyDiscoveredRecipes(Player player, List<String> stored) {
        Set<NamespacedKey> desired = new HashSet<>();
        for (String raw : stored) {
            NamespacedKey key = NamespacedKey.fromString(raw);
            if (key != null) desired.add(key);
        }
        Set<NamespacedKey> current = player.getDiscoveredRecipes();
        Set<NamespacedKey> toRemove = new HashSet<>(current);
        toRemove.removeAll(desired);
        Set<NamespacedKey> toAdd = new HashSet<>(desired);
        toAdd.removeAll(current);
        if (!toRemove.isEmpty()) player.undiscoverRecipes(toRemove);
        if (!toAdd.isEmpty()) player.discoverRecipes(toAdd);
    }

    /** Bukkit's setFlySpeed / setWalkSpeed accept [-1, 1]; non-finite falls back. */
    private static float clampSpeed(float value, float fallback) {
        // Example: 1.5 becomes 1.0, -2 becomes -1.0, and NaN becomes the given vanilla default.
        if (!Float.isFinite(value)) return fallback;
        if (value < -1f) return -1f;
        if (value > 1f) return 1f;
        return value;
    }

    /** Returns decoded PDC bytes or {@code null} if the blob is oversized / corrupt. */
    private static byte[] decodePdcBytes(String base64, String playerName) {
        // Estimates the decoded size as length × 3 / 4, ignoring padding, and uses long arithmetic
        // so very long strings cannot overflow int. Example: 5,592,408 characters gives 4,194,306
        // bytes, which is above the 4,194,304-byte limit, so the blob is skipped. 5,592,404
        // characters gives 4,194,303 bytes and passes.
        if ((long) base64.length() * 3L / 4L > MAX_PDC_DECODED_BYTES) {
            LOGGER.warning("Skipping oversized persistent-data blob for " + playerName
                    + " (" + base64.length() + " Base64 chars, max "
                    + MAX_PDC_DECODED_BYTES + " decoded bytes)");
            return null;
        }
        try {
            // An invalid Base64 string throws IllegalArgumentException, which is logged and turned
            // into null.
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            LOGGER.warning("Corrupt persistent-data blob for " + playerName + ": " + e.getMessage());
            return null;
        }
    }

    /** Resolves a stored potion-type name (with or without namespace) to its registry entry. */
    private static PotionEffectType resolvePotionType(String name) {
        if (name == null) return null;
        // Drops any namespace and lowercases the name. With a null plugin, fromString then places
        // the name in the minecraft namespace. Example: "minecraft:SPEED" becomes "speed" and
        // resolves to minecraft:speed.
        String simple = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
        NamespacedKey key = NamespacedKey.fromString(simple.toLowerCase(), null);
        if (key == null) return null;
        // Returns null when no effect is registered under the key, and apply logs and skips that
        // effect.
        return Registry.EFFECT.get(key);
    }
}
