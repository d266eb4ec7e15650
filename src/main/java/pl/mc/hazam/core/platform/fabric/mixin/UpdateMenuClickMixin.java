/*
 * Appends menu handling to the server's shared custom-click-action handler. For connections in the
 * game phase, the player and packet go to six menu handler classes, one after another, in a fixed
 * order.
 */
package pl.mc.hazam.core.platform.fabric.mixin;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.core.platform.fabric.CoreMenuClicks;
import pl.mc.hazam.core.platform.fabric.LibraryMenuClicks;
import pl.mc.hazam.core.platform.fabric.LicenseMenuClicks;
import pl.mc.hazam.core.platform.fabric.ReportMenuClicks;
import pl.mc.hazam.core.platform.fabric.SettingsMenuClicks;
import pl.mc.hazam.core.platform.fabric.UpdateMenuClicks;

/** Forwards custom click actions from in-game connections to the menu click handlers. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class UpdateMenuClickMixin {

    /**
     * TAIL places the hook before the method's final return, so the vanilla handling runs first.
     */
    @Inject(method = "handleCustomClickAction", at = @At("TAIL"))
    private void hc$menu(ServerboundCustomClickActionPacket packet, CallbackInfo ci) {
        // The cast to Object lets the compiler accept the test, since at runtime this is the
        // target listener. Other listener subclasses carry no game player, so they are skipped.
        if (((Object) this) instanceof ServerGamePacketListenerImpl game) {
            // Every handler gets the same packet in this order, whatever the earlier calls did.
            UpdateMenuClicks.handle(game.player, packet);
            CoreMenuClicks.handle(game.player, packet);
            ReportMenuClicks.handle(game.player, packet);
            LicenseMenuClicks.handle(game.player, packet);
            SettingsMenuClicks.handle(game.player, packet);
            LibraryMenuClicks.handle(game.player, packet);
        }
    }
}
