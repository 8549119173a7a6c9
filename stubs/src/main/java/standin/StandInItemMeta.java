// Part of the stand-in server (implements the Paper server API).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Item meta of the stand-in, and the byte format of item stacks. Names and lore are kept as
 * Adventure components, normalised through MiniMessage so they compare equal after a byte round
 * trip.
 */
public class StandInItemMeta implements ItemMeta {

    private static final int ITEM_MAGIC = 0x49544D31; // "ITM1"
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glintOverride;
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    /**
     * A fresh meta of the right kind for the material ({@link SkullMeta} for player heads), with
     * the values of {@code source} copied in when it is not null.
     */
    public static StandInItemMeta forMaterial(Material material, ItemMeta source) {
        // Only player heads get a special meta kind here; Paper also gives other materials, such
        // as potions and written books, their own meta types.
        StandInItemMeta meta = material == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
        if (source != null) meta.copyFrom(source);
        return meta;
    }

    protected void copyFrom(ItemMeta source) {
        displayName(source.displayName());
        lore(source.lore());
        flags = source.getItemFlags().isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(source.getItemFlags());
        glintOverride = source.getEnchantmentGlintOverride();
        data = ((StandInPersistentDataContainer) source.getPersistentDataContainer()).copy();
    }

    /** True if nothing is set, i.e. the meta equals a fresh one. */
    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && glintOverride == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = normalise(displayName);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        if (lines == null || lines.isEmpty()) {
            lore = null;
            return;
        }
        List<Component> copy = new ArrayList<>(lines.size());
        for (Component line : lines) copy.add(normalise(line));
        lore = copy;
    }

    @Override
    @Deprecated
    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>(lore.size());
        for (Component line : lore) out.add(LegacyComponentSerializer.legacySection().serialize(line));
        return out;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return flags.clone();
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = flags.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && getClass() == m.getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && Objects.equals(glintOverride, m.glintOverride) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, glintOverride, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + (displayName == null ? null : MINI.serialize(displayName))
                + ", lore=" + (lore == null ? null : lore.stream().map(MINI::serialize).toList())
                + ", flags=" + flags + ", glint=" + glintOverride + ", data=" + data + "}";
    }

    private static Component normalise(Component component) {
        return component == null ? null : MINI.deserialize(MINI.serialize(component));
    }

    // ── byte format ─────────────────────────────────────────────────────────────────────────────

    /** Writes material, amount and (optional) meta; see {@link ItemStack#serializeAsBytes()}. */
    public static byte[] serializeItem(Material type, int amount, StandInItemMeta meta) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ITEM_MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) meta.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads what {@link #serializeItem} wrote; see {@link ItemStack#deserializeBytes(byte[])}. */
    public static ItemStack deserializeItem(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != ITEM_MAGIC) throw new IOException("not a stand-in item");
            Material type = Material.valueOf(in.readUTF());
            ItemStack item = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = forMaterial(type, null);
                meta.read(in);
                item.setItemMeta(meta);
            }
            if (in.available() > 0) throw new IOException("trailing bytes after item");
            return item;
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid item bytes: " + e.getMessage(), e);
        }
    }

    protected void write(DataOutputStream out) throws IOException {
        writeString(out, displayName == null ? null : MINI.serialize(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component line : lore) writeString(out, MINI.serialize(line));
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        out.writeByte(glintOverride == null ? 0 : glintOverride ? 1 : 2);
        byte[] pdc = data.serializeToBytes();
        out.writeInt(pdc.length);
        out.write(pdc);
    }

    protected void read(DataInputStream in) throws IOException {
        String name = readString(in);
        displayName = name == null ? null : MINI.deserialize(name);
        int loreLines = in.readInt();
        if (loreLines >= 0) {
            List<Component> lines = new ArrayList<>();
            for (int i = 0; i < loreLines; i++) lines.add(MINI.deserialize(readString(in)));
            lore = lines.isEmpty() ? null : lines;
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) flags.add(ItemFlag.valueOf(in.readUTF()));
        byte glint = in.readByte();
        glintOverride = glint == 0 ? null : glint == 1;
        byte[] pdc = new byte[in.readInt()];
        in.readFully(pdc);
        data.readFromBytes(pdc, true);
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    protected static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) return null;
        if (length > in.available()) throw new IOException("string length " + length + " past the end");
        byte[] utf8 = new byte[length];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
