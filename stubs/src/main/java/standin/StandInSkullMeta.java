// Part of the stand-in server (implements the Paper server API).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Meta of a player head: the owner's UUID and name besides the common item meta.
 */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private UUID ownerId;
    private String ownerName;

    @Override
    protected void copyFrom(ItemMeta source) {
        super.copyFrom(source);
        if (source instanceof StandInSkullMeta skull) {
            ownerId = skull.ownerId;
            ownerName = skull.ownerName;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && ownerId == null;
    }

    /** The owner as the server knows it ({@link Bukkit#getOfflinePlayer(UUID)}), or null. */
    @Override
    public OfflinePlayer getOwningPlayer() {
        if (ownerId == null) return null;
        // Unlike Paper, which always asks Bukkit.getOfflinePlayer, this stub falls back to a
        // StandInOfflinePlayer from the stored id and name when no server is set.
        if (Bukkit.getServer() != null) return Bukkit.getOfflinePlayer(ownerId);
        return new StandInOfflinePlayer(ownerId, ownerName);
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash ignore the owner name here; Paper compares the whole owner profile.
        return super.equals(o) && Objects.equals(ownerId, ((StandInSkullMeta) o).ownerId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(ownerId);
    }

    @Override
    public String toString() {
        return super.toString() + "{owner=" + ownerId + "/" + ownerName + "}";
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(ownerId != null);
        if (ownerId != null) {
            out.writeLong(ownerId.getMostSignificantBits());
            out.writeLong(ownerId.getLeastSignificantBits());
            writeString(out, ownerName);
        }
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        if (in.readBoolean()) {
            ownerId = new UUID(in.readLong(), in.readLong());
            ownerName = readString(in);
        }
    }
}
