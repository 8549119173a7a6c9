/*
 * Puts four stat icons, for flight permission, flying state, fly speed and walk speed, on the
 * filler-cleared block. They sit at offsets 10, 12, 14 and 16, which are alternate columns of the
 * second nine-slot row.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Allowed-flight, currently-flying, fly-speed, walk-speed. The compare
 * toggle is ignored.
 */
public final class FlightSection implements Section {

    @Override
    public void render(
            Inventory inventory,
            int startSlot,
            int slotCount,
            PlayerData data,
            @Nullable PlayerData currentData,
            boolean compare,
            ItemFactory items,
            @Nullable Player livePlayer
    ) {
        for (int i = 0; i < slotCount; i++) {
            inventory.setItem(startSlot + i, items.filler());
        }

        inventory.setItem(
                startSlot + 10,
                items.statIcon(Material.ELYTRA,
                        Lang.get("view.section.flight.allowed",
                                "value", data.isAllowFlight()),
                        List.of())
        );

        // The icon material tracks the state: a feather while flying, a stick otherwise.
        inventory.setItem(
                startSlot + 12,
                items.statIcon(data.isFlying() ? Material.FEATHER : Material.STICK,
                        Lang.get("view.section.flight.flying",
                                "value", data.isFlying()),
                        List.of())
        );

        inventory.setItem(
                startSlot + 14,
                items.statIcon(Material.FEATHER,
                        Lang.get("view.section.flight.fly-speed",
                                "value", String.format("%.2f", data.getFlySpeed())),
                        List.of())
        );

        inventory.setItem(
                startSlot + 16,
                items.statIcon(Material.LEATHER_BOOTS,
                        Lang.get("view.section.flight.walk-speed",
                                "value", String.format("%.2f", data.getWalkSpeed())),
                        List.of())
        );
    }
}
