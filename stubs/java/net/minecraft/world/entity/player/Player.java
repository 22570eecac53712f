// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not the game): a player's profile and held item.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final GameProfile profile;
    private ItemStack mainHand = ItemStack.EMPTY;

    protected Player(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
    public UUID getUUID() { return profile.getId(); }
    public ItemStack getMainHandItem() { return mainHand; }
    public void setMainHandItem(ItemStack stack) { mainHand = stack; }
}
