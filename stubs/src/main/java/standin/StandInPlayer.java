// Part of the stand-in server (implements the Paper server API).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A player of the stand-in server with all the state the plug-in synchronises, starting from a
 * fresh survival player's values at the spawn of the given world. Messages and boss bars are
 * recorded; every message is also printed as {@code <name>: <text>}.
 */
public class StandInPlayer implements Player {

    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, "Ender Chest");
    private final StandInPersistentDataContainer persistentData = new StandInPersistentDataContainer();
    private final StandInStatistics statistics = new StandInStatistics();
    private final Map<Attribute, Instance> attributes = new LinkedHashMap<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private final Set<NamespacedKey> discoveredRecipes = new LinkedHashSet<>();
    private final Map<NamespacedKey, Set<String>> advancementCriteria = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private final EntityScheduler scheduler = new Scheduler();

    private volatile boolean op;
    private volatile boolean playedBefore;
    private volatile Location location;
    private volatile Location respawnLocation;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20.0;
    private volatile double healthScale = 20.0;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5.0f;
    private volatile float exhaustion;
    private volatile int remainingAir = 300;
    private volatile int maximumAir = 300;
    private volatile int level;
    private volatile float exp;
    private volatile int totalExperience;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile StandInInventoryView openView;
    private StandInInventoryView defaultView;

    public StandInPlayer(String name, UUID uuid, World world) {
        this.name = name;
        this.uuid = uuid;
        this.location = world.getSpawnLocation();
        for (Attribute attribute : Registry.ATTRIBUTE) {
            Double base = ((StandInAttribute) attribute).playerDefault();
            if (base != null) attributes.put(attribute, new Instance(attribute, base));
        }
    }

    // ── recorded output ─────────────────────────────────────────────────────────────────────────

    /** Every message this player received, as plain text (live, thread-safe list). */
    public List<String> messages() {
        return messages;
    }

    /** The boss bars currently shown to this player (live, thread-safe list). */
    public List<BossBar> bossBars() {
        return bossBars;
    }

    /** Every plug-in message sent through this player's connection (live, thread-safe list). */
    public List<PluginMessage> pluginMessages() {
        return pluginMessages;
    }

    /**
     * A plug-in message sent through the player.
     *
     * @param channel the channel, e.g. {@code BungeeCord}
     * @param data    the payload
     */
    public record PluginMessage(String channel, byte[] data) {
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println(name + ": " + text);
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (!bossBars.contains(bar)) bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Records any channel without checks and ignores the source plug-in; Bukkit throws when
        // the channel is not registered as outgoing for that plug-in, and only sends on channels
        // the client listens on.
        pluginMessages.add(new PluginMessage(channel, message.clone()));
    }

    /** Disconnects the player through {@link StandInServer#disconnect}. */
    @Override
    public void kick(Component message) {
        if (Bukkit.getServer() instanceof StandInServer server) {
            server.disconnect(this, message);
        }
    }

    // ── identity, permissions ───────────────────────────────────────────────────────────────────

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /** True while the server lists this player as online (always true when no server runs). */
    @Override
    public boolean isOnline() {
        return Bukkit.getServer() == null || Bukkit.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    /** Paper: now, while the player is online. */
    @Override
    public long getLastSeen() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** Ops hold every permission; others only the nodes set to true. */
    @Override
    public boolean hasPermission(String node) {
        // A node that was never set gives false even when its registered permission defaults to
        // true; Bukkit falls back to that default instead.
        return op || permissions.getOrDefault(node, false);
    }

    /** Sets or unsets (false) a permission node for this player. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    // ── position ────────────────────────────────────────────────────────────────────────────────

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        if (target == null || target.getWorld() == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("location and its world must not be null"));
        }
        // Moves at once and calls no PlayerTeleportEvent; Paper calls that event first, and a
        // listener that cancels it stops the move and makes the future give false.
        location = target.clone();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public Location getRespawnLocation() {
        Location respawn = respawnLocation;
        return respawn == null ? null : respawn.clone();
    }

    @Override
    public void setRespawnLocation(Location target, boolean force) {
        respawnLocation = target == null ? null : target.clone();
    }

    /** Folia: tasks run on the global region scheduler and retire once the player has left. */
    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    // ── inventories ─────────────────────────────────────────────────────────────────────────────

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        // Calls no InventoryOpenEvent, so the view always opens; the server calls that event
        // first, and a cancelled event leaves the inventory closed.
        StandInInventoryView view = new StandInInventoryView(this, top);
        openView = view;
        return view;
    }

    @Override
    public synchronized InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        if (view != null) return view;
        if (defaultView == null) defaultView = new StandInInventoryView(this, new StandInInventory(this, 5, "Crafting"));
        return defaultView;
    }

    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null) return;
        // Cleared first, so a listener may open another inventory from the close event.
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    // ── game mode, flight ───────────────────────────────────────────────────────────────────────

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Like vanilla: creative and spectator allow flight (spectators fly), the others do not. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        if (mode == gameMode) return;
        // No PlayerGameModeChangeEvent is called, so no listener can cancel the change as it can
        // on the server.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        flySpeed = checkSpeed(value);
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        walkSpeed = checkSpeed(value);
    }

    private static float checkSpeed(float value) {
        if (!(value >= -1f && value <= 1f)) {
            throw new IllegalArgumentException("Speed value (" + value + ") must be in range (-1.0, 1.0)");
        }
        return value;
    }

    // ── health, food, air, experience ───────────────────────────────────────────────────────────

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        double max = maxHealth();
        if (!(value >= 0 && value <= max)) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        }
        health = value;
    }

    private double maxHealth() {
        AttributeInstance instance = getAttribute(Attribute.MAX_HEALTH);
        return instance != null ? instance.getValue() : 20.0;
    }

    @Override
    public double getHealthScale() {
        return healthScale;
    }

    @Override
    public void setHealthScale(double scale) {
        if (!(scale > 0 && scale <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Must be greater than 0 and at most " + Float.MAX_VALUE);
        }
        healthScale = scale;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        exhaustion = value;
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks) {
        remainingAir = ticks;
    }

    @Override
    public int getMaximumAir() {
        return maximumAir;
    }

    @Override
    public void setMaximumAir(int ticks) {
        maximumAir = ticks;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int value) {
        level = value;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float value) {
        if (!(value >= 0f && value <= 1f)) {
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + value + ")");
        }
        exp = value;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int value) {
        if (value < 0) throw new IllegalArgumentException("Total experience points must not be negative (" + value + ")");
        totalExperience = value;
    }

    // ── attributes, potion effects ──────────────────────────────────────────────────────────────

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public synchronized boolean addPotionEffect(PotionEffect effect) {
        // Always replaces an effect of the same type and answers true; the server merges it with a
        // present effect of that type and calls EntityPotionEffectEvent, whose cancellation makes
        // this return false.
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public synchronized void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    @Override
    public synchronized Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    // ── recipes, advancements, statistics, persistent data ──────────────────────────────────────

    @Override
    public synchronized int discoverRecipes(Collection<NamespacedKey> recipes) {
        int added = 0;
        // Any key counts, even one that names no recipe; the server looks each key up and skips
        // the ones without a recipe.
        for (NamespacedKey key : recipes) if (discoveredRecipes.add(key)) added++;
        return added;
    }

    @Override
    public synchronized int undiscoverRecipes(Collection<NamespacedKey> recipes) {
        int removed = 0;
        for (NamespacedKey key : recipes) if (discoveredRecipes.remove(key)) removed++;
        return removed;
    }

    @Override
    public synchronized Set<NamespacedKey> getDiscoveredRecipes() {
        return new LinkedHashSet<>(discoveredRecipes);
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        Set<String> awarded = advancementCriteria.computeIfAbsent(advancement.getKey(), k -> new LinkedHashSet<>());
        return StandInAdvancements.progress(advancement, awarded);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.get(statistic);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return statistics.get(statistic, material);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        return statistics.get(statistic, entityType);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        statistics.set(statistic, newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, Material material, int newValue) {
        statistics.set(statistic, material, newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, EntityType entityType, int newValue) {
        statistics.set(statistic, entityType, newValue);
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }

    /** One attribute of this player; its value is the base value (no modifiers). */
    private final class Instance implements AttributeInstance {

        private final Attribute attribute;
        private volatile double baseValue;

        Instance(Attribute attribute, double defaultValue) {
            this.attribute = attribute;
            this.baseValue = defaultValue;
        }

        @Override
        public double getBaseValue() {
            return baseValue;
        }

        /** Lowering the maximum health below the current health lowers the health too. */
        @Override
        public void setBaseValue(double value) {
            baseValue = value;
            if (attribute == Attribute.MAX_HEALTH && health > value) health = Math.max(0, value);
        }

        @Override
        public double getValue() {
            // Not clamped to the attribute's range, so a base value outside it comes back
            // unchanged, unlike on the server.
            return baseValue;
        }
    }

    /**
     * The player's Folia scheduler: runs on the global region scheduler while the player is
     * online; once the player has left, a pending task is dropped and {@code retired} runs instead.
     */
    private final class Scheduler implements EntityScheduler {

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            if (!isOnline()) return null;
            return Bukkit.getGlobalRegionScheduler().run(plugin, guarded(task, retired));
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            if (!isOnline()) return null;
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, guarded(task, retired), delayTicks);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                            long initialDelayTicks, long periodTicks) {
            if (!isOnline()) return null;
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, guarded(task, retired),
                    initialDelayTicks, periodTicks);
        }

        private Consumer<ScheduledTask> guarded(Consumer<ScheduledTask> task, Runnable retired) {
            return scheduled -> {
                if (isOnline()) {
                    task.accept(scheduled);
                } else {
                    scheduled.cancel();
                    if (retired != null) retired.run();
                }
            };
        }
    }
}
