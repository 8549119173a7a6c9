// Stand-in for the Paper server API.
package org.bukkit.attribute;

import org.bukkit.Keyed;

import standin.StandInAttribute;

/**
 * An attribute, as in Paper 1.21.3+: an interface whose constants are iterated through
 * {@link org.bukkit.Registry#ATTRIBUTE}. Keys are the 1.21.3 ones ({@code minecraft:max_health}).
 */
public interface Attribute extends Keyed {

    /**
     * Each constant is built here directly, with no server running; in Bukkit the attribute
     * constants are looked up from Registry.ATTRIBUTE by their minecraft key, so they need a
     * running server's registry.
     */
    Attribute ARMOR = new StandInAttribute("armor", 0.0);
    Attribute ARMOR_TOUGHNESS = new StandInAttribute("armor_toughness", 0.0);
    Attribute ATTACK_DAMAGE = new StandInAttribute("attack_damage", 1.0);
    Attribute ATTACK_KNOCKBACK = new StandInAttribute("attack_knockback", 0.0);
    Attribute ATTACK_SPEED = new StandInAttribute("attack_speed", 4.0);
    Attribute BLOCK_BREAK_SPEED = new StandInAttribute("block_break_speed", 1.0);
    Attribute BLOCK_INTERACTION_RANGE = new StandInAttribute("block_interaction_range", 4.5);
    Attribute BURNING_TIME = new StandInAttribute("burning_time", 1.0);
    Attribute ENTITY_INTERACTION_RANGE = new StandInAttribute("entity_interaction_range", 3.0);
    Attribute EXPLOSION_KNOCKBACK_RESISTANCE = new StandInAttribute("explosion_knockback_resistance", 0.0);
    Attribute FALL_DAMAGE_MULTIPLIER = new StandInAttribute("fall_damage_multiplier", 1.0);
    Attribute FLYING_SPEED = new StandInAttribute("flying_speed", null);
    Attribute FOLLOW_RANGE = new StandInAttribute("follow_range", null);
    Attribute GRAVITY = new StandInAttribute("gravity", 0.08);
    Attribute JUMP_STRENGTH = new StandInAttribute("jump_strength", 0.42);
    Attribute KNOCKBACK_RESISTANCE = new StandInAttribute("knockback_resistance", 0.0);
    Attribute LUCK = new StandInAttribute("luck", 0.0);
    Attribute MAX_ABSORPTION = new StandInAttribute("max_absorption", 0.0);
    Attribute MAX_HEALTH = new StandInAttribute("max_health", 20.0);
    Attribute MINING_EFFICIENCY = new StandInAttribute("mining_efficiency", 0.0);
    Attribute MOVEMENT_EFFICIENCY = new StandInAttribute("movement_efficiency", 0.0);
    Attribute MOVEMENT_SPEED = new StandInAttribute("movement_speed", 0.1);
    Attribute OXYGEN_BONUS = new StandInAttribute("oxygen_bonus", 0.0);
    Attribute SAFE_FALL_DISTANCE = new StandInAttribute("safe_fall_distance", 3.0);
    Attribute SCALE = new StandInAttribute("scale", 1.0);
    Attribute SNEAKING_SPEED = new StandInAttribute("sneaking_speed", 0.3);
    Attribute SPAWN_REINFORCEMENTS = new StandInAttribute("spawn_reinforcements", null);
    Attribute STEP_HEIGHT = new StandInAttribute("step_height", 0.6);
    Attribute SUBMERGED_MINING_SPEED = new StandInAttribute("submerged_mining_speed", 0.2);
    Attribute SWEEPING_DAMAGE_RATIO = new StandInAttribute("sweeping_damage_ratio", 0.0);
    Attribute TEMPT_RANGE = new StandInAttribute("tempt_range", null);
    Attribute WATER_MOVEMENT_EFFICIENCY = new StandInAttribute("water_movement_efficiency", 0.0);
}
